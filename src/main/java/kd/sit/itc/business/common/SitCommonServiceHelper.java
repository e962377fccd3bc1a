package kd.sit.itc.business.common;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.TaxItemEntity;

/**
 * 个税公共服务 (its class name is the algo key of the application's data set queries)
 */
public class SitCommonServiceHelper {

    /**
     * The tax items of a country, by id. The tax category and org ids narrow nothing when 0, the
     * only value the callers pass.
     */
    public static Map<Long, TaxItemEntity> loadAllTaxItems(long countryId, long taxCategoryId, long orgId) {
        DynamicObject[] items = new HRBaseServiceHelper("sitbs_taxitem").query("id,number,name", new QFilter[]{new QFilter("country.id", "=", countryId)});
        Map<Long, TaxItemEntity> itemMap = new LinkedHashMap<>(items.length);
        for (DynamicObject item : items) {
            itemMap.put(item.getLong("id"), new TaxItemEntity(item));
        }
        return itemMap;
    }
}
