/*
 * For tax tasks not calculated locally, tells the salary side which raw source records changed
 * status by publishing messages. afterBatchOperation only hands the work to a shared async thread
 * pool and returns at once. The background task waits three seconds, then groups every raw row of
 * srcDataMap by raw type, raw calc task number and business status, collecting raw data keys. It
 * publishes one message per raw type. shouldSkip leaves out rows already audited or beyond, and
 * rows received with feedback but no declaration. Because the task runs after the method has
 * returned, it reads srcDataMap and its objects as they stand at that later time.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.sit.itc.business.taxtaskguide.model.SrcStatus;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public class SalaryDataStatusBatchListener implements TaxTaskGuideOpBatchListener {
    private static final String OPERATE_KEY_MQ = "__operateKey__";
    private static final Log LOGGER = LogFactory.getLog(SalaryDataStatusBatchListener.class);

    @Override
    public int priority() {
        return 10000;
    }

    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        return true;
    }

    @Override
    public BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> data, Map<Long, List<DynamicObject>> srcDataMap, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo) {
        // Locally calculated tasks have no external salary source to notify, so nothing is
        // published.
        if (taxTaskEntity.isLocalCal()) {
            return BaseResult.success(null);
        }
        String operateKey = taxTaskOpRecord.getString("id");
        String opType = taxTaskOpRecord.getString("optype");
        // Operate key and type are read before submission, so the lambda captures plain strings
        // rather than reading the record later.
        SITThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> {
            try {
                TimeUnit.SECONDS.sleep(3);
            } catch (InterruptedException exception) {
                // An interrupted wait restores the interrupt flag and still goes on to publish.
                Thread.currentThread().interrupt();
            }
            // Example: raw rows of type A, task T1, status S1 with keys k1 and k2 give {A: {T1:
            // {S1: [k1, k2]}}}.
            Map<String, Map<String, Map<String, Set<String>>>> srcTypeStatusKeyMap = new HashMap<>(16);
            for (List<DynamicObject> srcData : srcDataMap.values()) {
                for (DynamicObject obj : srcData) {
                    String bizStatus = obj.getString("bizstatus");
                    String srcStatus = obj.getString("taxdatabasic.srcstatus");
                    // A row with an empty srcStatus is never skipped.
                    if (StringUtils.isNotEmpty(srcStatus) && shouldSkip(opType, obj, srcStatus)) {
                        continue;
                    }
                    String srcType = obj.getString("taxdatabasic.rawtype");
                    String srcDataKey = obj.getString("taxdatabasic.rawdatakey");
                    String rawTaskNumber = obj.getString("taxdatabasic.rawcaltask.number");
                    Map<String, Map<String, Set<String>>> taskStatusKeyMap = srcTypeStatusKeyMap.computeIfAbsent(srcType, key -> new HashMap<>(16));
                    Map<String, Set<String>> statusKeyMap = taskStatusKeyMap.computeIfAbsent(rawTaskNumber, key -> new HashMap<>(16));
                    Set<String> keys = statusKeyMap.computeIfAbsent(bizStatus, key -> new HashSet<>(16));
                    keys.add(srcDataKey);
                }
            }

            for (Map.Entry<String, Map<String, Map<String, Set<String>>>> srcTypeStatusKeyEntry : srcTypeStatusKeyMap.entrySet()) {
                String srcType = srcTypeStatusKeyEntry.getKey();
                // Copied into an Object-valued map so the operate key and type strings can sit
                // beside the task-number entries. A task number equal to either of these two keys
                // would be overwritten.
                Map<String, Object> statusKeyMap = Maps.newHashMap(srcTypeStatusKeyEntry.getValue());
                MessagePublisher publisher = null;
                try {
                    // One publisher is used per raw type and is closed in finally even if publish
                    // fails. A failure is only logged, and the remaining types are still sent.
                    publisher = MQFactory.get().createSimplePublisher("swc", "itc_tax_task_srcdata_chang_" + srcType);
                    statusKeyMap.put(OPERATE_KEY_MQ, operateKey);
                    statusKeyMap.put("operateType", opType);
                    publisher.publish(statusKeyMap);
                } catch (Exception e) {
                    LOGGER.warn("Error when SalaryDataStatusListener.afterDoOperation", e);
                } finally {
                    if (publisher != null) {
                        publisher.close();
                    }
                }
            }
        });
        // Success is returned before any message is sent, so publish errors never reach the
        // caller.
        return BaseResult.success(null);
    }

    private static boolean shouldSkip(String opType, DynamicObject srcData, String srcStatus) {
        // The codes are compared as strings, so "at or beyond audited" follows the lexical order
        // of the SrcStatus codes.
        if (srcStatus.compareTo(SrcStatus.AUDITED.getCode()) >= 0) {
            return true;
        }
        String feedBackResult = srcData.getString("feedbackoprecord.result");
        String reportResult = srcData.getString("reportoprecord.result");
        // 反馈了但无需申报时，跳过
        if (SrcStatus.RECEIVED.getCode().equals(srcStatus) && YesOrNoEnum.isYes(feedBackResult) && !YesOrNoEnum.isYes(reportResult)) {
            return true;
        }
        return false;
    }
}
