/*
 * Creates tax basic data records for a tax task from a list of tax file ids, batch by batch,
 * behind a per-file mutex table. queryData turns the id list into PreTaxDataBasicUnit objects.
 * handleData takes one batch and claims rows in sitbs_taxcalmutex through lockTaxCalData. It saves
 * new records only for the files left after claiming, and always deletes its batch's mutex rows
 * through releaseMutexByDataFlags. afterHandleDataBatch marks the task as initialised only when
 * the inherited finalResult reports success; a progress dialog is opened only when a form view was
 * supplied.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtask.PreTaxDataBasicUnit;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.api.WatchDogService;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

public class InitTaxDataBasicTask extends AssignMultiThreadTask<PreTaxDataBasicUnit> {
    private final static Log LOGGER = LogFactory.getLog(InitTaxDataBasicTask.class);
    /**
     * Shared by all instances. The static block registers the mutex entity and its watchdog field
     * with this service, and lockTaxCalData stamps each new mutex row's watchdog field with this
     * service's flag().
     */
    protected final static WatchDogService watchDogService = BizServiceFactory.lookupV2(WatchDogService.class, "sitWatchDogService");

    static {
        watchDogService.registerWatchObject("sitbs_taxcalmutex", "watchdog");
    }

    /**
     * Read once when the task is built, so every batch of one run writes the same operatekey. Each
     * batch's lockbatchkey appends its batch index, so trace id abc with batch 3 gives abc_3.
     */
    private final String operateKey = RequestContext.getOrCreate().getTraceId();
    private final TaxTaskEntity taxTaskEntity;
    private final IFormView view;

    public InitTaxDataBasicTask(TaxTaskEntity taxTaskEntity, IFormView view) {
        this.taxTaskEntity = taxTaskEntity;
        this.view = view;
    }

    @Override
    protected List<PreTaxDataBasicUnit> queryData(String key, List<?> ids) {
        LOGGER.info("InitTaxDataBasicTask begin queryData in TaxTask={}", taxTaskEntity.getId());
        // Unchecked cast: the list handed in must hold Long tax file ids.
        List<Long> taxFileFidList = (List<Long>) ids;
        LOGGER.info("InitTaxDataBasicTask  queryData in taxFileFidList={}", taxFileFidList.toString());

        Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap = InitTaxDataBasicHelper.getPreTaxDataBasicUnitMap(taxFileFidList);
        return Lists.newArrayList(preTaxDataBasicUnitMap.values());
    }

    @Override
    protected BatchResult<PreTaxDataBasicUnit> handleData(DataBatch<PreTaxDataBasicUnit> dataBatch) {
        LOGGER.info("InitTaxDataBasicTask begin handleData in TaxTask={}", taxTaskEntity.getId());
        List<PreTaxDataBasicUnit> preTaxDataBasicUnits = dataBatch.getDataList();
        // Keyed by tax file boid; Collectors.toMap throws IllegalStateException if two units in
        // one batch share a boid.
        Map<Long, PreTaxDataBasicUnit> unitMap = preTaxDataBasicUnits.stream().collect(Collectors.toMap(PreTaxDataBasicUnit::getTaxFileBoid, Function.identity()));
        try {
            // unitMap.keySet() is a live view, so removals inside lockTaxCalData delete entries
            // from unitMap itself. Every file that already has a mutex row drops out, and so does
            // every file when the distributed lock times out. The returned set holds the files
            // held under another batch key, or all files on timeout.
            Set<Long> failFileIds = this.lockTaxCalData(unitMap.keySet(), taxTaskEntity.getId(), operateKey, operateKey + "_" + dataBatch.getBatchIndex());
            if (!CollectionUtils.isEmpty(failFileIds)) {
                // The unit list is rebuilt from the trimmed map only when the returned failure set
                // is non-empty.
                unitMap.keySet().removeAll(failFileIds);
                preTaxDataBasicUnits = Lists.newArrayList(unitMap.values());
            }
            // Nothing is left to save, for example after a lock timeout cleared the map. The batch
            // carries the list as it now stands and fails when files could not be claimed, so the
            // task is not marked initialised.
            if (CollectionUtils.isEmpty(unitMap)) {
                return new BatchResult<>(CollectionUtils.isEmpty(failFileIds), preTaxDataBasicUnits);
            }
            // Records are built from preTaxDataBasicUnits, not from unitMap, and are saved with
            // the unlimited-permission option.
            List<DynamicObject> newTaxDataBasic = InitTaxDataBasicHelper.createNewTaxDataBasic(taxTaskEntity, preTaxDataBasicUnits, null);
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
            OperationResult result = opImpl.localInvokeOperation("save", newTaxDataBasic.toArray(new DynamicObject[0]), operateOption);

            // A failed save becomes a KDBizException carrying the resolved message; the finally
            // block still frees the mutex rows.
            if (!result.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(result));
            }
            LOGGER.info("InitTaxDataBasicTask end handleData in result.size = {}", newTaxDataBasic.size());
        } finally {
            // A null file id list deletes every mutex row with this operatekey and batch key. This
            // runs whether the save succeeded, threw or returned early, so no file stays claimed
            // by this batch.
            this.releaseMutexByDataFlags(null, operateKey, operateKey + "_" + dataBatch.getBatchIndex());
        }

        return new BatchResult<>(true, preTaxDataBasicUnits);
    }

    @Override
    protected BaseResult<PreTaxDataBasicUnit> afterHandleDataBatch(int status) {
        LOGGER.info("InitTaxDataBasicTask begin afterHandleDataBatch in TaxTask={}", taxTaskEntity.getId());
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("itc_taxtask");
        // finalResult is inherited from the base task; when it is not successful the task status
        // is left as it was.
        if (finalResult.isSuccess()) {
            // Reloads only id and taskstatus, then writes INIT_FINISH back through updateOne.
            DynamicObject taxTaskDy = taskHelper.queryOne("id,taskstatus", new QFilter("id", "=", taxTaskEntity.getId()));
            taxTaskDy.set("taskstatus", TaxTaskStatusEnum.INIT_FINISH.getCode());
            taskHelper.updateOne(taxTaskDy);
        }
        LOGGER.info("InitTaxDataBasicTask end afterHandleDataBatch in TaxTask={}", taxTaskEntity.getId());
        return super.afterHandleDataBatch(status);
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // Without a form view no dialog is opened and the default handler is returned.
        if (Objects.isNull(view)) {
            return ProcessHandler.DEFAULT;
        }
        // The condition map carries an empty fieldVal, the parentProcess callback name and the
        // dialog title under labelVal. The handler is kept in the inherited processHandler field
        // as well as returned.
        this.processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);

        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);

        cond.put("callback", "parentProcess");

        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在更新个税人员", "InitTaxDataBasicTask_0", "sit-itc-business"));
        this.processHandler.open(view, ResManager.loadKDString("更新个税人员进度条", "InitTaxDataBasicTask_1", "sit-itc-business"), cond);
        return processHandler;
    }

    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        // The same refresh callback is returned for every status.
        result.put("processCallbackOp", "refresh");
        return result;
    }

    /**
     * Claims one mutex row per tax file for this task under a distributed DLock and returns the
     * files it could not claim. It also removes from taxFileIds every file it did not newly
     * insert, so a caller passing a map's key set sees that map shrink. Example: for files
     * {1,2,3}, with a row for 1 under another batch key and a row for 2 under lockBatchKey, it
     * returns {1}, leaves {3} in the set and inserts a row for 3.
     */
    protected Set<Long> lockTaxCalData(Set<Long> taxFileIds, Long taskId, String operateKey, String lockBatchKey) {
        try (DLock lock = DLock.create("sitcs_tax_cal")) {
            // Waits at most 100 for the lock; on timeout the else branch reports every file as
            // failed and empties the set.
            if (lock.tryLock(100)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcalmutex");
                QFilter[] filter = new QFilter[]{
                        new QFilter("taxfile", "in", taxFileIds),
                        new QFilter("taxtask", "=", taskId)
                };
                Set<Long> result = Sets.newHashSetWithExpectedSize(taxFileIds.size());
                DynamicObject[] objects = serviceHelper.query("id,taxfile,lockbatchkey", filter);
                if (!ArrayUtils.isEmpty(objects)) {
                    for (DynamicObject obj : objects) {
                        long failId = obj.getLong("taxfile");
                        taxFileIds.remove(failId);
                        // A row already carrying this batch key means this batch holds the file,
                        // so the file leaves the set but is not reported as failed.
                        if (!ObjectUtils.nullSafeEquals(lockBatchKey, obj.getString("lockbatchkey"))) {
                            result.add(failId);
                        }
                    }
                }
                // Every file already had a row, so nothing is inserted.
                if (CollectionUtils.isEmpty(taxFileIds)) {
                    return result;
                }

                int index = 0;
                // One flag value is written to every row inserted by this call.
                long flag = watchDogService.flag();
                DynamicObject[] taxCalLocks = new DynamicObject[taxFileIds.size()];
                for (Long taxFileId : taxFileIds) {
                    taxCalLocks[index] = serviceHelper.generateEmptyDynamicObject();
                    taxCalLocks[index].set("taxfile", taxFileId);
                    taxCalLocks[index].set("taxtask", taskId);
                    taxCalLocks[index].set("operatekey", operateKey);
                    taxCalLocks[index].set("lockbatchkey", lockBatchKey);
                    taxCalLocks[index].set("watchdog", flag);
                    index++;
                }
                serviceHelper.save(taxCalLocks);
                return result;
            } else {
                Set<Long> result = Sets.newHashSet(taxFileIds);
                taxFileIds.clear();
                return result;
            }
        }
    }

    /**
     * Deletes mutex rows matching the batch key and the operate key. A null taxFileIds removes all
     * of that batch's rows, otherwise only the rows for those files. The task id is not part of
     * the filter.
     */
    public void releaseMutexByDataFlags(Collection<Long> taxFileIds, String operateKey, String dataBatchKey) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcalmutex");
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(3);
        filters.add(new QFilter("lockbatchkey", "=", dataBatchKey));
        filters.add(new QFilter("operatekey", "=", operateKey));
        if (taxFileIds != null) {
            filters.add(new QFilter("taxfile", "in", taxFileIds));
        }
        serviceHelper.deleteByFilter(filters.toArray(new QFilter[0]));
    }
}
