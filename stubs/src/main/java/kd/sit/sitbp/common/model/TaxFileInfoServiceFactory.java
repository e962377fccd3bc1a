// Stand-in for the shared tax library's tax file information services: the sub-information entities of a tax file.
package kd.sit.sitbp.common.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TaxFileInfoServiceFactory {

    /** The tax file's sub-information entities (<app>_<name>); each version row points at the tax file's boid through taxfile. */
    private static final String[] SUB_INFOS = {"taxcontact", "employment", "bankcard", "investor", "overseasperson", "specialinfo"};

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
}
