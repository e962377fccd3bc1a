package kd.sit.itc.business.taxtask;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 个税任务服务
 */
public class TaxTaskServiceHelper {

    /**
     * Loads the tax task with its period and tax units; fails when there is no such task.
     */
    public static BaseResult<TaxTaskEntity> loadTaxTaskEntity(Long taxTaskId) {
        DynamicObject taxTask = taxTaskId == null ? null : new HRBaseServiceHelper("itc_taxtask").queryOne(taxTaskId);
        if (taxTask == null) {
            return BaseResult.fail(ResManager.loadKDString("个税任务不存在。", "TaxTaskServiceHelper_0", "sit-itc-business"));
        }
        TaxTaskEntity taxTaskEntity = new TaxTaskEntity();
        taxTaskEntity.lightWeightInitBy(taxTask);
        return BaseResult.success(taxTaskEntity);
    }

    /**
     * 把任务各个税类别下的个税项目加载到任务上
     */
    public static void loadTaxItemMap(TaxTaskEntity taxTaskEntity) {
        DynamicObject taxTask = new HRBaseServiceHelper("itc_taxtask").queryOne(taxTaskEntity.getId());
        Map<Long, TaxItemEntity> taxItemMap = new LinkedHashMap<>();
        for (DynamicObject category : taxTask.getDynamicObjectCollection("taxtaskcatgentry")) {
            for (DynamicObject itemDetail : category.getDynamicObjectCollection("taxtaskitemdetail")) {
                DynamicObject taxItem = itemDetail.getDynamicObject("taxitem");
                if (taxItem != null) {
                    taxItemMap.put(taxItem.getLong("id"), new TaxItemEntity(taxItem.getLong("id"), taxItem.getString("number"), taxItem.getString("name")));
                }
            }
        }
        taxTaskEntity.setTaxItemMap(taxItemMap);
    }
}
