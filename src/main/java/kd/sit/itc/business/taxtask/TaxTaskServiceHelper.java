package kd.sit.itc.business.taxtask;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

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
     * Puts the tax items of the task's tax categories onto the task entity, by id.
     */
    public static void loadTaxItemMap(TaxTaskEntity taxTaskEntity) {
        Map<Long, TaxItemEntity> taxItemMap = new LinkedHashMap<>(16);
        for (DynamicObject category : taxTaskEntity.taxTask().getDynamicObjectCollection("taxtaskcatgentry")) {
            for (DynamicObject detail : category.getDynamicObjectCollection("taxtaskitemdetail")) {
                DynamicObject taxItem = detail.getDynamicObject("taxitem");
                if (taxItem != null) {
                    taxItemMap.put(taxItem.getLong("id"), new TaxItemEntity(taxItem));
                }
            }
        }
        taxTaskEntity.setTaxItemMap(taxItemMap);
    }

    /**
     * Whether two tax units share a name, so that export file names need more than the name.
     */
    public static Boolean getIsNameRepeat() {
        Set<String> names = new HashSet<>();
        for (DynamicObject taxUnit : new HRBaseServiceHelper("hbss_taxunit").query("name", null)) {
            if (!names.add(taxUnit.getString("name"))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
