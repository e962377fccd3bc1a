/*
 * Clears previously imported deduction records for a tax task in batches and hands the outcome to
 * the form page. queryData pairs each tax basic data record with its deduction record. handleData
 * rejects pairs that were never imported, or whose data already took part in tax calculation, and
 * passes the remaining deduction records to TaxTaskGuideImportDBServiceHelper.saveTaxDeduct.
 * afterHandleDataBatch groups the ids in the inherited finalResult by status and message, then
 * stores them as JSON in the view's page cache. The close parameters name the afterProcessClose
 * callback.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxtaskguide.imports.TaxTaskGuideImportDBServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

public class RollbackImportSADTask extends AssignMultiThreadTask<Pair<DynamicObject, DynamicObject>> {
    private final IFormView view;
    private final TaxTaskEntity taxTaskEntity;
    private TaxTaskGuideStepCaseInfo stepCaseInfo;
    private final TaxTaskGuideOpEnum opEnum;

    public RollbackImportSADTask(IFormView view, TaxTaskEntity taxTaskEntity,
                                 TaxTaskGuideStepCaseInfo stepCaseInfo,
                                 TaxTaskGuideOpEnum opEnum) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = opEnum;
    }

    @Override
    protected List<Pair<DynamicObject, DynamicObject>> queryData(String key, List<?> ids) {
        // An empty id list gives an empty result without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] filters = new QFilter[]{idFilter};
        List<DynamicObject> taxDataBasicDatas = TaxTaskGuideImportDBServiceHelper.loadTaxBasicData(filters);
        // Deduction records are matched through their taxdatabasic reference to the same ids.
        QFilter taxBasicFilter = new QFilter("taxdatabasic", "in", ids);
        QFilter[] taxBasicFilters = new QFilter[]{taxBasicFilter};
        Map<Long, DynamicObject> taxDeductMap = Maps.newHashMapWithExpectedSize(taxDataBasicDatas.size());
        List<DynamicObject> deductDatas = TaxTaskGuideImportDBServiceHelper.loadTaxDeductData(taxBasicFilters);
        // Keyed by the referenced basic data id; if one basic record has several deduction
        // records, the last one loaded wins.
        deductDatas.forEach(e -> taxDeductMap.put(e.getLong("taxdatabasic.id"), e));
        List<Pair<DynamicObject, DynamicObject>> result = new ArrayList<>(taxDataBasicDatas.size());
        for (DynamicObject dy : taxDataBasicDatas) {
            // The pair's value is null when a basic record has no deduction record; handleData
            // counts such pairs as successes but saves nothing for them.
            DynamicObject dynamicObject = taxDeductMap.get(dy.getLong("id"));
            Pair<DynamicObject, DynamicObject> pair = new Pair<>(dy, dynamicObject);
            result.add(pair);
        }
        return result;
    }

    @Override
    protected BatchResult<Pair<DynamicObject, DynamicObject>> handleData(DataBatch<Pair<DynamicObject, DynamicObject>> dataBatch) {
        List<Pair<DynamicObject, DynamicObject>> dataList = dataBatch.getDataList();
        if (CollectionUtils.isEmpty(dataList)) {
            return new BatchResult<>(true, dataList);
        }
        // Starts with empty success and failure lists sized to the batch; each pair is added to
        // one of them by the checks below.
        BatchResult<Pair<DynamicObject, DynamicObject>> result = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size()));
        List<DynamicObject> taxDataBasicList = new ArrayList<>(dataList.size());
        List<DynamicObject> deductList = new ArrayList<>(dataList.size());
        for (Pair<DynamicObject, DynamicObject> pair : dataList) {
            DynamicObject basic = pair.getKey();
            if (!YesOrNoEnum.YES.getCode().equals(basic.getString("bizstatus"))) {
                //未导入 无需清除
                String msg = ResManager.loadKDString("{0}{1}：未导入专扣数据，无需清除。", "RollbackImportSADTask_4", "sit-itc-business", basic.getString("taxfile.number"), basic.getString("taxfile.person.name"));
                // Failure messages are filled with the tax file number and the person's name.
                result.addFailItem(pair, msg);
                continue;
            }

            if (YesOrNoEnum.YES.getCode().equals(basic.getString("taxdeductusestatus"))) {
                //已参与税额计算 无法清除
                String calStatusErrMsg = ResManager.loadKDString("{0}{1}：算税数据参与计算状态为“已参与计算”，无法清除数据。", "RollbackImportSADTask_5", "sit-itc-business", new Object[]{basic.getString("taxfile.number"), basic.getString("taxfile.person.name")});
                result.addFailItem(pair, calStatusErrMsg);
                continue;
            }
            result.addSuccessResult(pair);
        }
        // Only pairs that passed both checks go on to the save step; if none did, the batch
        // returns with just its failures.
        List<Pair<DynamicObject, DynamicObject>> successResult = result.getSuccessResult();
        if (CollectionUtils.isEmpty(successResult)) {
            return result;
        }
        // Builds two parallel lists, each deduction record beside its basic record, skipping pairs
        // without a deduction record.
        for (Pair<DynamicObject, DynamicObject> pair : successResult) {
            DynamicObject deductDy = pair.getValue();
            if (null == deductDy) {
                continue;
            }
            deductList.add(deductDy);
            taxDataBasicList.add(pair.getKey());
        }
        // Created as a success holding the deduction list and handed to saveTaxDeduct. Failures
        // are copied into the batch result only if it is no longer successful afterwards.
        BatchResult<DynamicObject> deductResult = new BatchResult<>(true, deductList);
        TaxTaskGuideImportDBServiceHelper.saveTaxDeduct(deductResult, taxDataBasicList, taxTaskEntity, stepCaseInfo, opEnum, true);
        if (deductResult.isSuccess()) {
            return result;
        }
        // Basic records are mapped by id, so each failed deduction record is paired again with its
        // basic record through taxdatabasic.id. Every such failure gets the single message from
        // deductResult.
        Map<Long, DynamicObject> map = new HashMap<>(taxDataBasicList.size());
        taxDataBasicList.forEach(e -> map.put(e.getLong("id"), e));
        List<DynamicObject> failResult = deductResult.getFailResult();
        for (DynamicObject failDy : failResult) {
            DynamicObject dynamicObject = map.get(failDy.getLong("taxdatabasic.id"));
            Pair<DynamicObject, DynamicObject> pair = new Pair<>(dynamicObject, failDy);
            successResult.removeIf(e -> e.getValue() == failDy);
            result.addFailItem(pair, deductResult.getMessage());
        }
        return result;
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // Opens the clearing progress dialog on the view with an empty fieldVal, the parentProcess
        // callback and a title under labelVal. The handler is kept in the inherited processHandler
        // field.
        this.processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);

        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在清除专项附加扣除数据", "RollbackImportSADTask_0", "sit-itc-business"));
        this.processHandler.open(view, ResManager.loadKDString("清除进度", "RollbackImportSADTask_1", "sit-itc-business"), cond);
        return processHandler;
    }

    @Override
    protected BaseResult<Pair<DynamicObject, DynamicObject>> afterHandleDataBatch(int status) {
        // Wraps the inherited finalResult together with the task, step case and operation so that
        // they are cached as one object.
        TaxTaskGuideCacheData cacheData = new TaxTaskGuideCacheData(
                super.finalResult,
                taxTaskEntity,
                stepCaseInfo,
                opEnum);
        List<ResultItem<Pair<DynamicObject, DynamicObject>>> failItemList = finalResult.getFailResultOriginal();
        Map<Long, String> idMsgMap = new HashMap<>(failItemList.size());
        Map<Integer, List<Long>> statusIdMap = new HashMap<>(8);
        // Each failure is keyed by its basic record id: idMsgMap keeps its message and statusIdMap
        // groups the ids by the item's status code.
        for (ResultItem<Pair<DynamicObject, DynamicObject>> item : failItemList) {
            long id = item.getData().getKey().getLong("id");
            idMsgMap.put(id, item.getMessage());
            int errorCode = item.getStatus();
            List<Long> ids = statusIdMap.computeIfAbsent(errorCode, key -> new ArrayList<>());
            ids.add(id);
        }
        List<Pair<DynamicObject, DynamicObject>> successResult = finalResult.getSuccessResult();
        // Successful ids join the list under the INFO code; if some failures also carried INFO,
        // both share that one list.
        List<Long> ids = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), key -> new ArrayList<>());
        successResult.forEach(e -> ids.add(e.getKey().getLong("id")));
        cacheData.setIdMsgMap(idMsgMap);
        cacheData.setStatusIdMap(statusIdMap);
        // Stored as JSON under dataOfPrevRequest in the cache of the view's page. The view is used
        // here and in openProcessHandler without a null check, so this task needs a form view.
        PageCache pageCache = new PageCache(view.getPageId());
        pageCache.put("dataOfPrevRequest", SerializationUtils.toJsonString(cacheData));
        return super.afterHandleDataBatch(status);
    }

    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        // The same afterProcessClose callback is returned for every status.
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }
}
