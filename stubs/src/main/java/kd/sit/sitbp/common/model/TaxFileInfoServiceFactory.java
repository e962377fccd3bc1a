// Stand-in for the shared tax library's tax file information services: the sub-information entities of a tax file.
package kd.sit.sitbp.common.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.TaxFileInfoService;

public class TaxFileInfoServiceFactory {

    /** The tax file's sub-information entities (<app>_<name>); each version row points at the tax file's boid through taxfile. */
    private static final String[] SUB_INFOS = {"taxcontact", "employment", "bankcard", "investor", "overseasperson", "specialinfo"};

    private static final Map<String, TaxFileInfoService> SERVICES = new ConcurrentHashMap<>();

    /**
     * For each sub-information entity of the app: tax file boid to the id of its latest history
     * version valid in the period (bsed up to the end, bsled from the start); boids without one are absent.
     */
    public static Map<String, Map<Long, Long>> findLatestVersionByFileBoIdsAndDate(String appNumber, List<Long> taxFileBoIds, Date startDate, Date endDate) {
        Map<String, Map<Long, Long>> result = new HashMap<>();
        if (taxFileBoIds == null || taxFileBoIds.isEmpty()) {
            return result;
        }
        for (String subInfo : SUB_INFOS) {
            String entityNumber = appNumber + "_" + subInfo;
            QFilter[] filters = {new QFilter("taxfile.id", "in", taxFileBoIds), new QFilter("iscurrentversion", "=", "0"),
                    new QFilter("bsed", "<=", endDate), new QFilter("bsled", ">=", startDate)};
            Map<Long, Long> versions = new HashMap<>();
            for (DynamicObject version : new HRBaseServiceHelper(entityNumber).query("id,taxfile,bsed", filters, "bsed desc")) {
                versions.putIfAbsent(version.getLong("taxfile"), version.getLong("id"));
            }
            result.put(entityNumber, versions);
        }
        return result;
    }

    /** The service of the entity, or null when its metadata does not link it to the tax file (a reference taxfile to itc_taxfile). */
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
