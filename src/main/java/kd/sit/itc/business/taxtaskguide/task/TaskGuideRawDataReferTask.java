/*
 * Loads one task period's tax calculation data and raw data for a batch of tax files, checks each
 * file's data, copies the raw data into the calculation data, and saves the changes one batch at a
 * time. beforePrepareDataBatch runs first: it creates the task operation record and, for users who
 * are not super users, the set of permitted tax units. queryData then uses both to build one
 * TaxCalUnit per tax file. handleData sorts the units into success and failure and writes all
 * changes in a single transaction. afterHandleDataBatch stores the outcome in the page cache for
 * the view that opened the progress dialog.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.listener.TaxTaskGuideOpListenerFactory;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.RefResultEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * <p>
 * <b>导入数据任务</b>
 * </p>
 */
public class TaskGuideRawDataReferTask extends AssignMultiThreadTask<TaxCalUnit> {

    private final static Log LOGGER = LogFactory.getLog(TaskGuideRawDataReferTask.class);
    protected final static String TAX_FILE_ID = "taxfile.id";
    /**
     * Serves two roles: the prefix of tax-file query properties and the extra-parameter key under
     * which each TaxCalUnit keeps its tax file object.
     */
    protected final static String TAX_FILE = "taxfile";

    /**
     * Used to open the progress dialog and to locate the page cache that receives the final
     * outcome.
     */
    protected final IFormView view;

    protected final TaxTaskEntity taxTaskEntity;

    protected final TaxTaskGuideStepCaseInfo stepCaseInfo;

    protected final TaxTaskGuideOpEnum opEnum;

    /**
     * Assigned in beforePrepareDataBatch and later passed to opEnum.handle and to the listener
     * factory, so that method must run before any batch is handled.
     */
    protected DynamicObject taxTaskOpRecord;

    /**
     * Stays null for super users, and queryData then applies no tax unit restriction. Otherwise it
     * holds the units the current user may access.
     */
    protected Set<Long> taxUnitIds;

    /**
     * Only stores the context. No query or record creation happens until the task is run.
     */
    public TaskGuideRawDataReferTask(IFormView view,
                                     TaxTaskEntity taxTaskEntity,
                                     TaxTaskGuideStepCaseInfo stepCaseInfo,
                                     TaxTaskGuideOpEnum opEnum) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = opEnum;
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // The record result is returned as this method's result, and its data becomes the shared
        // taxTaskOpRecord.
        BaseResult<DynamicObject> taxTaskRecord = TaxTaskGuideServiceHelper.createTaxTaskRecord(taxTaskEntity, stepCaseInfo, opEnum, null);
        if (!SITPermissionServiceHelper.isSuperUser()) {
            // Users who are not super users are limited to the tax units granted through this
            // permission item on itc_taxdata.
            this.taxUnitIds = SITPermissionServiceHelper.getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(), "17/+CT1QBPNP", "itc_taxdata",
                "47150e89000000ac");
        }
        taxTaskOpRecord = taxTaskRecord.getData();
        // Tax items are loaded onto the task entity once, before any batch runs, so that the later
        // copy steps can read them.
        TaxTaskServiceHelper.loadTaxItemMap(taxTaskEntity);
        return taxTaskRecord;
    }

    /**
     * Builds the units in four queries: calculation basics, their details, raw basics and raw
     * details. Every later row is joined onto the unit by taxfile.boid. Each unit also collects
     * flags in its extra parameters: hasEnd or hasDeclare from the details, hasUnLock and
     * minStatus from the raw details. handleData reads these flags.
     */
    @Override
    protected List<TaxCalUnit> queryData(String key, List<?> list) {
        // The flag is set only for the length of these queries. The finally block removes it even
        // if a query throws.
        GlobalParam.set("_forRefData", Boolean.TRUE);
        try {
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", taxTaskEntity.yearMonth());
            QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
            // Status "E" marks rows as deleted; this class sets it itself on categories. All four
            // queries skip such rows.
            QFilter statusFilter = new QFilter("status", "!=", "E");
            QFilter taxFileFilter = new QFilter(TAX_FILE_ID, "in", list);
            // 兼容boId
            taxFileFilter = taxFileFilter.or(new QFilter("taxfile.boid", "in", list));
            // The unit restriction is applied to the calculation basic query only. When taxUnitIds
            // is null, the "!= 0" filter accepts any row that has a unit.
            QFilter taxUnitFilter;
            if (taxUnitIds != null) {
                taxUnitFilter = new QFilter("taxunit.id", "in", taxUnitIds);
            } else {
                taxUnitFilter = new QFilter("taxunit.id", "!=", 0L);
            }

            StringBuilder queryProps = new StringBuilder();
            queryProps.append(TAX_FILE).append(".boid,id")
                .append(",taxfile.taxunit.id,employment,taxperson,taxfile,percre,pernontsprop,empposorgrel,company")
                .append(",srcrefnum")
                .append(",declarestatus,preparestatus,status,")
                .append("yearmonth")
                .append(",taxtask.id,taxtask")
                .append(",calstatus,employment");
            // 查询算薪起始数据
            HRBaseServiceHelper taxdatabasicsHelper = new HRBaseServiceHelper("itc_taxdatabasic");
            DynamicObject[] taxDataBasics =
                taxdatabasicsHelper.query(queryProps.toString(), new QFilter[]{
                    yearMonthFilter, taxFileFilter, taxTaskFilter, statusFilter, taxUnitFilter},
                    "");
            // Keyed by taxfile.boid. If two basic rows share a boid, the later row replaces the
            // earlier unit. A file without a calculation basic gets its unit from its raw basics.
            Map<Long, TaxCalUnit> taxCalUnitOfFile = Maps.newHashMapWithExpectedSize(list.size());
            List<Long> basicIds = Lists.newArrayListWithCapacity(list.size());
            for (DynamicObject taxDataBasic : taxDataBasics) {
                long taxFileId = taxDataBasic.getLong("taxfile.boid");
                TaxCalUnit calUnit = new TaxCalUnit();
                // Each unit carries the task's local-calculation setting so that downstream
                // handling can read it without the task entity.
                calUnit.setExtraParam("isLocalCal", taxTaskEntity.isLocalCal());
                taxCalUnitOfFile.put(taxFileId, calUnit);
                calUnit.setTaxDataBasic(taxDataBasic);
                DynamicObject taxFile = taxDataBasic.getDynamicObject("taxfile");
                calUnit.setExtraParam(TAX_FILE, taxFile);
                basicIds.add(taxDataBasic.getLong("id"));
            }
            // 查询算薪起始数据明细
            if (!CollectionUtils.isEmpty(basicIds)) {
                queryProps.setLength(0);
                queryProps.append("entryentity")
                    .append(",entryyearmonth,taxitem,itemvalue,calvalue,diffvalue")
                    .append(",taxfile.boid,taxcategory,taxcategory.id,endoprecord.optype,reportoprecord.optype,")
                    .append("yearmonth")
                    .append(",taxfile,taxdatabasic.id,status,refoprecord,exportoprecord,lockoprecord,importoprecord,feedbackoprecord,confirmoprecord,bizstatus");
                HRBaseServiceHelper taxdataHelper = new HRBaseServiceHelper("itc_taxdata");
                DynamicObject[] taxData =
                    taxdataHelper.query(queryProps.toString(), new QFilter[]{
                            yearMonthFilter,
                            new QFilter("taxdatabasic.id", "in", basicIds), statusFilter},
                        "");
                // Each detail row joins its file's unit and adds its category id. On a single row,
                // an end record takes precedence over a report record. Other rows of the same unit
                // can still set hasDeclare.
                for (DynamicObject taxDatum : taxData) {
                    long taxFileId = taxDatum.getLong("taxfile.boid");
                    long catId = taxDatum.getLong("taxcategory.id");
                    TaxCalUnit calUnit = taxCalUnitOfFile.get(taxFileId);
                    calUnit.addTaxData(taxDatum);
                    calUnit.addCatIds(catId);
                    if (TaxTaskGuideOpEnum.isYes(taxDatum.getString("endoprecord.optype"))) {
                        calUnit.setExtraParam("hasEnd", "1");
                    } else if (TaxTaskGuideOpEnum.isYes(taxDatum.getString("reportoprecord.optype"))) {
                        calUnit.setExtraParam("hasDeclare", "1");
                    }
                }
            }
            // 查询薪酬档案相关数据
            queryProps.setLength(0);
            queryProps.append("id,")
                .append(TAX_FILE).append(".boid,")
                .append("rawdatakey").append(",")
                .append(TAX_FILE).append(".id").append(",")
                .append("yearmonth").append(",")
                .append("taxtask.id,status,rawcaltask.id");
            HRBaseServiceHelper taxrawdatabasicHelper = new HRBaseServiceHelper("itc_taxrawdatabasic");
            // Ordered by createtime descending, so each unit receives its newest raw basic first.
            DynamicObject[] taxRawDataBasic =
                taxrawdatabasicHelper.query(queryProps.toString(), new QFilter[]{yearMonthFilter, taxFileFilter, taxTaskFilter, statusFilter}, "createtime desc");
            List<Long> rawBasicIds = Lists.newArrayListWithCapacity(taxRawDataBasic.length);
            // Raw basics attach to the unit created from the calculation basic with the same boid;
            // a file without one gets a unit of its own here, and handleData creates its basic.
            // Their ids then limit the raw detail query.
            for (DynamicObject rawDataBasic : taxRawDataBasic) {
                long taxFileId = rawDataBasic.getLong("taxfile.boid");
                TaxCalUnit calUnit = taxCalUnitOfFile.get(taxFileId);
                if (calUnit == null) {
                    calUnit = new TaxCalUnit();
                    calUnit.setExtraParam("isLocalCal", taxTaskEntity.isLocalCal());
                    calUnit.setExtraParam(TAX_FILE, rawDataBasic.getDynamicObject("taxfile"));
                    taxCalUnitOfFile.put(taxFileId, calUnit);
                }
                calUnit.addTaxRawDataBasic(rawDataBasic);
                rawBasicIds.add(rawDataBasic.getLong("id"));
            }
            if (!CollectionUtils.isEmpty(rawBasicIds)) {
                QFilter basicFilter = new QFilter("taxdatabasic.id", "in", rawBasicIds);
                queryProps.setLength(0);
                queryProps.append("id").append(",entryentity,entryyearmonth,originalValue,taxitem,datadirect,itemvalue,calvalue,diffvalue")
                    .append(",taxcategory.id,bizstatus,taxfile,taxfile.boid,employment")
                    .append(",refoprecord").append(",exportoprecord").append(",lockoprecord").append(",importoprecord").append(",feedbackoprecord").append(",reportoprecord")
                    .append(",confirmoprecord,endoprecord,status,taxdatabasic.rawdatakey,yearmonth,taxdatabasic.id,")
                    .append("refoprecord.optype,exportoprecord.optype,lockoprecord.optype,importoprecord.optype,")
                    .append("feedbackoprecord.optype,reportoprecord.optype,confirmoprecord.optype,endoprecord.optype,")
                    .append("taxperson,percre,pernontsprop,empposorgrel,taxtask,taxdata,modifytime");
                HRBaseServiceHelper taxrawdataHelper = new HRBaseServiceHelper("itc_taxrawdata");
                DynamicObject[] taxRawData =
                    taxrawdataHelper.query(queryProps.toString(), new QFilter[]{yearMonthFilter, basicFilter, statusFilter}, "");
                // An unlocked raw row sets hasUnLock. Locked rows keep the string-wise smallest
                // bizstatus in minStatus. For example, locked rows with bizstatus "3" and then "1"
                // leave minStatus at "1", because the first row fills the empty value and
                // "1".compareTo("3") < 0.
                for (DynamicObject taxRawDatum : taxRawData) {
                    long taxFileId = taxRawDatum.getLong("taxfile.boid");
                    long rawCatId = taxRawDatum.getLong("taxcategory.id");
                    TaxCalUnit calUnit = taxCalUnitOfFile.get(taxFileId);
                    calUnit.addTaxRawData(taxRawDatum);
                    calUnit.addCatIds(rawCatId);
                    if (!TaxTaskGuideOpEnum.isYes(taxRawDatum.getString("lockoprecord.optype"))) {
                        calUnit.setExtraParam("hasUnLock", "1");
                    } else {
                        String bizStatus = taxRawDatum.getString("bizstatus");
                        String minStatus = (String)calUnit.getExtraParam("minStatus");
                        if (StringUtils.isEmpty(minStatus) || bizStatus.compareTo(minStatus) < 0) {
                            calUnit.setExtraParam("minStatus", bizStatus);
                        }
                    }
                }
            }
            // Units are returned in map iteration order, not in the order of the incoming id list.
            List<TaxCalUnit> calList = new ArrayList<>(taxCalUnitOfFile.values());
            LOGGER.info("queryData size:{}", calList.size());
            return calList;
        } finally {
            GlobalParam.remove();
        }
    }

    /**
     * Works in two phases. First it checks each unit and records success, or failure with a
     * reason. Then it copies raw data into calculation data for the successful units and saves
     * everything in one transaction. Failures carry the tax file number, person number and person
     * name as message parameters.
     */
    @Override
    protected BatchResult<TaxCalUnit> handleData(DataBatch<TaxCalUnit> dataBatch) {
        List<TaxCalUnit> dataList = dataBatch.getDataList();
        if (CollectionUtils.isEmpty(dataList)) {
            // An empty batch counts as a success with nothing to do.
            return new BatchResult<>(true, dataList);
        }
        BatchResult<TaxCalUnit> result = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size()));
        for (TaxCalUnit taxCalUnit : dataList) {
            TaxDataWrapper taxData = taxCalUnit.getTaxData();
            Map<String, TaxDataWrapper> srcDataMap = taxCalUnit.getTaxRawDataMap();
            boolean dataEmpty = (taxData == null || CollectionUtils.isEmpty(taxData.getCategoryData()));
            // A unit with neither calculation categories nor raw data is skipped and lands in
            // neither the success list nor the failure list.
            if (dataEmpty && CollectionUtils.isEmpty(srcDataMap)) {
                continue;
            }
            DynamicObject taxFile = (DynamicObject)taxCalUnit.getExtraParam(TAX_FILE);
            String taxFileNumber = taxFile.getString("number");
            String personNumber = taxFile.getString("person.number");
            String personName = taxFile.getString("person.name");
            // 算薪结束/申报中 状态的不允许引用数据
            if (taxData != null) {
                if (YesOrNoEnum.isYes((String)taxCalUnit.getExtraParam("hasEnd"))) {
                    result.addFailItem(taxCalUnit, RefResultEnum.TAX_DATA_STATUS_ERROR,
                        taxFileNumber, personNumber, personName, TaxDataBizStatusEnum.END.getI18nParamString());
                    continue;
                } else if (YesOrNoEnum.isYes((String)taxCalUnit.getExtraParam("hasDeclare"))) {
                    result.addFailItem(taxCalUnit, RefResultEnum.TAX_DATA_STATUS_ERROR,
                        taxFileNumber, personNumber, personName, TaxDataBizStatusEnum.DECLARE.getI18nParamString());
                    continue;
                }
            }
            if (taxData != null) {
                // 检查申报情况
                boolean needDeclare = taxTaskEntity.isNeedDeclare();
                // When the task requires declaration, the person's basic must already have
                // declarestatus set to yes.
                if (needDeclare && !YesOrNoEnum.isYes(taxData.getBasicData().getString("declarestatus"))) {
                    result.addFailItem(taxCalUnit, RefResultEnum.PERSON_NOT_DECLARE, taxFileNumber, personNumber, personName);
                    continue;
                }
            }
            // A unit with raw rows passes only if one of them is unlocked; one with no raw rows left
            // passes, so its categories are deleted below. Otherwise more than one raw data group
            // gives a raw-data status error, and a single group gives a status error naming the
            // status in minStatus.
            if (!CollectionUtils.isEmpty(srcDataMap) && taxCalUnit.getExtraParam("minStatus") != null
                && !YesOrNoEnum.isYes((String)taxCalUnit.getExtraParam("hasUnLock"))) {
                if (srcDataMap.size() > 1) {
                    result.addFailItem(taxCalUnit, RefResultEnum.TAX_RAW_DATA_STATUS_ERROR, taxFileNumber, personNumber, personName);
                    continue;
                }
                String minStatus = (String)taxCalUnit.getExtraParam("minStatus");
                TaxDataBizStatusEnum statusEnum = TaxDataBizStatusEnum.fromCode(minStatus);
                result.addFailItem(taxCalUnit, RefResultEnum.TAX_DATA_STATUS_ERROR, taxFileNumber, personNumber, personName, statusEnum.getI18nParamString());
                continue;
            }
            result.addSuccessResult(taxCalUnit);
        }
        List<TaxCalUnit> successResult = result.getSuccessResult();
        // If nothing passed the checks, no rows are written and the listener is not called.
        if (CollectionUtils.isEmpty(successResult)) {
            return result;
        }
        List<DynamicObject> oldList = new ArrayList<>(dataList.size());
        List<DynamicObject> newList = new ArrayList<>(dataList.size());
        List<DynamicObject> newBasicList = new ArrayList<>(dataList.size());
        List<DynamicObject> oldBasicList = new ArrayList<>(dataList.size());
        HRBaseServiceHelper dataBasicServiceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        // Tracks the saved itc_taxdata rows so that the listener can log them. After a rollback,
        // they are moved to the failure side.
        BatchResult<DynamicObject> taxDataResult = new BatchResult<>(new ArrayList<>(dataList.size()), new ArrayList<>(dataList.size() >> 1));
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxdata");
        List<DynamicObject> srcDataListAll = new ArrayList<>(dataList.size() * 4);
        List<DynamicObject> srcDataBasicListAll = new ArrayList<>(dataList.size() * 4);

        ORM ormBasic = ORM.create();
        // One id is generated per unit in the batch, which covers every basic that could be
        // created. The index advances only when a new basic actually uses an id.
        long[] ids = ormBasic.genLongIds("itc_taxdatabasic", dataList.size());
        int index = 0;
        // Maps each calculation category's id to the raw category rows that fed it. The listener
        // receives this map after the save.
        Map<Long, List<DynamicObject>> rawDataListMap = new HashMap<>(dataList.size());
        for (TaxCalUnit taxCalUnit : successResult) {
            TaxDataWrapper taxDataWrapper = taxCalUnit.getTaxData();
            Map<String, TaxDataWrapper> srcDataMap = taxCalUnit.getTaxRawDataMap();
            Collection<TaxDataWrapper> srcValues = srcDataMap.values();
            Map<Long, DynamicObject> categoryData;
            // A file with no calculation basic for this period gets a new basic, copied from the
            // first raw basic in map order. It is saved with the new basics.
            if (taxDataWrapper == null) {
                // 如果是空，则表明当前人员 本期间 没有算薪起始数据，需要把薪酬档案数据复制过来
                DynamicObject basicData = dataBasicServiceHelper.generateEmptyDynamicObject();
                basicData.set("id", ids[index++]);
                TaxDataServiceHelper.updateTaxDataBasicFromRawDataBasic(basicData, srcValues.iterator().next(), taxTaskEntity);
                taxDataWrapper = new TaxDataWrapper(basicData);
                categoryData = taxDataWrapper.getCategoryData();
                taxCalUnit.setTaxData(taxDataWrapper);
                newBasicList.add(basicData);
            } else {
                // An existing basic is re-saved with the old basics, because its srcrefnum,
                // calstatus and category statuses may change below.
                oldBasicList.add(taxDataWrapper.getBasicData());
                categoryData = taxDataWrapper.getCategoryData();
                if (CollectionUtils.isEmpty(srcDataMap)) {
                    // 如果没有薪酬档案数据，则需要在算薪起始数据类别中，把类别置删除，这里都不用复制明细数据
                    if (!CollectionUtils.isEmpty(categoryData)) {
                        // With no raw data left, every existing category is marked deleted and no
                        // detail copy happens for this unit.
                        categoryData.forEach((k, v) -> v.set("status", "E"));
                        oldList.addAll(categoryData.values());
                    }
                    continue;
                }
            }
            // Receives the old, new and source lists. Whatever it places in them is saved in the
            // transaction below.
            TaxDataServiceHelper.updateTaxDataFromRawData(taxTaskEntity, taxDataWrapper, srcValues, oldList, newList, srcDataListAll, dataServiceHelper);
            for (TaxDataWrapper srcValue : srcValues) {
                srcDataBasicListAll.add(srcValue.getBasicData());
            }
            boolean calStatus = false;
            boolean multiStatus = false;
            // For each calculation category, collects the matching non-deleted raw categories. A
            // category with no source is marked deleted. Otherwise the operation is applied to it
            // and its business status is rolled back to match its sources.
            for (Map.Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
                List<DynamicObject> srcEffect = new ArrayList<>(srcValues.size());
                rawDataListMap.put(entry.getValue().getLong("id"), srcEffect);
                for (TaxDataWrapper srcData : srcValues) {
                    DynamicObject category = srcData.getCategory(entry.getKey());
                    if (category != null && !"E".equals(category.get("status"))) {
                        srcEffect.add(category);
                    }
                }
                if (CollectionUtils.isEmpty(srcEffect)) {
                    // 如果没有对应的数据了，则需要置删除
                    entry.getValue().set("status", "E");
                } else {
                    opEnum.handle(entry.getValue(), srcEffect, taxTaskOpRecord, taxTaskEntity);
                    TaxDataBizStatusEnum.rollbackStatusFromRawData(entry.getValue(), srcEffect);
                    calStatus = true;
                    // multiStatus is reassigned for each category that has sources, so it reflects
                    // the source count of the last such category visited.
                    multiStatus = srcEffect.size() > 1;
                }
            }
            // srcrefnum becomes "0" when no category kept a source, and calstatus is also reset to
            // "0". Otherwise it becomes "2" or "1" depending on multiStatus.
            if (!calStatus) {
                taxDataWrapper.setBasicProp("srcrefnum", "0");
                taxDataWrapper.setBasicProp("calstatus", "0");
            } else {
                taxDataWrapper.setBasicProp("srcrefnum", multiStatus ? "2" : "1");
            }
        }
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // All six saves share one required transaction, in this order: new basics, old basics, new
        // details, old details, raw details, raw basics. Any failed save throws, which rolls back
        // every earlier save in the batch.
        TXHandle required = TX.required();
        try {
            if (!CollectionUtils.isEmpty(newBasicList)) {
                // Each save uses the option from unLimitPermissionOption rather than the default
                // operate option.
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save", newBasicList.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            }
            if (!CollectionUtils.isEmpty(oldBasicList)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save", oldBasicList.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            }
            if (!CollectionUtils.isEmpty(newList)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save", newList.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
                // Only saved calculation details are recorded for the listener. Raw rows and
                // basics are not.
                taxDataResult.getSuccessResult().addAll(newList);
            }
            if (!CollectionUtils.isEmpty(oldList)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save", oldList.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
                taxDataResult.getSuccessResult().addAll(oldList);
            }
            if (!CollectionUtils.isEmpty(srcDataListAll)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save", srcDataListAll.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            }
            if (!CollectionUtils.isEmpty(srcDataBasicListAll)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save", srcDataBasicListAll.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            }
        } catch (Exception e) {
            LOGGER.warn("handle data error By Morgan " + dataBatch.getBatchIndex(), e);
            // On failure, the whole batch result is marked as an error with the exception's
            // message. The per-unit check failures already recorded stay in it.
            result.ofSuccess(false)
                .ofStatus(ResultStatusEnum.ERROR.getCode())
                .ofMessage(ResManager.loadKDString("导入算薪数据失败：{0}。", "TaxTaskGuideServiceHelper_8", "sit-itc-business",
                    e.getLocalizedMessage()));
            // Details counted as saved are moved to the failure side and cleared, so the listener
            // never logs rolled-back rows as successful.
            taxDataResult.addFailResult(taxDataResult.getSuccessResult(), e.getMessage(), ResultStatusEnum.ERROR.getCode());
            taxDataResult.getSuccessResult().clear();
            required.markRollback();
        } finally {
            // The transaction handle is always closed. After markRollback, nothing from this batch
            // is kept.
            required.close();
        }

        // 在这里统一记录相关的日志处理信息
        TaxTaskGuideOpListenerFactory.afterBatchOperation(taxDataResult, rawDataListMap, taxTaskOpRecord, taxTaskEntity, stepCaseInfo);
        return result;
    }

    /**
     * Assigns the inherited processHandler and opens it on the view. The condition map carries an
     * empty fieldVal, the "parentProcess" callback and a label title.
     */
    @Override
    protected ProcessHandler openProcessHandler() {
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在导入算薪数据", "TaskGuideSrcDataReferTask_1", "sit-itc-formplugin"));
        processHandler.open(view, ResManager.loadKDString("导入进度条", "TaskGuideSrcDataReferTask_2", "sit-itc-formplugin"), cond);
        return processHandler;
    }

    @Override
    protected BaseResult<TaxCalUnit> afterHandleDataBatch(int status) {
        // Built from the accumulated finalResult of all batches, so this method is expected to run
        // once, after the last batch.
        TaxTaskGuideCacheData from = new TaxTaskGuideCacheData(finalResult, taxTaskEntity, stepCaseInfo, opEnum);
        TaxTaskGuideOpListenerFactory.afterOperation(finalResult, taxTaskOpRecord, taxTaskEntity, stepCaseInfo);
        // 组装页面展示对应的数据
        List<ResultItem<TaxCalUnit>> failItemList = finalResult.getFailResultOriginal();
        Map<Long, String> idMsgMap = new HashMap<>(failItemList.size());
        Map<Integer, List<Long>> statusIdMap = new HashMap<>(8);
        // Failed tax file ids are grouped by status code, each with its message. If the same file
        // fails twice, the later message wins.
        for (ResultItem<TaxCalUnit> item : failItemList) {
            TaxCalUnit dataSrcGroup = item.getData();
            DynamicObject taxFile = (DynamicObject)dataSrcGroup.getExtraParam(TAX_FILE);
            long id = taxFile.getLong("id");
            idMsgMap.put(id, item.getMessage());
            int errorCode = item.getStatus();
            List<Long> ids = statusIdMap.computeIfAbsent(errorCode, key -> new ArrayList<>());
            ids.add(id);
        }
        List<TaxCalUnit> successResult = finalResult.getSuccessResult();
        // The INFO key is always created, even when nothing succeeded, so the cached map always
        // holds an entry for successes.
        List<Long> ids = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), key -> new ArrayList<>());
        // Success ids come from the basic's taxfile.id. handleData sets tax data on every
        // successful unit, including those whose basic was newly created.
        successResult.forEach(e -> ids.add(e.getTaxData().getBasicData().getLong("taxfile.id")));
        from.setIdMsgMap(idMsgMap);
        from.setStatusIdMap(statusIdMap);
        PageCache pageCache = new PageCache(view.getPageId());
        // The serialized outcome is stored under "dataOfPrevRequest" in the page cache of the view
        // that opened the dialog.
        pageCache.put("dataOfPrevRequest", SerializationUtils.toJsonString(from));
        return super.afterHandleDataBatch(status);
    }

    /**
     * The status argument is ignored. Closing the dialog always requests the "afterProcessClose"
     * callback.
     */
    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }
}
