/*
 * Deduction data (itc_taxdeduct) of a tax task's preparation data.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public class TaxDataBasicInitTask {

    /**
     * The task's deduction records that pass the filters, by tax file boid: "refstatus" and, for
     * each deduction item row (only the given items when items are given), the row under its tax
     * item id.
     */
    public static Map<Long, Map<String, Object>> queryDeductionData(TaxTaskEntity taxTaskEntity, TaxItemEntity[] deductionItems, List<QFilter> filters) {
        List<QFilter> qFilters = new ArrayList<>(filters);
        qFilters.add(new QFilter("taxtask.id", "=", taxTaskEntity.getId()));
        DynamicObject[] deducts = new HRBaseServiceHelper("itc_taxdeduct").query("taxfile.boid,refstatus,entryentity.taxitem,entryentity.itemvalue",
                qFilters.toArray(new QFilter[0]));
        Set<Long> itemIds = deductionItems == null ? null : Arrays.stream(deductionItems).map(TaxItemEntity::getId).collect(Collectors.toSet());
        Map<Long, Map<String, Object>> deductMap = new HashMap<>(deducts.length);
        for (DynamicObject deduct : deducts) {
            Map<String, Object> data = new HashMap<>(16);
            data.put("refstatus", deduct.get("refstatus"));
            for (DynamicObject item : deduct.getDynamicObjectCollection("entryentity")) {
                long itemId = item.getLong("taxitem");
                if (itemIds == null || itemIds.contains(itemId)) {
                    data.put(String.valueOf(itemId), item);
                }
            }
            deductMap.put(deduct.getLong("taxfile.boid"), data);
        }
        return deductMap;
    }
}
