// Stand-in for the platform's import log: one bos_importlog row per import, found by its cache key.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ImportLogHelper {

    /** Saves a new import log for the entity and returns its id. */
    public static Object create(String cacheKey, String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_importlog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("cachekey", cacheKey);
        log.set("entityname", entityName);
        log.set("createtime", new java.util.Date());
        return helper.saveOne(log);
    }
}
