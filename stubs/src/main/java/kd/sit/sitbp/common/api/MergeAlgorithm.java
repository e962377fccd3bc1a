// Stand-in for the shared tax library's algorithms that merge one raw (payroll) item line into a
// tax item line. Only items of the task are merged (when the task's items are loaded); the values
// of several sources add up, in the fields that the parameters name under MERGE_FIELDS.
package kd.sit.sitbp.common.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

public interface MergeAlgorithm {

    String MERGE_FIELDS = "mergeFields";

    MergeAlgorithm SUM = new MergeAlgorithm() {
        @Override
        public void genParams(DynamicObject item, DynamicObject srcItem, Map<String, Object> param, MergeAlgorithmParamInitializer initializer) {
            initializer.initParams(item, srcItem, param);
        }

        @Override
        @SuppressWarnings("unchecked")
        public BaseResult<?> merge(DynamicObject item, DynamicObject srcItem, Map<String, Object> param) {
            List<String> fields = (List<String>) param.get(MERGE_FIELDS);
            if (fields == null) {
                return BaseResult.fail(ResManager.loadKDString("没有要合并的字段。", "MergeAlgorithm_1", "sit-sitbp-common"));
            }
            for (String field : fields) {
                item.set(field, valueOf(item.getBigDecimal(field)).add(valueOf(srcItem.getBigDecimal(field))));
            }
            return BaseResult.success(item);
        }

        private BigDecimal valueOf(BigDecimal value) {
            return value == null ? BigDecimal.ZERO : value;
        }
    };

    static BaseResult<MergeAlgorithm> genMergeAlgorithm(TaxTaskEntity taxTaskEntity, String dataDirect, long taxCategoryId, long taxItemId,
                                                        Map<String, Object> param) {
        Map<Long, TaxItemEntity> taxItemMap = taxTaskEntity.getTaxItemMap();
        if (taxItemMap != null && !taxItemMap.containsKey(taxItemId)) {
            return BaseResult.fail(ResManager.loadKDString("个税项目{0}不属于个税任务。", "MergeAlgorithm_0", "sit-sitbp-common", String.valueOf(taxItemId)));
        }
        return BaseResult.success(SUM);
    }

    void genParams(DynamicObject item, DynamicObject srcItem, Map<String, Object> param, MergeAlgorithmParamInitializer initializer);

    BaseResult<?> merge(DynamicObject item, DynamicObject srcItem, Map<String, Object> param);
}
