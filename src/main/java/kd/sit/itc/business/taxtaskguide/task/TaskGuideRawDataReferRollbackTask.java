/*
 * Rolls back the references that tax-calculation units hold to raw payroll data, optionally only
 * for references coming from one payroll task. beforePrepareDataBatch creates an operation record
 * and keeps it in taxTaskOpRecord. handleData and both listener calls then share that record. For
 * each batch, handleData picks the raw records to detach and checks that none is locked. It then
 * clears their links, recomputes or resets the tax data from whatever raw data remains, and saves
 * all changed rows in one transaction. openProcessHandler drives the progress bar, and
 * afterHandleDataBatch writes per-id messages and status groups to the page cache for the next
 * request.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.listener.TaxTaskGuideOpListenerFactory;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.RollbackRefResultEnum;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

/**
 * @description 退回算薪数据引用任务
 */
public class TaskGuideRawDataReferRollbackTask extends TaskGuideRawDataReferTask{

    private static final Log LOGGER = LogFactory.getLog(TaskGuideRawDataReferRollbackTask.class);

    /**
     * 只退回该算薪任务的数据，0 表示不限
     */
    private final long rawCalTaskId;

    /**
     * TaskGuideRawDataReferRollbackTask
     * @param view 页面
     * @param taxTaskEntity 计算任务对象
     * @param stepCaseInfo 信息
     * @param opEnum 业务操作方式
     * @param rawCalTaskId 算薪任务ID
     */
    public TaskGuideRawDataReferRollbackTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, long rawCalTaskId) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
        this.rawCalTaskId = rawCalTaskId;
    }

    /**
     * 准备DataBatch之前，case特色功能处理
     *
     * @return 操作结果, 如果失败中断DataBatch处理
     */
    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // The parameter map stays null when rawCalTaskId is 0, so the operation record carries no
        // task filter in the unfiltered case.
        Map<String, Object> param = null;
        if (rawCalTaskId != 0) {
            param = new HashMap<>(2);
            param.put("rawCalTaskId", rawCalTaskId);
        }
        BaseResult<DynamicObject> taxTaskRecord = TaxTaskGuideServiceHelper.createTaxTaskRecord(taxTaskEntity, stepCaseInfo, opEnum, param);
        // The record is kept in a field because handleData and both listener calls attach their
        // work to it.
        taxTaskOpRecord = taxTaskRecord.getData();
        return taxTaskRecord;
    }

    /**
     * Processes one batch of units and returns them split into successes and failures; a save
     * failure instead marks the whole batch result as failed and rolls the transaction back.
     */
    @Override
    protected BatchResult<TaxCalUnit> handleData(DataBatch<TaxCalUnit> dataBatch) {
        List<TaxCalUnit> dataList = dataBatch.getDataList();
        // An empty batch counts as a success and touches neither the database nor the listeners.
        if (CollectionUtils.isEmpty(dataList)) {
            return new BatchResult<>(true, dataList);
        }
        // Four save lists are kept: updateBasicList holds tax basic rows, updateBasicRawList holds
        // raw basic rows, updateList holds tax category rows, and srcDataList holds raw category
        // rows whose tax link is cleared.
        List<DynamicObject> updateBasicList = new ArrayList<>(dataList.size());
        List<DynamicObject> updateBasicRawList = new ArrayList<>(dataList.size());
        List<DynamicObject> updateList = new ArrayList<>(dataList.size());
        List<DynamicObject> srcDataList = new ArrayList<>(dataList.size());
        Map<Long, List<DynamicObject>> rawDataListMap = new HashMap<>(dataList.size());
        BatchResult<TaxCalUnit> result = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size()));
        // taxDataResult tracks tax category rows for the batch listener, separately from the
        // unit-level result.
        BatchResult<DynamicObject> taxDataResult = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size() >> 1));
        for (TaxCalUnit taxCalUnit : dataList) {
            Map<String, TaxDataWrapper> srcDataMap = taxCalUnit.getTaxRawDataMap();
            TaxDataWrapper taxData = taxCalUnit.getTaxData();
            // A file with payroll data but no tax data has nothing to return and is skipped.
            if (taxData == null) {
                continue;
            }
            // An explicit iterator is used so that each accepted raw entry is removed from the
            // unit's map, leaving only the references that stay in effect.
            Iterator<Map.Entry<String, TaxDataWrapper>> iterator = srcDataMap.entrySet().iterator();
            BaseResult<TaxDataWrapper> res = null;
            List<TaxDataWrapper> rollbackSrc = new ArrayList<>(srcDataMap.size());
            while (iterator.hasNext()) {
                Map.Entry<String, TaxDataWrapper> next = iterator.next();
                // With a task filter set, raw records from any other payroll task are left
                // attached and untouched.
                if (rawCalTaskId != 0 && next.getValue().getBasicData().getLong("rawcaltask.id") != rawCalTaskId) {
                    continue;
                }
                // The first raw record that has a locked category stops the scan, but records
                // accepted before it stay in rollbackSrc and have already been removed from the
                // map.
                BaseResult<TaxDataWrapper> resTmp = allowRollback(next.getValue());
                if (!resTmp.isSuccess()) {
                    res = resTmp;
                    break;
                }

                res = res == null ? resTmp : res;

                rollbackSrc.add(next.getValue());
                updateBasicRawList.add(next.getValue().getBasicData());
                iterator.remove();
            }
            // res is null only when no raw entry passed the filter; with a task filter set, the
            // unit fails because it holds nothing from that task.
            if (res == null) {
                if (rawCalTaskId != 0) {
                    result.addFailItem(taxCalUnit, RollbackRefResultEnum.SRC_STATUS_FILE,
                            taxData.getBasicData().getString("taxfile.number"),
                            taxData.getBasicData().getString("taxfile.person.number"),
                            taxData.getBasicData().getString("taxfile.person.name"));
                    continue;
                }
            } else {
                // A unit with a locked record fails as a whole: the records accepted before the
                // lock are not saved either.
                if (!res.isSuccess()) {
                    rollbackSrc.forEach(wrapper -> updateBasicRawList.remove(wrapper.getBasicData()));
                    result.addFailItem(taxCalUnit, res.getMessage(), res.getStatus());
                    continue;
                }
                if (CollectionUtils.isEmpty(rollbackSrc)) {
                    continue;
                }
            }
            // Each tax category of the unit is handled separately, because raw records are matched
            // to it by the same category key.
            for (Map.Entry<Long, DynamicObject> entry : taxData.getCategoryData().entrySet()) {
                List<DynamicObject> srcRollback = Lists.newArrayListWithCapacity(rollbackSrc.size());
                for (TaxDataWrapper wrapper : rollbackSrc) {
                    // The raw basic row is set to status "E" once per category; the repeated
                    // setting is harmless.
                    wrapper.getBasicData().set("status", "E");
                    DynamicObject category = wrapper.getCategory(entry.getKey());
                    if (category != null) {
                        // Clearing taxdata is what detaches the raw category from this tax data
                        // when srcDataList is saved.
                        category.set("taxdata", null);
                        srcRollback.add(category);
                    }
                }
                opEnum.handle(entry.getValue(), srcRollback, taxTaskOpRecord, taxTaskEntity);
                srcDataList.addAll(srcRollback);
                // This maps the tax category id to the raw rows detached from it, and is later
                // handed to the batch listener.
                rawDataListMap.put(entry.getValue().getLong("id"), srcRollback);
                taxDataResult.addSuccessResult(entry.getValue());
                updateList.add(entry.getValue());
                // With no raw references left, the tax category is reset to status "E" instead of
                // being recomputed.
                if (srcDataMap.isEmpty()) {
                    entry.getValue().set("status", "E");
                } else {
                    List<DynamicObject> srcEffect = Lists.newArrayListWithCapacity(rollbackSrc.size());
                    for (Map.Entry<String, TaxDataWrapper> wrapperEntry : srcDataMap.entrySet()) {
                        DynamicObject category = wrapperEntry.getValue().getCategory(entry.getKey());
                        if (category != null) {
                            srcEffect.add(category);
                        }
                    }
                    // The tax category is recomputed from the remaining raw categories; if none of
                    // them has this key, it is reset to "E", and it is still saved because it was
                    // added to updateList above.
                    TaxDataServiceHelper.updateTaxDataFromRawDataV2(taxTaskEntity, entry.getValue(), srcEffect);
                    if (CollectionUtils.isEmpty(srcEffect)) {
                        entry.getValue().set("status", "E");
                        continue;
                    }
                    // Otherwise its business status is derived from the remaining raw data.
                    TaxDataBizStatusEnum.rollbackStatusFromRawData(entry.getValue(), srcEffect);
                }
            }
            updateBasicList.add(taxData.getBasicData());
            // srcrefnum records how many raw references remain, capped at "2". For example, three
            // references with one rolled back leave two, so the value becomes "2".
            if (srcDataMap.isEmpty()) {
                taxData.getBasicData().set("srcrefnum", "0");
            } else {
                if (srcDataMap.size() == 1) {
                    taxData.getBasicData().set("srcrefnum", "1");
                } else {
                    taxData.getBasicData().set("srcrefnum", "2");
                }
            }
            result.addSuccessResult(taxCalUnit);
        }
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // All four saves share this transaction, so one failing save undoes the others.
        TXHandle required = TX.required();
        try {
            if (!CollectionUtils.isEmpty(updateList)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                // A failed save is turned into KDBizException so that the catch block below marks
                // the rollback.
                OperationResult res = opImpl.localInvokeOperation("save", updateList.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            }
            if (!CollectionUtils.isEmpty(srcDataList)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save", srcDataList.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            }
            if (!CollectionUtils.isEmpty(updateBasicList)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save", updateBasicList.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            }
            if (!CollectionUtils.isEmpty(updateBasicRawList)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save", updateBasicRawList.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            }
        } catch (Exception e) {
            LOGGER.warn("handle data error By Avery {}, {}", dataBatch.getBatchIndex(), e);
            result
                .ofSuccess(false)
                .ofStatus(ResultStatusEnum.ERROR.getCode())
                .ofMessage(ResManager.loadKDString("导入算薪数据失败：{0}。", "TaxTaskGuideServiceHelper_8", "sit-itc-business", e.getLocalizedMessage()));
            // Every tax row counted as a success is moved to the failures with the error, so the
            // listener never sees rows whose saves were rolled back.
            taxDataResult.addFailResult(taxDataResult.getSuccessResult(), e.getMessage(), ResultStatusEnum.ERROR.getCode());
            taxDataResult.getSuccessResult().clear();
            // The rollback is only marked here; close in finally ends the transaction on both
            // paths.
            required.markRollback();
        } finally {
            required.close();
        }
        // 监听批处理
        TaxTaskGuideOpListenerFactory.afterBatchOperation(taxDataResult, rawDataListMap, taxTaskOpRecord, taxTaskEntity, stepCaseInfo);
        return result;
    }

    /**
     * 是否可以退回
     * @param wrapper 算薪数据引用
     * @return 成功结果表示可以退回
     */
    private BaseResult<TaxDataWrapper> allowRollback(TaxDataWrapper wrapper) {
        // Rollback is refused if any category's lock record has an optype that isYes accepts. The
        // message is built from that category's tax file number, person number and person name.
        Map<Long, DynamicObject> categoryData = wrapper.getCategoryData();
        for (Map.Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
            if (TaxTaskGuideOpEnum.isYes(entry.getValue().getString("lockoprecord.optype"))) {
                return BaseResult.fail(RollbackRefResultEnum.STATUS_FAIL.loadKDString(entry.getValue().get("taxfile.number"), entry.getValue().get("taxfile.person.number"), entry.getValue().get("taxfile.person.name")));
            }
        }
        return BaseResult.success(wrapper);
    }

    /**
     * 打开processHandler
     */
    @Override
    protected ProcessHandler openProcessHandler() {
        // The handler is also stored in the processHandler field. The empty fieldVal and the
        // "parentProcess" callback are passed to open unchanged.
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在退回算薪数据", "TaskGuideRawDataReferRollbackTask_1", "sit-itc-formplugin"));
        processHandler.open(view, ResManager.loadKDString("退回进度条", "TaskGuideRawDataReferRollbackTask_2", "sit-itc-formplugin"), cond);
        return processHandler;
    }

    /**
     * 批处理完成后，case特色功能处理
     */
    @Override
    protected BaseResult<TaxCalUnit> afterHandleDataBatch(int status) {
        // The snapshot is created before the maps are filled; they are set on it just before it is
        // serialized.
        TaxTaskGuideCacheData from = new TaxTaskGuideCacheData(finalResult, taxTaskEntity, stepCaseInfo, opEnum);
        // 监听所有操作
        TaxTaskGuideOpListenerFactory.afterOperation(finalResult, taxTaskOpRecord, taxTaskEntity, stepCaseInfo);
        List<ResultItem<TaxCalUnit>> failItemList = finalResult.getFailResultOriginal();
        Map<Long, String> idMsgMap = new HashMap<>(failItemList.size());
        Map<Integer, List<Long>> statusIdMap = new HashMap<>(8);
        // Each category id of a failed unit gets that unit's message and is grouped under its
        // status code; an id repeated across failures keeps the last message.
        for (ResultItem<TaxCalUnit> item : failItemList) {
            Map<Long, DynamicObject> categoryData = item.getData().getTaxData().getCategoryData();
            for (Map.Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
                long id = entry.getValue().getLong("id");
                idMsgMap.put(id, item.getMessage());
                int errorCode = item.getStatus();
                List<Long> ids = statusIdMap.computeIfAbsent(errorCode, key -> new ArrayList<>());
                ids.add(id);
            }
        }
        List<TaxCalUnit> successResult = finalResult.getSuccessResult();
        // Category ids of successful units are grouped under the INFO code, appended to any ids
        // that failures already filed there.
        List<Long> ids = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), key -> new ArrayList<>());
        successResult.forEach(e -> {
            for (Map.Entry<Long, DynamicObject> entry : e.getTaxData().getCategoryData().entrySet()) {
                ids.add(entry.getValue().getLong("id"));
            }
        });
        from.setIdMsgMap(idMsgMap);
        from.setStatusIdMap(statusIdMap);
        PageCache pageCache = new PageCache(view.getPageId());
        // The snapshot goes into the page cache under "dataOfPrevRequest", keyed by this view's
        // page id, so a later request on the same page can read it.
        pageCache.put("dataOfPrevRequest", SerializationUtils.toJsonString(from));
        return super.afterHandleDataBatch(status);
    }

    /**
     * 关闭参数
     */
    @Override
    protected Map<String, Object> closeParams(int status) {
        // Close parameters are the same for every status, and always name "afterProcessClose" as
        // the callback.
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }
}
