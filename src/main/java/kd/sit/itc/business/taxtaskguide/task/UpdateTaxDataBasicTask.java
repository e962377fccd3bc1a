/*
 * Creates or refreshes the personal tax data records (itc_taxdatabasic) for one tax task in
 * parallel batches. queryData turns each batch of ids into units, and handleData then processes
 * them. A batch under the key "existedTaxDataBasicList" holds existing record ids to reclassify
 * and save. Any other key holds tax file ids from which new records are built. Before either path,
 * handleData claims the batch's tax files by inserting sitbs_taxcalmutex rows under a distributed
 * lock, and its finally block always deletes them. afterHandleDataBatch runs after all batches and
 * reads the state they share (allFileIds, existedNewData) to close the progress bar and set the
 * task status.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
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

/**
 * Each batch carries PreTaxDataBasicUnit items. operateKey is the trace id of the request that
 * built this task, so every batch of one run shares it, and it marks that run's mutex rows for
 * release.
 */
public class UpdateTaxDataBasicTask extends AssignMultiThreadTask<PreTaxDataBasicUnit> {

    /**
     * 日志实例
     */
    private static final Log LOGGER = LogFactory.getLog(UpdateTaxDataBasicTask.class);
    /**
     * 服务类
     */
    protected static final WatchDogService watchDogService =
            BizServiceFactory.lookupV2(WatchDogService.class, "sitWatchDogService");

    static {
        // Runs once at class load. The mutex rows written by lockTaxCalData store
        // watchDogService.flag() in this registered "watchdog" field.
        watchDogService.registerWatchObject("sitbs_taxcalmutex", "watchdog");
    }

    /**
     * 操作标识，用于判断全局锁
     */
    private final String operateKey = RequestContext.getOrCreate().getTraceId();
    /**
     * 申报页面
     */
    private final IFormView view;
    /**
     * 任务单
     */
    private final TaxTaskEntity taxTaskEntity;
    /**
     * 报税资料Map
     */
    private final Map<Long, Long> allTaxFileIdMap;
    /**
     * 全部任务的档案id
     */
    private final Set<Long> allFileIds = Sets.newConcurrentHashSet();
    /**
     * 是否存在新的数据
     */
    private final AtomicBoolean existedNewData = new AtomicBoolean(false);

    /**
     * allTaxFileIdMap maps a tax file boid to the tax file id that an existing record is updated
     * against. openProcessHandler tolerates a null view by returning ProcessHandler.DEFAULT.
     */
    public UpdateTaxDataBasicTask(IFormView view, TaxTaskEntity taxTaskEntity, Map<Long, Long> allTaxFileIdMap) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.allTaxFileIdMap = allTaxFileIdMap;
    }

    /**
     * Every element of data is cast to Long. Under the key "existedTaxDataBasicList" the elements
     * are itc_taxdatabasic ids. Under any other key they are tax file ids passed to
     * InitTaxDataBasicHelper.getPreTaxDataBasicUnitMap.
     */
    @Override
    protected List<PreTaxDataBasicUnit> queryData(String key, List<?> data) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        LOGGER.info("1---thread is [{}], task number is [{}], begin queryData, data size is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), data.size());

        if ("existedTaxDataBasicList".equals(key)) {
            List<Long> existedTaxDataBasicList = Lists.newArrayListWithExpectedSize(data.size());
            for (Object obj : data) {
                existedTaxDataBasicList.add((Long) obj);
            }
            QFilter qFilter = new QFilter("id", "in", existedTaxDataBasicList);
            HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
            // The field list covers what handleData reads and writes later: taxfile.boid and
            // taxfileboid as keys, status (set to "E" for abandoned records) and yearmonth
            // (overwritten before saving).
            DynamicObject[] dys = taxDataBasicHelper.query("id,changetype,declarestatus,srcrefnum,taxfile.boid,taxfileboid,status,modifier,modifytime,taxfile,taxperson,percre,pernontsprop,pereduexp,pertsprop,empposorgrel,taxunit,org,personstatus,taxfile.taxstatus,taxcontact,employment,bankcard,investor,overseasperson,specialinfo,yearmonth", new QFilter[]{qFilter});
            List<PreTaxDataBasicUnit> preTaxDataBasicUnits = InitTaxDataBasicHelper.taxDataBasicDyList2PreTaxDataBasicUnitList(Arrays.stream(dys).collect(Collectors.toList()));

            LOGGER.info("2---existedTaxDataBasicList---thread is [{}], task number is [{}], get preTaxDataBasicUnits size is [{}], time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), preTaxDataBasicUnits.size(), stopwatch.elapsed().toMillis());

            stopwatch.stop();
            return preTaxDataBasicUnits;
        } else {
            List<Long> taxFileFidList = Lists.newArrayListWithExpectedSize(data.size());
            for (Object obj : data) {
                taxFileFidList.add((Long) obj);
            }
            // Any non-empty batch of new file ids sets the shared flag. Nothing resets it, so one
            // such batch makes afterHandleDataBatch mark the task INIT_FINISH.
            if (!CollectionUtils.isEmpty(taxFileFidList)) {
                existedNewData.getAndSet(true);
            }

            Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap = InitTaxDataBasicHelper.getPreTaxDataBasicUnitMap(taxFileFidList);

            LOGGER.info("2---newTaxFileIdMap---thread is [{}], task number is [{}], get preTaxDataBasicUnitMap size is [{}], time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), preTaxDataBasicUnitMap.size(), stopwatch.elapsed().toMillis());
            stopwatch.stop();
            // Only the map values are returned, so the units follow the map's iteration order
            // rather than the order of the ids.
            return Lists.newArrayList(preTaxDataBasicUnitMap.values());
        }
    }

    /**
     * 1. 根据 declareStatus、changetype 对个税人员数据进行分类，并在数据库创建个税人员数据
     */
    @Override
    protected BatchResult<PreTaxDataBasicUnit> handleData(DataBatch<PreTaxDataBasicUnit> dataBatch) {

        // The data key chooses the path below, matching the branch that queryData took for the
        // same batch.
        String dataKey = dataBatch.getDataKey();
        Stopwatch stopwatch = Stopwatch.createStarted();
        Set<Long> taxFileIds = null;

        try {
            List<PreTaxDataBasicUnit> preTaxDataBasicUnitList = dataBatch.getDataList();
            taxFileIds = Sets.newHashSetWithExpectedSize(preTaxDataBasicUnitList.size());
            for (PreTaxDataBasicUnit unit : preTaxDataBasicUnitList) {
                Long fileBoid = unit.getTaxFileBoid();
                // A unit without its own boid (an existing record's unit) gets it from the tax data
                // record's taxfileboid, otherwise from the tax file's boid, so a failed lock can
                // drop it below. Every boid is locked and goes into the shared allFileIds, which
                // later gives the page's totalNum.
                if (null == fileBoid || fileBoid == 0L) {
                    DynamicObject basic = unit.getTaxDataBasic();
                    if (null != basic) {
                        fileBoid = basic.getLong("taxfileboid");
                    } else if (null != unit.getTaxFileDy()) {
                        fileBoid = unit.getTaxFileDy().getLong("boid");
                    }
                    unit.setTaxFileBoid(fileBoid);
                }
                taxFileIds.add(fileBoid);
                allFileIds.add(fileBoid);
            }

            // The lock batch key is operateKey plus "_" plus the batch index, for example "abc_3".
            // lockTaxCalData returns the files held under a different batch key, or every file if
            // the distributed lock was not obtained. It also removes already-locked ids from
            // taxFileIds in place.
            Set<Long> failFileIds = lockTaxCalData(taxFileIds, taxTaskEntity.getId(), operateKey, operateKey + "_" + dataBatch.getBatchIndex());
            if (!CollectionUtils.isEmpty(failFileIds)) {
                // Units whose boid is in the failed set are dropped, so they are neither created
                // nor saved in this batch.
                preTaxDataBasicUnitList.removeIf(ele -> failFileIds.contains(ele.getTaxFileBoid()));
            }
            // A batch left empty after dropping locked units is reported as a success with the
            // empty list.
            if (CollectionUtils.isEmpty(preTaxDataBasicUnitList)) {
                return new BatchResult(true, preTaxDataBasicUnitList);
            }

            if (!"existedTaxDataBasicList".equals(dataKey)) {
                return getPreTaxDataBasicUnitBatchResult(stopwatch, preTaxDataBasicUnitList);
            } else {
                //已存在的个税人员
                List<DynamicObject> taxDataBasicDyList = preTaxDataBasicUnitList.stream().map(PreTaxDataBasicUnit::getTaxDataBasic).collect(Collectors.toList());
                LOGGER.info("1---existedTaxDataBasicList---thread is [{}], task number is [{}], taxDataBasicDyList size is [{}], time is [{}]",
                        Thread.currentThread().getName(), taxTaskEntity.getNumber(), taxDataBasicDyList.size(), stopwatch.elapsed().toMillis());

                if (CollectionUtils.isEmpty(taxDataBasicDyList)) {
                    return new BatchResult(true, preTaxDataBasicUnitList);
                }

                // 获取人员信息
                Map<Long, DynamicObject> taxDataBasicDysMap = taxDataBasicDyList.stream()
                        .collect(Collectors.toMap(dy -> dy.getLong("taxfile.boid"), dy -> dy, (k1, k2) -> k1));
                // The map is keyed by taxfile.boid, and the merge function keeps the first record
                // when two records share a boid, so later duplicates take no part in the rest of
                // this path.
                LOGGER.info("2---existedTaxDataBasicList---thread is [{}], task number is [{}], get taxDataBasicDysMap size is [{}], time is [{}]",
                        Thread.currentThread().getName(), taxTaskEntity.getNumber(), taxDataBasicDysMap.size(), stopwatch.elapsed().toMillis());
                // Any exception from the helper filters or from doUpdateTaxDataBasic is logged and
                // turns into a failed batch. The outer finally still releases this batch's mutex
                // rows.
                try {
                    List<DynamicObject> abandonedTaxDataBasicDys = Lists.newArrayListWithExpectedSize(taxDataBasicDyList.size());
                    // The helpers are given empty output collections to fill. The code afterwards
                    // treats taxDataBasicDysMap as the records still to match against
                    // allTaxFileIdMap, and unUpdatedTaxDataBasic as records to save as they are.
                    InitTaxDataBasicHelper.filterAbandonedTaxDataBasic(taxDataBasicDysMap, abandonedTaxDataBasicDys);
                    Map<Long, DynamicObject> unUpdatedTaxDataBasic = Maps.newHashMapWithExpectedSize(taxDataBasicDysMap.size());
                    InitTaxDataBasicHelper.filterUpdatedTaxDataBasic(taxDataBasicDysMap, unUpdatedTaxDataBasic);

                    LOGGER.info("task number is {}, invoke handleData and after filter the taxDataBasicDysMap keyset is {}", taxTaskEntity.getNumber(), taxDataBasicDysMap.keySet().toString());
                    LOGGER.info("task number is {}, invoke handleData and after filter the unUpdatedTaxDataBasic keyset is {}", taxTaskEntity.getNumber(), unUpdatedTaxDataBasic.keySet().toString());

                    LOGGER.info("3---existedTaxDataBasicList---thread is [{}], task number is [{}], filterUpdatedTaxDataBasic finish, time is [{}]",
                            Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

                    // 对于已存在的数据对每个状态进行过滤
                    InitTaxDataBasicHelper.filterUpdatedChangeTypeAndDeclareStatusTaxDataBasic(unUpdatedTaxDataBasic);

                    Map<Long, DynamicObject> updateTaxDataBasicMap = Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());
                    Map<Long, Long> updatedTaxFileIdMap = Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());

                    // 更新的个税人员信息
                    taxDataBasicDysMap.values().forEach(dy -> {
                        Long taxFileBoid = dy.getLong("taxfileboid");
                        Long taxFileFid = allTaxFileIdMap.get(taxFileBoid);
                        if (null != taxFileFid) {
                            updateTaxDataBasicMap.put(taxFileBoid, dy);
                            updatedTaxFileIdMap.put(taxFileBoid, taxFileFid);
                        } else {
                            abandonedTaxDataBasicDys.add(dy);
                        }
                    });

                    LOGGER.info("task number is {}, invoke handleData and after second filter the updatedTaxFileIdMap keyset is {}", taxTaskEntity.getNumber(), updatedTaxFileIdMap.keySet().toString());
                    LOGGER.info("task number is {}, invoke handleData and after second filter the abandonedTaxDataBasicDys idList is {}", taxTaskEntity.getNumber(),
                            abandonedTaxDataBasicDys.stream().map(dy -> dy.getLong("taxfile.boid")).collect(Collectors.toList()).toString());

                    LOGGER.info("4---existedTaxDataBasicList---thread is [{}], task number is [{}], doUpdateTaxDataBasic begin, time is [{}]",
                            Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

                    // All four collections are handed over together before anything is saved, so
                    // the helper can change the updated, abandoned and unchanged records in one
                    // call.
                    InitTaxDataBasicHelper.doUpdateTaxDataBasic(taxTaskEntity, updateTaxDataBasicMap, updatedTaxFileIdMap, abandonedTaxDataBasicDys, unUpdatedTaxDataBasic);

                    LOGGER.info("5---existedTaxDataBasicList---thread is [{}], task number is [{}], doUpdateTaxDataBasic finish, time is [{}]",
                            Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());


                    // The capacity is the sum of the three groups that are merged into the single
                    // list saved below.
                    List<DynamicObject> allTaxDataBasicDys = Lists.newArrayListWithExpectedSize(updateTaxDataBasicMap.size() + abandonedTaxDataBasicDys.size() + unUpdatedTaxDataBasic.size());

                    // 废弃
                    for (DynamicObject abandonedTaxDataBasicDy : abandonedTaxDataBasicDys) {
                        // Abandoned records are saved with status "E" rather than deleted.
                        abandonedTaxDataBasicDy.set("status", "E");
                        allTaxDataBasicDys.add(abandonedTaxDataBasicDy);
                    }
                    // 已处理
                    for (Map.Entry<Long, DynamicObject> entry : updateTaxDataBasicMap.entrySet()) {
                        allTaxDataBasicDys.add(entry.getValue());
                    }
                    //未更新
                    for (Map.Entry<Long, DynamicObject> entry : unUpdatedTaxDataBasic.entrySet()) {
                        allTaxDataBasicDys.add(entry.getValue());
                    }
                    // Every record saved in this batch is stamped with the task's yearMonth,
                    // including abandoned and unchanged ones.
                    for(DynamicObject taxDataBasicDy : allTaxDataBasicDys){
                        taxDataBasicDy.set("yearmonth", taxTaskEntity.yearMonth());
                    }

                    LOGGER.info("6---existedTaxDataBasicList---thread is [{}], task number is [{}], TX begin, time is [{}]",
                            Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

                    //更新个税人员数据
                    TXHandle txHandle = TX.requiresNew();
                    // The save runs in a transaction of its own, with
                    // SitDataServiceHelper.unLimitPermissionOption. An unsuccessful
                    // OperationResult is rethrown as KDBizException so that the catch marks
                    // rollback, and close in finally ends the transaction on both outcomes.
                    try {
                        OperationServiceImpl opImpl = new OperationServiceImpl();
                        OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                        OperationResult res = opImpl.localInvokeOperation("save", allTaxDataBasicDys.toArray(new DynamicObject[0]), operateOption);
                        if (!res.isSuccess()) {
                            throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                        }
                        LOGGER.info("task number is {}, save allTaxDataBasicDys to DB the allTaxDataBasicDys size is {}", taxTaskEntity.getNumber(), allTaxDataBasicDys.size());
                    } catch (Exception e) {
                        txHandle.markRollback();
                        LOGGER.error("save allTaxDataBasicDys to DB occur exception:", e);
                        // Returning here skips the success logging, but the outer finally still
                        // deletes the batch's mutex rows.
                        return new BatchResult(false, preTaxDataBasicUnitList);
                    } finally {
                        txHandle.close();
                    }
                    LOGGER.info("7---existedTaxDataBasicList---thread is [{}], task number is [{}], TX end, time is [{}]",
                            Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
                    stopwatch.stop();
                    return new BatchResult(true, preTaxDataBasicUnitList);
                } catch (Exception e) {
                    LOGGER.error("task number is {}, invoke handleData occur exception {}", taxTaskEntity.getNumber(), e);
                    return new BatchResult(false, preTaxDataBasicUnitList);
                }
            }
        } finally {
            // The file ids are null, so every mutex row carrying this run's operateKey and this
            // batch's key is deleted. That happens on success, on failure and on the early
            // empty-batch returns.
            releaseMutexByDataFlags(null, operateKey, operateKey + "_" + dataBatch.getBatchIndex());
        }

    }

    /**
     * 新的个税人员
     */
    private BatchResult<PreTaxDataBasicUnit> getPreTaxDataBasicUnitBatchResult(Stopwatch stopwatch, List<PreTaxDataBasicUnit> preTaxDataBasicUnitList) {
        // Builds the new records with createNewTaxDataBasic for the task, passing null as the
        // third argument. They are saved in a new transaction exactly as the existing-record path
        // does, and the unit list is returned unchanged in both the success and the failure
        // result.
        LOGGER.info("1---newTaxFileIdMap---thread is [{}], task number is [{}], preTaxDataBasicUnitList size is [{}], time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), preTaxDataBasicUnitList.size(), stopwatch.elapsed().toMillis());
        // 创建个税人员信息
        List<DynamicObject> newTaxDataBasic = InitTaxDataBasicHelper.createNewTaxDataBasic(taxTaskEntity, preTaxDataBasicUnitList, null);
        LOGGER.info("2---newTaxFileIdMap---thread is [{}], task number is [{}], createNewTaxDataBasic finish size is [{}], time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), newTaxDataBasic.size(), stopwatch.elapsed().toMillis());
        LOGGER.info("3---newTaxFileIdMap---thread is [{}], task number is [{}], TX begin, time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
        //更新个税人员数据
        TXHandle txHandle = TX.requiresNew();
        try {
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
            OperationResult res = opImpl.localInvokeOperation("save", newTaxDataBasic.toArray(new DynamicObject[0]), operateOption);
            if (!res.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
            }
            LOGGER.info("task number is {}, invoke handleData and newTaxDataBasic size is {}", taxTaskEntity.getNumber(), newTaxDataBasic.size());
        } catch (Exception e) {
            txHandle.markRollback();
            LOGGER.error("save newTaxDataBasic to DB occur exception:", e);
            return new BatchResult(false, preTaxDataBasicUnitList);
        } finally {
            txHandle.close();
        }
        LOGGER.info("4---newTaxFileIdMap---thread is [{}], task number is [{}], TX end, time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
        stopwatch.stop();
        return new BatchResult(true, preTaxDataBasicUnitList);
    }

    /**
     * Without a view, no progress bar is shown. Otherwise this assigns the inherited
     * processHandler, which afterHandleDataBatch later closes, and opens it with the cond map
     * holding fieldVal, labelVal (the title), the "parentProcess" callback and an optional close
     * callback.
     */
    @Override
    protected ProcessHandler openProcessHandler() {
        if (Objects.isNull(view)) {
            return ProcessHandler.DEFAULT;
        }
        processHandler = new BaseProcessHandler();
        // 1 打开页面参数
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在更新个税人员", "UpdateTaxDataBasicTask_0", "sit-itc-business"));
        // The close callback depends on the page that started the task: the itc_taxdatabasic list,
        // the itc_taxpreparedata list or the itc_taxtask bill each get their own plugin. Any other
        // page gets no closeCallBack entry.
        if (view instanceof IListView) {
            if ("itc_taxdatabasic".equals(((IListView) view).getBillFormId())) {
                cond.put("closeCallBack", new CloseCallBack("kd.sit.itc.formplugin.web.tax.TaxFileDeclarePlugin", "afterprocessclose"));
            } else if ("itc_taxpreparedata".equals(((IListView) view).getBillFormId())) {
                cond.put("closeCallBack", new CloseCallBack("kd.sit.itc.formplugin.web.taskguide.TaxPrepareDataList", "afterprocessclose"));
            }
        }
        if (view instanceof IBillView) {
            if ("itc_taxtask".equals(((IBillView) view).getEntityId())) {
                cond.put("closeCallBack", new CloseCallBack("kd.sit.itc.formplugin.web.taxtask.TaxTaskEdit", "afterprocessclose"));
            }
        }
        // When the page cache entry "exportPersonReport" holds that same value, the title is
        // replaced to say that the person report will be exported after the update.
        IPageCache pageCache = view.getPageCache();
        String exportPersonReport = pageCache.get("exportPersonReport");
        // 导出人员报送表
        if ("exportPersonReport".equals(exportPersonReport)) {
            labelVal.put("title", ResManager.loadKDString("正在更新个税人员，稍后将导出人员报送表", "UpdateTaxDataBasicTask_2", "sit-itc-business"));
        }
        LOGGER.info("thread is [{}], allTaxFileIdMap.size is [{}], processHandler.open", Thread.currentThread().getName(), allTaxFileIdMap.size());
        processHandler.open(view, ResManager.loadKDString("更新个税人员进度条", "UpdateTaxDataBasicTask_1", "sit-itc-business"), cond);
        return processHandler;
    }

    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "refresh");
        return result;
    }


    @Override
    protected BaseResult<PreTaxDataBasicUnit> afterHandleDataBatch(int status) {
        if (finalResult.isSuccess()) {
            processHandler.close(closeParams(status));
            // Without a view there is no page cache, so no totalNum is given and no mark is read.
            if (view != null) {
                view.getPageCache().put("totalNum", String.valueOf(allFileIds.size()));
            }
            HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");
            DynamicObject taskDy = taxTaskHelper.queryOne("id,taskstatus", taxTaskEntity.getId());
            String mark = view == null ? null : view.getPageCache().get("updateTaxDataBasicData");
            // New data takes precedence: the task is saved as INIT_FINISH, and the
            // "updateTaxDataBasicData" mark stays in the cache. Only without new data does a
            // present mark cause the task's own status to be written back and the mark to be
            // removed.
            if (this.existedNewData.get()) {
                taskDy.set("taskstatus", TaxTaskStatusEnum.INIT_FINISH.getCode());
                taxTaskHelper.saveOne(taskDy);
            } else if (!Strings.isNullOrEmpty(mark)) {
                taskDy.set("taskstatus", taxTaskEntity.getTaskStatus());
                taxTaskHelper.updateOne(taskDy);
                view.getPageCache().remove("updateTaxDataBasicData");
                LOGGER.info("finish updateTaxDataBasicData when modifying taxtask and taxtask id is [{}]", taskDy.getLong("id"));
            }
        }
        return BaseResult.success(null);
    }

    /**
     * 释放任务和批次个税申报表档案锁
     */
    public void releaseMutexByDataFlags(Collection<Long> taxFileIds, String operateKey, String dataBatchKey) {
        // Rows must match both the batch key and the operate key. A non-null taxFileIds narrows
        // the delete to those files, while null removes every row of the batch.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcalmutex");
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(3);
        filters.add(new QFilter("lockbatchkey", "=", dataBatchKey));
        filters.add(new QFilter("operatekey", "=", operateKey));
        if (taxFileIds != null) {
            filters.add(new QFilter("taxfile", "in", taxFileIds));
        }
        serviceHelper.deleteByFilter(filters.toArray(new QFilter[0]));
    }

    /**
     * 锁定个税申报相关数据的全局区间锁
     *
     * @return 锁定失败的数据档案id集合
     */
    protected Set<Long> lockTaxCalData(Set<Long> taxFileIds, Long taskId, String operateKey, String lockBatchKey) {
        // The distributed lock "sitcs_tax_cal" makes the check for existing mutex rows and the
        // insert of new ones one step across all callers. tryLock is given a timeout of 100, and
        // try-with-resources releases the lock on every path.
        try (DLock lock = DLock.create("sitcs_tax_cal")) {
            if (lock.tryLock(100)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcalmutex");
                // Existing rows are looked up per task only, so rows left by any run of this task
                // count as locks.
                QFilter[] filter = {
                        new QFilter("taxfile", "in", taxFileIds),
                        new QFilter("taxtask", "=", taskId)
                };
                Set<Long> result = Sets.newHashSetWithExpectedSize(taxFileIds.size());
                DynamicObject[] objects = serviceHelper.query("id,taxfile,lockbatchkey", filter);
                if (!ArrayUtils.isEmpty(objects)) {
                    // Each file that already has a row is removed from the input and not locked
                    // again. It counts as failed only when its row has a different batch key. For
                    // example, with the key "t_2", a row for file 7 keyed "t_2" is skipped
                    // silently, while a row for file 8 keyed "t_1" makes 8 a failure.
                    for (DynamicObject obj : objects) {
                        long failId = obj.getLong("taxfile");
                        taxFileIds.remove(failId);
                        if (!ObjectUtils.nullSafeEquals(lockBatchKey, obj.getString("lockbatchkey"))) {
                            result.add(failId);
                        }
                    }
                }
                // Every file already had a row, so there is nothing to insert, and only the files
                // held by other batch keys are reported.
                if (CollectionUtils.isEmpty(taxFileIds)) {
                    return result;
                }

                int index = 0;
                // One watchdog flag is taken per call and written to every new row.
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
                // The new rows are saved while the distributed lock is still held, so no other
                // caller can insert the same files in between.
                serviceHelper.save(taxCalLocks);
                return result;
            } else {
                // Without the distributed lock, every file is reported as failed and the input set
                // is cleared, so the caller drops the units whose boids match.
                Set<Long> result = Sets.newHashSet(taxFileIds);
                taxFileIds.clear();
                return result;
            }
        }
    }
}
