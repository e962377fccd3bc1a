/*
 * Builds and saves tax data records of the "itc_taxdata" entity from raw source records of
 * "itc_taxrawdata" for one tax task. The update methods clear the target's entry rows and remember
 * the old rows per tax item. They then replay every source entry through mergeItemValue, which
 * either carries old values forward or runs a MergeAlgorithm. queryTaxSrcData loads the source
 * rows for given tax data ids, and the saveTaxData overloads all lead to one method. That method
 * lets the operation enum process the batch, then runs the custom work and saves the tax data and
 * source data in one transaction; a failure marks the whole batch failed, rolls back and rethrows.
 */
package kd.sit.itc.business.taxdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxdata.model.TaxDataMergeAlgorithmParamInitializer;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.listener.TaxTaskGuideOpListenerFactory;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.CustomFunction;
import kd.sit.sitbp.common.api.MergeAlgorithm;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.SitBaseUtil;

/**
 * 记录表服务类
 */
public class TaxDataServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxDataServiceHelper.class);

    /**
     * 覆盖合并 信息
     *
     * @param taxTaskEntity
     * @param taxData
     * @param srcDataList
     **/
    public static void updateTaxDataFromRawDataV2(TaxTaskEntity taxTaskEntity, DynamicObject taxData, Collection<DynamicObject> srcDataList) {
        // The param map carries an "oldValues" map from tax item id to the row as it was before
        // clearing; mergeItemValue reads it to keep earlier values when it does not recompute a
        // row.
        Map<String, Object> itemParam = new HashMap<>();
        Map<Long, DynamicObject> oldValues = new HashMap<>();
        itemParam.put("oldValues", oldValues);
        DynamicObjectCollection entryEntity = taxData.getDynamicObjectCollection("entryentity");
        // Old rows must be captured before the clear below, because afterwards the collection no
        // longer lists them.
        for (DynamicObject object : entryEntity) {
            oldValues.put(object.getLong("taxitem.id"), object);
        }
        entryEntity.clear();
        int yearMonth = taxTaskEntity.yearMonth();
        // Resets the calculation status of the whole record, since every row is about to be
        // rebuilt.
        TaxTaskGuideOpEnum.initStatus(taxData);
        Map<Long, DynamicObject> entryMap = Maps.newHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject srcData : srcDataList) {
            DynamicObjectCollection srcEntryEntity = srcData.getDynamicObjectCollection("entryentity");
            for (DynamicObject srcItem : srcEntryEntity) {
                // Keeps one target row per tax item id. When two sources both contain item 5, the
                // first creates the row stamped with the task's year-month and the second merges
                // into that same row.
                DynamicObject item = entryMap.computeIfAbsent(srcItem.getLong("taxitem.id"), ky -> {
                    DynamicObject itemTemp = entryEntity.addNew();
                    itemTemp.set("entryyearmonth", yearMonth);
                    itemTemp.set("taxitem", srcItem.get("taxitem"));
                    return itemTemp;
                });
                // All rows share the one itemParam map, so every merge sees the same oldValues
                // whichever source the row came from.
                mergeItemValue(taxTaskEntity, item, srcItem, itemParam);
            }
        }
    }

    /**
     * 将基础信息中的指定属性复制到目标数据
     *
     * @param dataBasic
     * @param toData
     * @param props
     */
    private static void copyInfoFromDataBasic(DynamicObject dataBasic, DynamicObject toData, String... props) {
        // Does nothing when any argument is null; otherwise each named property value is set on
        // toData, overwriting what it held.
        if (dataBasic != null && toData != null && props != null) {
            for (String prop : props) {
                toData.set(prop, dataBasic.get(prop));
            }
            return;
        }
    }

    /**
     * 更新报税数据中的子表
     *
     * @param taxTaskEntity
     * @param taxData
     * @param srcDataList
     */
    public static void updateTaxDataFromRawData(TaxTaskEntity taxTaskEntity, TaxDataWrapper taxData, Collection<TaxDataWrapper> srcDataList, List<DynamicObject> oldList, List<DynamicObject> newList, List<DynamicObject> srcDataListAll, HRBaseServiceHelper dataServiceHelper) {
        // Each existing category object is keyed by its id. For each one a param map holding
        // "oldValues" is built, so merges can fall back to that category's previous rows, and
        // every existing category goes into oldList for the caller.
        Map<Long, DynamicObject> categoryMap = taxData.getCategoryData();
        HashMap<Long, Map<String, Object>> paramMap = Maps.newHashMapWithExpectedSize(categoryMap.size());
        for (Map.Entry<Long, DynamicObject> entry : categoryMap.entrySet()) {
            //记录每个分类已有条目的旧值
            DynamicObject category = entry.getValue();
            oldList.add(category);
            Map<String, Object> itemParam = new HashMap<>();
            paramMap.put(entry.getKey(), itemParam);
            Map<Long, Object> oldValues = new HashMap<>();
            itemParam.put("oldValues", oldValues);
            DynamicObjectCollection entryEntity = category.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryEntity) {
                oldValues.put(object.getLong("taxitem.id"), object);
            }
        }
        //清理所有条目
        taxData.clearItems();

        // Ids for new categories are drawn in one batch; newSize counts only category keys absent
        // from the target, so existing categories never use an id.
        ORM orm = ORM.create();
        int size = newSize(taxData, srcDataList);
        long[] ids = orm.genLongIds("itc_taxdata", size);
        int index = 0;
        DynamicObject taxTask = (DynamicObject) taxData.getBasicProp("taxtask");
        int yearMonth = taxTaskEntity.yearMonth();
        for (TaxDataWrapper srcData : srcDataList) {
            //首先是要统一基础信息的
            Map<Long, DynamicObject> categoryData = srcData.getCategoryData();
            DynamicObject srcbasicData = srcData.getBasicData();
            // The source basic data takes the target's taxfile, so every source of one target
            // points at the same tax file.
            copyInfoFromDataBasic(taxData.getBasicData(), srcbasicData, "taxfile");
            //如果所有的都是废弃的状态就不进行同步计算了
            boolean isAbandon = true;
            for (Map.Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
                DynamicObject src = entry.getValue();
                // Every source category, abandoned or not, is handed back through srcDataListAll,
                // so its changed status and links can be saved too.
                srcDataListAll.add(src);
                // A category is abandoned when its status is "D" or its business status is TO_DEL;
                // it is set to "E" and adds nothing to the merge.
                boolean abandon = "D".equals(src.getString("status"))
                        || TaxDataBizStatusEnum.TO_DEL.getCode().equals(src.getString("bizstatus"));
                if (abandon) {
                    //舍弃的原始数据置为废弃状态
                    src.set("status", "E");
                    continue;
                }
                // One category that is not abandoned is enough to flag the target for
                // recalculation with calstatus "1".
                isAbandon = false;
                //只要有一个不等于废弃就不是舍弃状态
                taxData.getBasicData().set("calstatus", "1");
                /*
                 * 主体信息依然要复制
                 * 员工 任职信息 个税税收分类 非税收入项 属于税款所属期范围的职务任职人员信息
                 * */
                copyInfoFromDataBasic(taxData.getBasicData(), src
                        , "employment"
                        , "taxperson"
                        , "percre"
                        , "pernontsprop"
                        , "empposorgrel"
                        , "taxfile"
                );
                // Looks up the target category with the same key; a missing one is created below.
                DynamicObject category = taxData.getCategory(entry.getKey());
                // A category that had no entry before the clear gets an empty param map with no
                // "oldValues", so rows in it that are not recomputed receive no earlier values.
                Map<String, Object> param = paramMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>(4));
                if (category == null) {
                    /*
                     * 根据 serviceHelper 生成 然后创建新的 然后创建相应的数据
                     * */
                    // The new category takes the next pre-generated id and is filled from the
                    // target basic data, whose values the source has just taken.
                    category = newTaxData(dataServiceHelper, taxData.getBasicData(), entry.getValue().get("taxcategory"));
                    category.set("id", ids[index++]);
                    // Registering the category in the wrapper makes later sources with the same
                    // key reuse it instead of creating a second one; newList tells the caller
                    // which categories are new.
                    taxData.addCategoryData(category);
                    newList.add(category);
                }
                //更新状态
                category.set("status", "C");
                /*
                 * 引用操作类型不为"是"时需要清除计算状态
                 * */
                if (!TaxTaskGuideOpEnum.isYes(src.getString("refoprecord.optype"))) {
                    //清除计算状态
                    TaxTaskGuideOpEnum.initStatus(category);
                }
                // Points the source row at the task and at the target category id; queryTaxSrcData
                // later filters on that "taxdata" value.
                src.set("taxtask", taxTask);
                src.set("taxdata", category.get("id"));
                DynamicObjectCollection srcEntryEntity = src.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection entryEntity = category.getDynamicObjectCollection("entryentity");
                for (DynamicObject srcItem : srcEntryEntity) {
                    // Rows are looked up by tax item id and category key in the wrapper, so two
                    // sources adding item 5 to category 3 merge into one row. A new row is
                    // registered with addItem for that reason.
                    DynamicObject item = taxData.getItem(srcItem.getLong("taxitem.id"), entry.getKey());
                    if (item == null) {
                        item = entryEntity.addNew();
                        item.set("entryyearmonth", yearMonth);
                        item.set("taxitem", srcItem.get("taxitem"));
                        taxData.addItem(item, entry.getKey());
                    }
                    mergeItemValue(taxTaskEntity, item, srcItem, param);
                }
            }/* for {category} end */
            if (isAbandon) {
                //全部废弃则原始数据基础信息也置为废弃
                srcbasicData.set("status", "E");
            }
        }/* for end */
    }

    /**
     * 依据计税档案新建一条个税类别数据：任务、期间、档案、扣缴义务人及人员信息取自计税档案，状态为已引用
     */
    public static DynamicObject newTaxData(HRBaseServiceHelper dataServiceHelper, DynamicObject basicData, Object taxCategory) {
        DynamicObject category = dataServiceHelper.generateEmptyDynamicObject();
        category.set("taxdatabasic", basicData);
        category.set("yearmonth", basicData.get("yearmonth"));
        category.set("taxfile", basicData.get("taxfile"));
        category.set("taxunit", basicData.getLong("taxfile.taxunit.id"));
        category.set("taxtask", basicData.get("taxtask"));
        category.set("taxcategory", taxCategory);
        category.set("bizstatus", TaxDataBizStatusEnum.REFER.getCode());
        category.set("status", "C");
        //复制 员工 任职信息 个税税收分类 非税收入项 属于税款所属期范围的职务任职人员信息
        copyInfoFromDataBasic(basicData, category, "employment", "taxperson", "percre", "pernontsprop", "empposorgrel", "company");
        return category;
    }

    /**
     * Counts the distinct category keys across all sources, minus those the target already has.
     * For example, sources {1,2} and {2,3} against a target holding {1} give {1,2,3} minus {1} =
     * 2. Sources with null category data are skipped, and a null target map means every key
     * counts.
     */
    public static int newSize(TaxDataWrapper taxData, Collection<TaxDataWrapper> srcDataList) {
        Set<Long> keys = new HashSet<>(srcDataList.size() * 4);
        for (TaxDataWrapper srcData : srcDataList) {
            if (srcData.getCategoryData() != null) {
                keys.addAll(srcData.getCategoryData().keySet());
            }
        }
        Map<Long, DynamicObject> categoryData = taxData.getCategoryData();
        if (categoryData == null) {
            return keys.size();
        }
        keys.removeAll(categoryData.keySet());
        return keys.size();
    }

    /**
     * 计算条目的值
     *
     * @param taxTaskEntity
     * @param item
     * @param srcItem
     * @param param
     */
    @SuppressWarnings(value = {"unchecked", "rawtypes"})
    public static BaseResult<?> mergeItemValue(TaxTaskEntity taxTaskEntity, DynamicObject item, DynamicObject srcItem, Map<String, Object> param) {
        // The data direction decides both whether a merge happens and which algorithm is chosen.
        String dataDirect = srcItem.getString("datadirect");
        //非本地计算且数据方向不是提交时 不进行计算 直接沿用之前的结果
        if (!taxTaskEntity.isLocalCal() && !CalTaxTypeEnum.SUBMIT.getCode().equals(dataDirect)) {
            Map<Long, DynamicObject> oldValues = (Map<Long, DynamicObject>) param.get("oldValues");
            if (oldValues != null) {
                DynamicObject oldObject = oldValues.get(srcItem.getLong("taxitem.id"));
                if (oldObject != null) {
                    item.set("itemvalue", oldObject.get("itemvalue"));
                    item.set("calvalue", oldObject.get("calvalue"));
                }
            }
            // The copy path always reports success.
            return BaseResult.success(item);
        }
        // The algorithm is chosen from the task, the direction, the category id of the source
        // row's parent object and the tax item id. A failed lookup is returned as it is and leaves
        // the row untouched.
        BaseResult<MergeAlgorithm> algorithmRes = MergeAlgorithm.genMergeAlgorithm(taxTaskEntity, dataDirect
                , ((DynamicObject) srcItem.getParent()).getLong("taxcategory.id"), srcItem.getLong("taxitem.id"), param);
        if (!algorithmRes.isSuccess()) {
            return algorithmRes;
        }
        // genParams fills param for this row before merge runs, so merge depends on this call
        // coming first.
        algorithmRes.getData().genParams(item, srcItem, param, TaxDataMergeAlgorithmParamInitializer.INSTANCE);
        //然后开始合并
        return algorithmRes.getData().merge(item, srcItem, param);
    }


    /**
     * 根据 原始数据依据基础记录生成的 dataList 更新
     *
     * @param taxDataBasic
     * @param taxSrcDataWrapper
     * @param taxTaskEntity
     */
    public static void updateTaxDataBasicFromRawDataBasic(DynamicObject taxDataBasic, TaxDataWrapper taxSrcDataWrapper, TaxTaskEntity taxTaskEntity) {
        // Year-month and task come from the task entity, while taxfile, company and the taxunit id
        // (read through taxfile) come from the source basic data. calstatus "1" flags the record
        // for calculation before the system properties are set.
        taxDataBasic.set("yearmonth", taxTaskEntity.yearMonth());
        taxDataBasic.set("taxtask", taxTaskEntity.taxTask());
        DynamicObject taxSrcData = taxSrcDataWrapper.getBasicData();
        taxDataBasic.set("taxfile", taxSrcData.getDynamicObject("taxfile"));
        taxDataBasic.set("company", taxSrcData.getDynamicObject("company"));
        taxDataBasic.set("calstatus", "1");
        taxDataBasic.set("taxunit", taxSrcData.getLong("taxfile.taxunit.id"));
        SitBaseUtil.initSystemProp(taxDataBasic);
    }


    /**
     * 查询 所有的原始信息
     *
     * @param taxTaskEntity 任务
     * @param dataIds       报税数据id
     * @return {@link DynamicObject[]}
     */
    public static DynamicObject[] queryTaxSrcData(TaxTaskEntity taxTaskEntity, Object[] dataIds, String props) {
        // Source rows must match the task's year-month and one of the given tax data ids. Their
        // business status code must not be below TO_DEL, and neither they nor their basic data may
        // be in status "E".
        QFilter yearMonthFilter = new QFilter("yearmonth", "=", taxTaskEntity.yearMonth());
        QFilter dataFilter = new QFilter("taxdata", "in", dataIds);
        QFilter bizStatusFilter = new QFilter("bizstatus", ">=", TaxDataBizStatusEnum.TO_DEL.getCode());
        QFilter basicStatusFilter = new QFilter("taxdatabasic.status", "!=", "E");
        QFilter statusFilter = new QFilter("status", "!=", "E");
        // A null or empty props falls back to the default property list plus these entry fields.
        if (StringUtils.isEmpty(props)) {

            PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxrawdata").subProp("entryentity"
                    , new String[]{"seq"
                    , "entryyearmonth"
                    , "taxitem"
                    , "taxcategory"
                    , "itemvalue"
                    , "datadirect"
                    , "calvalue"
                    , "diffvalue"});

            props = SitDataServiceHelper.toQueryProperties(info, SitDataServiceHelper.DEFAULT_FILTER);
        }


        HRBaseServiceHelper srcDataServiceHelper = new HRBaseServiceHelper("itc_taxrawdata");

        return srcDataServiceHelper.query(props, new QFilter[]{yearMonthFilter, dataFilter, bizStatusFilter
                , basicStatusFilter, statusFilter});
    }

    public static BatchResult<DynamicObject> saveTaxData(BatchResult<DynamicObject> taxDataResult, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, boolean newTx, CustomFunction... customs) {
        // Creates the task operation record for opEnum first, so the delegated save reads the
        // operation type back from that record.
        BaseResult<DynamicObject> taxTaskRecord = TaxTaskGuideServiceHelper.createTaxTaskRecord(taxTaskEntity, stepCaseInfo, opEnum, null);
        return saveTaxData(taxDataResult, taxTaskEntity, stepCaseInfo, taxTaskRecord.getData(), newTx, customs);
    }

    /**
     * 保存 报税数据
     *
     * @param taxDataResult
     * @param taxTaskEntity
     * @param stepCaseInfo
     * @return {@link BatchResult< DynamicObject >}
     */
    @SuppressWarnings("unchecked")
    public static BatchResult<DynamicObject> saveTaxData(BatchResult<DynamicObject> taxDataResult, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, DynamicObject taxTaskOpRecord, boolean newTx, CustomFunction... customs) {
        // A source map already placed in GlobalParam under "srcDataToBeRefer" is used as it is;
        // only when none is there are the source rows queried for the ids of the successful tax
        // data.
        Map<Long, List<DynamicObject>> srcDataMap = (Map<Long, List<DynamicObject>>) GlobalParam.get("srcDataToBeRefer");
        if (srcDataMap == null) {
            List<DynamicObject> successResult = taxDataResult.successResult();
            Object[] ids = successResult.stream()
                    .map(e -> e.get("id"))
                    .toArray();
            DynamicObject[] srcData = queryTaxSrcData(taxTaskEntity, ids, null);
            if (ArrayUtils.isNotEmpty(srcData)) {
                // Drops rows with a zero id or a zero taxfile id and groups the rest by their
                // "taxdata" id, so each tax data id maps to all of its source rows.
                srcDataMap = Arrays.asList(srcData).stream()
                        .filter(e -> e.getLong("id") != 0L && e.getLong("taxfile.id") != 0L)
                        .collect(Collectors.groupingBy(e -> e.getLong("taxdata")));
            } else {
                // An empty query still yields a non-null map, so later lookups need no null
                // checks.
                srcDataMap = new HashMap<>(0);
            }
        }
        return saveTaxData(taxDataResult, taxTaskEntity, stepCaseInfo, taxTaskOpRecord, srcDataMap, newTx, customs);
    }

    /**
     * Builds a comma-separated select list from property names that the first successful object's
     * type shares with "itc_taxrawdata", skipping "multilanguagetext" and names ending in "_id".
     * Returns null when none overlap, and otherwise always adds "taxdata". The success list must
     * not be empty, or get(0) fails.
     */
    private static String getProps(BatchResult<DynamicObject> taxDataResult) {
        Set<String> taxDataProps = new HashSet<>(16);
        taxDataResult.getSuccessResult()
                .get(0)
                .getDynamicObjectType()
                .getProperties()
                .forEach(entityProperty -> {
                    String propertyName = entityProperty.getName();
                    if (!HRStringUtils.equals(propertyName, "multilanguagetext") && !propertyName.endsWith("_id")) {
                        taxDataProps.add(propertyName);
                    }
                });
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("itc_taxrawdata");
        DataEntityPropertyCollection taxRawDataProperties = mainEntityType.getProperties();
        Set<String> set = new HashSet<>(16);
        taxDataProps.forEach(prop -> {
            if (taxRawDataProperties.containsKey(prop)) {
                set.add(prop);
            }
        });
        if (CollectionUtils.isEmpty(set)) {
            return null;
        }
        set.add("taxdata");

        return String.join(",", set);
    }

    public static void importTaxDeduct(String url, Long taxTaskId) {
    }

    /**
     * 保存 报税数据
     *
     * @param taxDataResult
     * @param taxTaskEntity
     * @param stepCaseInfo
     * @return {@link BatchResult< DynamicObject >}
     */
    public static BatchResult<DynamicObject> saveTaxData(BatchResult<DynamicObject> taxDataResult
            , TaxTaskEntity taxTaskEntity
            , TaxTaskGuideStepCaseInfo stepCaseInfo
            , TaxTaskGuideOpEnum opEnum
            , Map<Long, List<DynamicObject>> srcDataMap, boolean newTx, CustomFunction... customs) {
        LOGGER.info("Trace By Rowan, {} - {} - {}", "saveTaxData start", "", "");
        // Creates the operation record for opEnum, then runs the core save with the given source
        // map. Failures are thrown there, so reaching the return means the save finished.
        BaseResult<DynamicObject> taxTaskRecord = TaxTaskGuideServiceHelper.createTaxTaskRecord(taxTaskEntity, stepCaseInfo, opEnum, null);
        LOGGER.info("Trace By Rowan, {} - {} - {}", "saveTaxData createTaxTaskRecord", "");
        saveTaxData(taxDataResult, taxTaskEntity, stepCaseInfo, taxTaskRecord.getData(), srcDataMap, newTx, customs);
        LOGGER.info("Trace By Rowan, {} - {} - {}", "saveTaxData end", taxDataResult.isSuccess(), taxDataResult.getMessage());
        return taxDataResult;
    }

    /**
     * 保存 报税数据
     *
     * @param taxDataResult
     * @param taxTaskEntity
     * @param stepCaseInfo
     * @return {@link BatchResult< DynamicObject >}
     */
    public static BatchResult<DynamicObject> saveTaxData(BatchResult<DynamicObject> taxDataResult
            , TaxTaskEntity taxTaskEntity
            , TaxTaskGuideStepCaseInfo stepCaseInfo
            , DynamicObject taxTaskRecord
            , Map<Long, List<DynamicObject>> srcDataMap, boolean newTx, CustomFunction... customs) {
        String opType = taxTaskRecord.getString("optype");
        // The operation type stored on the record picks the enum whose handleBatch processes the
        // batch and returns the source rows to save.
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(opType);
        LOGGER.info("Trace By Rowan, {} - {} - {}", "saveTaxData TaxTaskGuideOpEnum", opEnum, "");
        List<DynamicObject> srcDataList = opEnum.handleBatch(taxDataResult, srcDataMap, taxTaskRecord, taxTaskEntity);
        LOGGER.info("Trace By Rowan, {} - {} - {}", "saveTaxData handleBatch", srcDataList.size(), "");
        List<DynamicObject> successResult = taxDataResult.successResult();
        //只处理执行成功的数据
        List<Long> deleteList = Lists.newArrayListWithExpectedSize(successResult.size());
        List<DynamicObject> updateList = Lists.newArrayListWithExpectedSize(successResult.size());
        // Every successful object is saved; one whose business status lies below NEW, as
        // isGreaterThan decides, is first set to status "E".
        for (DynamicObject object : successResult) {
            if (TaxDataBizStatusEnum.NEW.isGreaterThan(object.getString("bizstatus"))) {
                object.set("status", "E");
                updateList.add(object);
                continue;
            }
            updateList.add(object);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdata");
        TXHandle required;
        // With newTx an independent transaction is opened; otherwise the caller's transaction is
        // joined when one exists.
        if (newTx) {
            required = TX.requiresNew();
        } else {
            required = TX.required();
        }
        OperationServiceImpl opImpl = new OperationServiceImpl();
        try {
            // Custom functions run first, inside the transaction, so their writes roll back
            // together with the saves if a later step fails.
            for (CustomFunction function : customs) {
                LOGGER.info("Trace By Rowan, {} - {} - {}", "saveTaxData function.apply()", function.toString(), "");
                function.apply();
            }
            if (!CollectionUtils.isEmpty(deleteList)) {
                LOGGER.info("Trace By Rowan, {} - {} - {}", "saveTaxData function.apply()", "deleteList", "");
                serviceHelper.delete(deleteList.toArray(new Long[0]));
            }
            if (!CollectionUtils.isEmpty(updateList)) {
                LOGGER.info("Trace By Rowan, {} - {} - {}", "saveTaxData function.apply()", "updateList", "");
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                // Saves through the "save" operation with the unlimited-permission option; a
                // failed result becomes an exception so the catch block rolls everything back.
                OperationResult result = opImpl.localInvokeOperation("save", updateList.toArray(new DynamicObject[0]), operateOption);
                if (!result.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(result));
                }
            }
            if (!CollectionUtils.isEmpty(srcDataList)) {
                LOGGER.info("Trace By Rowan, {} - {} - {}", "saveTaxData function.apply()", "srcDataList", "");
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                // Source rows are saved after the tax data, in the same transaction and with the
                // same failure handling.
                OperationResult result = opImpl.localInvokeOperation("save", srcDataList.toArray(new DynamicObject[0]), operateOption);
                if (!result.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(result));
                }
            }
        } catch (Exception ext) {
            // Any exception lands here; the helper marks the batch failed and the transaction for
            // rollback, then always throws, so this return never completes normally.
            LOGGER.warn("Error occurs when save tax data", ext);
            return getDynamicObjectBatchResult(taxDataResult, opEnum, required, ext);
        } finally {
            // The handle is closed on every path, including the throw from the catch block.
            required.close();
        }
        LOGGER.info("Trace By Rowan, {} - {} - {}", "saveTaxData beforeBatchOperation", taxDataResult.isSuccess(), taxDataResult.getMessage());
        //保存成功后触发批量操作后的监听
        if (taxDataResult.isSuccess()) {
            // The listener runs only after the transaction handle is closed, and only when the
            // batch is still flagged successful.
            TaxTaskGuideOpListenerFactory.afterBatchOperation(taxDataResult, srcDataMap, taxTaskRecord, taxTaskEntity, stepCaseInfo);
        }
        LOGGER.info("Trace By Rowan, {} - {} - {}", "saveTaxData afterBatchOperation", taxDataResult.isSuccess(), taxDataResult.getMessage());
        return taxDataResult;
    }

    /**
     * Rewrites the result so callers holding it see the failure. The message names the operation
     * and the exception text, every previously successful object moves to the fail list with the
     * exception message, and the success list is emptied. A KDBizException is rethrown unchanged;
     * any other exception is wrapped in a new KDBizException that keeps it as cause.
     */
    private static BatchResult<DynamicObject> getDynamicObjectBatchResult(BatchResult<DynamicObject> taxDataResult, TaxTaskGuideOpEnum opEnum, TXHandle required, Exception ext) {
        //把内容处理一下
        taxDataResult.ofSuccess(false)
                .ofStatus(ResultStatusEnum.ERROR.getCode())
                .ofMessage(ResManager.loadKDString("{0}失败：{1}。", "TaxTaskGuideServiceHelper_10", "sit-itc-business", opEnum.loadKDString(), ext.getLocalizedMessage()));
        taxDataResult.addFailResult(taxDataResult.getSuccessResult(), ext.getMessage(), ResultStatusEnum.ERROR.getCode());
        taxDataResult.getSuccessResult().clear();
        // Rollback is marked before throwing, so closing the handle in the caller's finally block
        // undoes the deletes and saves.
        required.markRollback();
        if (ext instanceof KDBizException) {
            throw (KDBizException) ext;
        }
        throw new KDBizException(ext, new ErrorCode("", ext.getMessage()));
    }
}
