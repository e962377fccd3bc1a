// Stand-in for the shared tax library's accumulator helper. Detail rows of accumulation results
// are the entity <appId>_accresultdetail (accresult, startdate, enddate). resetActualDate sets a
// result's actual start date to the earliest start date of its details and its actual end date to
// the latest end date, keeping the former values in lastactualstartdate and lastactualenddate.
package kd.sit.sitbp.business.acc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.TaxCalContext;

public class AccumulatorHelper {

    /** The detail rows of the given results (and of the extra filter, if any), by result id. */
    public static Map<Long, List<DynamicObject>> queryAccDetailMap(TaxCalContext context, Set<Long> accResultIds, QFilter extraFilter) {
        QFilter filter = new QFilter("accresult", "in", accResultIds);
        DynamicObject[] details = new HRBaseServiceHelper(context.getAppId() + "_accresultdetail")
                .query("accresult,startdate,enddate", new QFilter[]{filter, extraFilter});
        Map<Long, List<DynamicObject>> map = new HashMap<>();
        for (DynamicObject detail : details) {
            map.computeIfAbsent(detail.getLong("accresult"), key -> new ArrayList<>()).add(detail);
        }
        return map;
    }

    public static void resetActualDate(DynamicObject accResult, List<DynamicObject> details) {
        Date start = details.stream().map(detail -> detail.getDate("startdate")).filter(Objects::nonNull).min(Date::compareTo).orElse(null);
        Date end = details.stream().map(detail -> detail.getDate("enddate")).filter(Objects::nonNull).max(Date::compareTo).orElse(null);
        accResult.set("lastactualstartdate", accResult.getDate("actualstartdate"));
        accResult.set("lastactualenddate", accResult.getDate("actualenddate"));
        accResult.set("actualstartdate", start);
        accResult.set("actualenddate", end);
    }
}
