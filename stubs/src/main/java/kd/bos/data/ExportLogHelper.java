// Stand-in for the platform's export log: creates a bos_exportlog row for an export that starts
// and returns its id; the export completes the row itself.
package kd.bos.data;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ExportLogHelper {

    public static Object create(String cacheKey, String name, int total, String type) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_exportlog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("cachekey", cacheKey);
        log.set("name", name);
        log.set("total", total);
        log.set("type", type);
        log.set("exportstatus", "0");
        log.set("starttime", new Date());
        return helper.saveOne(log);
    }
}
