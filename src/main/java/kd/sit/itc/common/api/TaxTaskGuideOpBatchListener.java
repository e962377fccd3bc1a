/*
 * Callback contract used by the guide's operation listener factory. match selects the operation
 * records a listener handles. priority orders the selected listeners, lowest first.
 * afterBatchOperation runs per saved batch, and afterOperation runs once at the end.
 */
package kd.sit.itc.common.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 个税任务向导操作监听：每批数据保存后、整个操作结束后
 */
public interface TaxTaskGuideOpBatchListener {

    /**
     * 执行顺序，小的先执行
     */
    default int priority() {
        // Shared default, so listeners that do not override it tie and keep their registration
        // order.
        return 10000;
    }

    /**
     * 是否监听该操作记录的操作
     */
    default boolean match(DynamicObject taxTaskOpRecord) {
        // Accepts every operation record unless overridden.
        return true;
    }

    /**
     * 一批个税数据保存后
     *
     * @param res            保存的个税数据
     * @param srcDataMap     个税数据id 对应的原始数据
     * @param taxTaskOpRecord 操作记录
     */
    BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> res, Map<Long, List<DynamicObject>> srcDataMap, DynamicObject taxTaskOpRecord,
                                      TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo);

    /**
     * 整个操作结束后
     */
    default BaseResult<?> afterOperation(BatchResult<?> finalResult, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity,
                                         TaxTaskGuideStepCaseInfo caseInfo) {
        // Default does nothing and reports success with no data.
        return BaseResult.success(null);
    }
}
