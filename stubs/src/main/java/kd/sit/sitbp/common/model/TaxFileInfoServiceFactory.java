// Stand-in for the shared tax library's registry of tax file information services: an entity has
// one when its metadata links it to the tax file (a reference named taxfile to itc_taxfile).
package kd.sit.sitbp.common.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.sit.sitbp.common.api.TaxFileInfoService;

public class TaxFileInfoServiceFactory {

    private static final Map<String, TaxFileInfoService> SERVICES = new ConcurrentHashMap<>();

    /** The service of the entity, or null when the entity is not tax file information. */
    public static TaxFileInfoService byEntityNumber(String entityNumber) {
        DynamicProperty taxFile;
        try {
            taxFile = EntityMetadataCache.getDataEntityType(entityNumber).getProperty("taxfile");
        } catch (KDBizException e) {
            return null;
        }
        if (taxFile == null || !"itc_taxfile".equals(taxFile.getRefEntity())) {
            return null;
        }
        return SERVICES.computeIfAbsent(entityNumber, EntityInfoService::new);
    }

    private static final class EntityInfoService implements TaxFileInfoService {

        private final String entityNumber;

        private EntityInfoService(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        @Override
        public String toString() {
            return entityNumber;
        }
    }
}
