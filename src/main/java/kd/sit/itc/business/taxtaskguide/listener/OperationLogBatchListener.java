/*
 * Batch listener with priority 10000 whose afterBatchOperation does nothing except report success;
 * it does not override match.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public class OperationLogBatchListener implements TaxTaskGuideOpBatchListener {
    @Override
    public int priority() {
        return 10000;
    }

    @Override
    public BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> data, Map<Long, List<DynamicObject>> srcDataMap, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo) {
        // All arguments are ignored, so the batch result and source data pass through unchanged.
        return BaseResult.success(null);
    }
}
