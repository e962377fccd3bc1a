/*
 * Dispatches the two guide listener events to a fixed set of listener instances. For each event
 * call, listeners(taxTaskOpRecord) keeps the listeners whose match accepts the record and sorts
 * them by priority. Each selected listener is then called in turn with the same arguments.
 * afterBatchOperation serves each saved batch, and afterOperation serves the end of the whole
 * operation.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 个税任务向导操作监听工厂：把操作交给匹配该操作记录的监听，按优先级从小到大执行
 */
public class TaxTaskGuideOpListenerFactory {

    /**
     * Static instances shared by every call, so a listener must not keep per-operation state in
     * its fields. This list order breaks ties between equal priorities.
     */
    private static final List<TaxTaskGuideOpBatchListener> LISTENERS = Arrays.asList(
            new TaxDataBasicBatchListener(),
            new LockStatusListener(),
            new SalaryDataStatusBatchListener(),
            new OperationLogBatchListener());

    /**
     * Return values of the listeners are ignored. An exception thrown by one listener stops the
     * listeners after it.
     */
    public static void afterBatchOperation(BatchResult<DynamicObject> taxDataResult, Map<Long, List<DynamicObject>> srcDataMap,
                                           DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        for (TaxTaskGuideOpBatchListener listener : listeners(taxTaskOpRecord)) {
            listener.afterBatchOperation(taxDataResult, srcDataMap, taxTaskOpRecord, taxTaskEntity, stepCaseInfo);
        }
    }

    /**
     * Uses the same selection as the batch event, so a listener gets both events for a record only
     * if its match accepts that record.
     */
    public static void afterOperation(BatchResult<?> finalResult, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity,
                                      TaxTaskGuideStepCaseInfo stepCaseInfo) {
        for (TaxTaskGuideOpBatchListener listener : listeners(taxTaskOpRecord)) {
            listener.afterOperation(finalResult, taxTaskOpRecord, taxTaskEntity, stepCaseInfo);
        }
    }

    /**
     * Selection is recomputed on every call. The stream sort is stable, so listeners left at the
     * default 10000 run in list order.
     */
    private static List<TaxTaskGuideOpBatchListener> listeners(DynamicObject taxTaskOpRecord) {
        return LISTENERS.stream()
                .filter(listener -> listener.match(taxTaskOpRecord))
                .sorted(Comparator.comparingInt(TaxTaskGuideOpBatchListener::priority))
                .collect(Collectors.toList());
    }
}
