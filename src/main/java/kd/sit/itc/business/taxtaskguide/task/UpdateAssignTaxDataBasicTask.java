/*
 * Refreshes a batch of tax data basic records for one tax task and writes them back in a single
 * save. queryData turns raw rows into PreTaxDataBasicUnit objects. handleData splits their records
 * into updated, abandoned and unupdated groups, using helper filters and the allTaxFileIdMap
 * lookup, then saves all groups in a new transaction and reports the outcome for the whole batch.
 * openProcessHandler opens a progress bar when a form view is present, and syncExecute runs both
 * steps directly as one batch.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtask.PreTaxDataBasicUnit;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignDataBatch;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

public class UpdateAssignTaxDataBasicTask extends AssignMultiThreadTask<PreTaxDataBasicUnit>  {
    private static final Log LOGGER = LogFactory.getLog(UpdateAssignTaxDataBasicTask.class);
    private final IFormView view;
    private final TaxTaskEntity taxTaskEntity;
    /**
     * Maps a tax file boid to its fid; a remaining record whose boid has no entry here is
     * abandoned instead of updated.
     */
    private final Map<Long, Long> allTaxFileIdMap;

    public UpdateAssignTaxDataBasicTask(IFormView view, TaxTaskEntity taxTaskEntity, Map<Long, Long> allTaxFileIdMap) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.allTaxFileIdMap = allTaxFileIdMap;
    }

    @Override
    protected List<PreTaxDataBasicUnit> queryData(String key, List<?> data) {
        LOGGER.info("task number is {}, invoke queryData and data length is {}", taxTaskEntity.getNumber(), data.size());
        List<PreTaxDataBasicUnit> preTaxDataBasicUnits = InitTaxDataBasicHelper.taxDataBasicDyList2PreTaxDataBasicUnitList(data);
        LOGGER.info("task number is {}, invoke queryData and the preTaxDataBasicUnits size is {}", taxTaskEntity.getNumber(), preTaxDataBasicUnits.size());
        return preTaxDataBasicUnits;
    }

    @Override
    protected BatchResult<PreTaxDataBasicUnit> handleData(DataBatch<PreTaxDataBasicUnit> dataBatch) {
        LOGGER.info("task number is {}, UpdateAssignTaxDataBasicTask begin handleData", taxTaskEntity.getNumber());
        List<PreTaxDataBasicUnit> preTaxDataBasicUnitList = dataBatch.getDataList();
        List<DynamicObject> taxDataBasicDyList = preTaxDataBasicUnitList.stream().map(PreTaxDataBasicUnit::getTaxDataBasic).collect(Collectors.toList());
        LOGGER.info("task number is {}, invoke handleData and taxDataBasicDyList length is {}", taxTaskEntity.getNumber(), taxDataBasicDyList.size());
        // An empty batch counts as success and saves nothing.
        if (CollectionUtils.isEmpty(taxDataBasicDyList)) {
            return new BatchResult<>(true, preTaxDataBasicUnitList);
        }

        // Duplicates on taxfile.boid keep the first record, so for two records with boid 7 only
        // the earlier one goes on to be filtered and saved.
        Map<Long, DynamicObject> taxDataBasicDysMap = taxDataBasicDyList.stream().collect(Collectors.toMap(dy -> dy.getLong("taxfile.boid"), dy -> dy, (k1, k2) -> k1));
        Map<Long, DynamicObject> unUpdatedTaxDataBasic = Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());
        // The helper receives both maps; whatever is left in taxDataBasicDysMap afterwards is
        // split by the loop below, and everything in unUpdatedTaxDataBasic is saved unchanged
        // alongside the others.
        InitTaxDataBasicHelper.filterUpdatedTaxDataBasic(taxDataBasicDysMap, unUpdatedTaxDataBasic);
        LOGGER.info("task number is {}, invoke handleData and after filter the taxDataBasicDysMap keyset is {}", taxTaskEntity.getNumber(), taxDataBasicDysMap.keySet().toString());
        LOGGER.info("task number is {}, invoke handleData and after filter the unUpdatedTaxDataBasic keyset is {}", taxTaskEntity.getNumber(), unUpdatedTaxDataBasic.keySet().toString());

        // 和allTaxFileIdMap取交集，交集部分更新，补集部分废弃
        InitTaxDataBasicHelper.filterUpdatedChangeTypeAndDeclareStatusTaxDataBasic(unUpdatedTaxDataBasic);
        List<DynamicObject> abandonedTaxDataBasicDys = Lists.newArrayListWithExpectedSize(taxDataBasicDyList.size());
        Map<Long, DynamicObject> updateTaxDataBasicMap = Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());
        Map<Long, Long> updatedTaxFileIdMap = Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());
        taxDataBasicDysMap.values().forEach(dy -> {
            // The lookup key is the record's tax file boid, as in taxDataBasicDysMap, which also
            // keys updateTaxDataBasicMap and updatedTaxFileIdMap.
            Long taxFileBoid = dy.getLong("taxfile.boid");
            Long taxFileFid = allTaxFileIdMap.get(taxFileBoid);
            // With allTaxFileIdMap {100→5001}, a record with boid 100 goes to the update group
            // paired with fid 5001, while a record with boid 200 has no entry and is abandoned.
            if (null != taxFileFid) {
                updateTaxDataBasicMap.put(taxFileBoid, dy);
                updatedTaxFileIdMap.put(taxFileBoid, taxFileFid);
            } else {
                abandonedTaxDataBasicDys.add(dy);
            }
        });
        LOGGER.info("task number is {}, invoke handleData and after second filter the updatedTaxFileIdMap keyset is {}", taxTaskEntity.getNumber(), updatedTaxFileIdMap.keySet().toString());
        LOGGER.info("task number is {}, invoke handleData and after second filter the abandonedTaxDataBasicDys idList is {}", taxTaskEntity.getNumber(), abandonedTaxDataBasicDys.stream().map(dy -> dy.getLong("taxfile.boid")).collect(Collectors.toList()).toString());

        // 1. 遍历updateTaxDataBasicMap, 更新配置
        InitTaxDataBasicHelper.doUpdateTaxDataBasic(taxTaskEntity, updateTaxDataBasicMap, updatedTaxFileIdMap, abandonedTaxDataBasicDys, unUpdatedTaxDataBasic);

        // 2. 遍历abandonedTaxDataBasicDys, 将对应的纳税档案废弃
        List<DynamicObject> allTaxDataBasicDys = Lists.newArrayListWithExpectedSize(updateTaxDataBasicMap.size() + abandonedTaxDataBasicDys.size() + unUpdatedTaxDataBasic.size());
        // The list is filled in this order: abandoned records, then updated ones, then unupdated
        // ones.
        for (DynamicObject abandonedTaxDataBasicDy : abandonedTaxDataBasicDys) {
            abandonedTaxDataBasicDy.set("status", "E");
            allTaxDataBasicDys.add(abandonedTaxDataBasicDy);
        }
        for (Map.Entry<Long, DynamicObject> entry : updateTaxDataBasicMap.entrySet()) {
            allTaxDataBasicDys.add(entry.getValue());
        }
        for (Map.Entry<Long, DynamicObject> entry : unUpdatedTaxDataBasic.entrySet()) {
            allTaxDataBasicDys.add(entry.getValue());
        }
        // A separate transaction means a failed save rolls back only this batch's writes.
        TXHandle txHandle =  TX.requiresNew();
        try {
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
            // All three groups go through one save call, so they succeed or fail together.
            OperationResult res = opImpl.localInvokeOperation("save", allTaxDataBasicDys.toArray(new DynamicObject[0]), operateOption);
            // A failed operation result is turned into an exception so it follows the same
            // rollback path as any other error.
            if (!res.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
            }
        } catch (Exception e) {
            // Any exception, including the one thrown above, marks the rollback and reports the
            // whole batch as failed.
            txHandle.markRollback();
            LOGGER.info("UpdateAssignTaxDataBasicTask handleData save occur exception {}", e);
            return new BatchResult<>(false, preTaxDataBasicUnitList);
        } finally {
            // Closing always runs, so the transaction ends on both the success and the failure
            // paths.
            txHandle.close();
        }


        LOGGER.info("UpdateAssignTaxDataBasicTask handleData successful");
        return new BatchResult<>(true, preTaxDataBasicUnitList);
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // Without a form view there is nowhere to show progress, so the default handler is
        // returned.
        if (Objects.isNull(view)){
            return ProcessHandler.DEFAULT;
        }
        // This sets the inherited processHandler field as well as returning it.
        processHandler = new BaseProcessHandler();
        // fieldVal stays empty here; only the callback name and the label title are filled in.
        Map<String,Object> cond = new HashMap<>(2);
        Map<String,Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal",fieldVal);
        //父进度条刷新时回调的监听事件
        cond.put("callback","parentProcess");
        Map<String,Object> labelVal = new HashMap<>(2);
        cond.put("labelVal",labelVal);
        labelVal.put("title",ResManager.loadKDString("正在更新个税人员","UpdateTaxDataBasicTask_0","sit-itc-business",new Object[0]));
        IPageCache pageCache = view.getPageCache();
        // When the page cache holds the value exportPersonReport under that same key, the title
        // also mentions that the report export follows.
        String exportPersonReport = pageCache.get("exportPersonReport");
        if ("exportPersonReport".equals(exportPersonReport)) {
            labelVal.put("title",ResManager.loadKDString("正在更新个税人员，稍后将导出人员报送表","UpdateTaxDataBasicTask_2","sit-itc-business",new Object[0]));
        }
        processHandler.open(view,
                ResManager.loadKDString("更新个税人员进度条","UpdateTaxDataBasicTask_1", "sit-itc-business", new Object[0]),
                cond);
        return processHandler;
    }

    /**
     * Runs queryData and handleData on the calling thread, with no handler opened, and returns
     * handleData's result.
     */
    public BatchResult<PreTaxDataBasicUnit> syncExecute(List<?> data) {
        List<PreTaxDataBasicUnit> queryData = queryData("defaultData", data);
        // Every unit is wrapped in one batch under the key defaultData, the same key passed to
        // queryData above.
        AssignDataBatch batch = new AssignDataBatch("defaultData", 0, 0);
        batch.setDataList(queryData);
        return handleData(batch);
    }
}
