/*
 * Builds and refreshes a tax task's tax basic data records (itc_taxdatabasic) from the tax file
 * versions (itc_taxfile) that fall inside the task's tax period and tax units. confirmVersion
 * finds the latest qualifying version for each tax file boid. It then splits the boids into those
 * that already have a record in the task and those that do not, and hands both groups to a
 * multi-threaded task. Creating and updating use the same pipeline. getPreTaxDataBasicUnitMap
 * loads file versions together with their latest declare records, setTaxDataBasicProperties copies
 * fields and sub-entity versions, versionComparison collects differences, and determineChangeType
 * sets the change type and declare status. The filter methods move records between the caller's
 * own maps and lists in place, so the order in which they are called decides which records are
 * updated, kept or abandoned.
 */
package kd.sit.itc.business.taxtask;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.UpdateAssignTaxDataBasicTask;
import kd.sit.itc.business.taxtaskguide.task.UpdateTaxDataBasicTask;
import kd.sit.itc.common.enums.ChangeTypeEnums;
import kd.sit.itc.common.enums.DeclareStatusEnums;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.itc.common.model.changetypemodel.InfoChangeDo;
import kd.sit.itc.common.model.changetypemodel.OldNewValue;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SitBaseUtil;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

/**
 * Every member is static and no state is kept between calls. Worker threads that call these
 * methods concurrently share only the constants and basicHelper. Each call builds its own maps,
 * lists and data sets.
 */
public class InitTaxDataBasicHelper {

    private static final Log LOGGER = LogFactory.getLog(InitTaxDataBasicHelper.class);
    /**
     * SELECTED_PROPS
     */
    public static final String SELECTED_PROPS = "id,boid,person,taxunit,status,org,employment,percre,pereduexp,pertsprop,pernontsprop"
            + ",personversion,empposorgrel,taxstatus,declarestatus,bsed,bsled,declaremonth";
    /**
     * TAX_FILE
     */
    public static final String TAX_FILE = "taxfile";
    /**
     * TAX_PERSON
     */
    public static final String TAX_PERSON = "taxperson";
    /**
     * YEAR_MONTH
     */
    public static final String YEAR_MONTH = "yearmonth";
    /**
     * BIZ_STATUS
     */
    public static final String BIZ_STATUS = "bizstatus";
    /**
     * STATUS
     */
    public static final String STATUS = "status";
    /**
     * TAXUNIT
     */
    public static final String TAXUNIT = "taxunit";
    /**
     * TAXTASK
     */
    public static final String TAXTASK = "taxtask";
    /**
     * DECLARESTATUS
     */
    public static final String DECLARESTATUS = "declarestatus";
    /**
     * CALSTATUS
     */
    public static final String CALSTATUS = "calstatus";
    /**
     * SRCREFNUM
     */
    public static final String SRCREFNUM = "srcrefnum";
    /**
     * ORG
     */
    public static final String ORG = "org";
    /**
     * CHANGE_TYPE
     */
    public static final String CHANGE_TYPE = "changetype";

    /**
     * PREPARE_STATUS
     */
    public static final String PREPARE_STATUS = "preparestatus";

    /**
     * EMPPOSORGREL
     */
    public static final String EMPPOSORGREL = "empposorgrel";
    /**
     * PERCRE
     */
    public static final String PERCRE = "percre";
    /**
     * PERNONTSPROP
     */
    public static final String PERNONTSPROP = "pernontsprop";
    /**
     * PEREDUEXP
     */
    public static final String PEREDUEXP = "pereduexp";

    /**
     * PERTSPROP
     */
    public static final String PERTSPROP = "pertsprop";

    /**
     * TAXFILE_BOID
     */
    public static final String TAXFILE_BOID = "taxfileboid";

    /**
     * PERSON_STATUS
     */
    public static final String PERSON_STATUS = "personstatus";

    /**
     * TAX_DEDUCT_USE_STATUS
     */
    public static final String TAX_DEDUCT_USE_STATUS = "taxdeductusestatus";

    /**
     * setTaxDataBasicProperties uses this helper to create empty objects of the entity named by
     * each version map key. This covers sub-entity types as well as itc_taxdatabasic itself.
     */
    public static final HRBaseServiceHelper basicHelper = new HRBaseServiceHelper("itc_taxdatabasic");

    /**
     * setTaxDataBasicProperties resets these reference fields to null before filling them from the
     * version map. A field with no version in the period therefore stays empty instead of keeping
     * a reference copied from an earlier version. Together with taxfile they form TAXFILE_PROPS.
     */
    public static final Set<String> subEntityFieldCodes = Sets
            .newHashSet(
                    "taxcontact",
                    "employment",
                    "bankcard",
                    "investor",
                    "overseasperson",
                    "specialinfo"
            );

    /**
     * DECLARE_RECORD_SELECTED_PROPS
     */
    public static final String DECLARE_RECORD_SELECTED_PROPS = "changetype,declaremonth,declarestatus,taxfile,modifytime," +
            "taxdatabasicid.taxfile,taxdatabasicid.taxcontact,taxdatabasicid.employment," +
            "taxdatabasicid.bankcard,taxdatabasicid.investor,taxdatabasicid.overseasperson,taxdatabasicid.specialinfo";

    /**
     * versionComparison compares these fields one by one between the current record and the record
     * behind the last declare record. A different id in any one of them makes the file count as
     * changed rather than unchanged.
     */
    public static final String[] TAXFILE_PROPS = new String[]{"taxfile", "taxcontact", "employment", "bankcard", "investor", "overseasperson", "specialinfo"};

    /**
     * 已存在的扣缴义务人下的薪资个税档案idList--strings
     */
    public static final String EXISTED_TAXDATABASIC_SELECTED_PROPS = "id,changetype,declarestatus,srcrefnum,taxfile.boid,taxfileboid,status,modifier,modifytime,taxfile," +
            "taxperson,percre,pernontsprop,pereduexp,pertsprop,empposorgrel,taxunit,org,personstatus,taxfile.taxstatus," +
            "taxcontact,employment,bankcard,investor,overseasperson,specialinfo,yearmonth";


    /**
     * 将新薪资个税档案复制到个税基础数据(使用多线程)
     *
     * @param taxTaskEntity 当前任务模型对象
     * @param view          界面视图
     * @param async         是否开启多线程
     */
    public static void confirmVersion(TaxTaskEntity taxTaskEntity, IFormView view, boolean async) {
        // The stopwatch only feeds the numbered elapsed-time log lines and has no effect on the
        // result.
        Stopwatch stopwatch = Stopwatch.createStarted();
        LOGGER.info("1---thread is [{}], confirmVersion begin", Thread.currentThread().getName());
        //"扣缴义务人下的薪资个税档案 - 可编辑，可在当前税款任务初始化数据用途内使用"的所有dy
        List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("17/+CT1QBPNP", "itc_taxfile", "47150e89000000ac");
        // The data rule filter is passed as the extra filters, so only tax file versions that pass
        // the permission rule are considered. The result maps each boid to the id of its latest
        // version that qualifies for the period.
        Map<Long, Long> allTaxFileIdMap = InitTaxDataBasicHelper.getInitedTaxFileIdMapByOtherQFilter(taxTaskEntity, authorizedDataRuleQFilter);
        LOGGER.info("2---thread is [{}], task number is [{}], getInitedTaxFileIdMap finish size is [{}], time is [{}]", Thread.currentThread().getName(), taxTaskEntity.getNumber(), allTaxFileIdMap.size(), stopwatch.elapsed().toMillis());

        //已存在的薪资个税档案的个税基础数据 和 薪资个税档案boid
        Map<String, List<Long>> existedTaxDataBasicIdMap = InitTaxDataBasicHelper.getExistedTaxDataBasicIdMapList(taxTaskEntity, allTaxFileIdMap.keySet());
        // Only records of this task whose tax file boid is among the boids just found are
        // returned. The two lists in the map are aligned by index.
        LOGGER.info("3---thread is [{}], task number is [{}], existedTaxDataBasicIdMap finish size is [{}], time is [{}]", Thread.currentThread().getName(), taxTaskEntity.getNumber(), existedTaxDataBasicIdMap.size(), stopwatch.elapsed().toMillis());

        //当前所有新的薪资个税档案vId
        Set<Long> existedTaxFileBoid = Sets.newHashSet(existedTaxDataBasicIdMap.get("taxFileBoIdList"));
        // Holds the ids of records already in the task. The task refreshes these rather than
        // creating new ones.
        List<Long> taxDataBasicIdList = existedTaxDataBasicIdMap.get("taxDataBasicIdList");
        List<Long> newTaxFileVIdList = Lists.newArrayListWithExpectedSize(allTaxFileIdMap.size());
        // Keeps the version id of every boid that has no record in the task yet. Example:
        // allTaxFileIdMap {1→11, 2→21} with existing boids {1} gives newTaxFileVIdList [21].
        allTaxFileIdMap.entrySet().stream().filter(entry -> !existedTaxFileBoid.contains(entry.getKey())).forEach(entry -> newTaxFileVIdList.add(entry.getValue()));
        LOGGER.info("4---thread is [{}],task number is [{}], get newTaxFileVIdList finish size is [{}], time is [{}]", Thread.currentThread().getName(), taxTaskEntity.getNumber(), newTaxFileVIdList.size(), stopwatch.elapsed().toMillis());

        // One task object carries both workloads plus the full boid→version id map, so existing
        // records can be matched to the latest version of their file.
        UpdateTaxDataBasicTask updateTaxDataBasicTask = new UpdateTaxDataBasicTask(view, taxTaskEntity, allTaxFileIdMap);
        //更新已存在的个税基础数据
        if (!CollectionUtils.isEmpty(taxDataBasicIdList)) {
            // Existing record ids go under "existedTaxDataBasicList". New version ids go under
            // "newTaxFileIdMap", and the key is the only thing that tells the two lists apart
            // inside the task.
            updateTaxDataBasicTask.addData("existedTaxDataBasicList", 500, taxDataBasicIdList, 1);
        }
        //新复制的个税基础数据
        if (!CollectionUtils.isEmpty(newTaxFileVIdList)) {
            updateTaxDataBasicTask.addData("newTaxFileIdMap", 500, newTaxFileVIdList, 1);
        }
        //新老薪资个税档案
        if (!CollectionUtils.isEmpty(taxDataBasicIdList) || !CollectionUtils.isEmpty(newTaxFileVIdList)) {
            LOGGER.info("5---thread is [{}], task number is [{}], updateTaxDataBasicTask begin, time is [{}]", Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
            MultiThreadTaskExecutor.execute(updateTaxDataBasicTask, async, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
            LOGGER.info("6---thread is [{}], task number is [{}], updateTaxDataBasicTask finish, time is [{}]", Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
        }
        stopwatch.stop();
    }

    /**
     * 获取key对应的初始化薪资个税档案key
     */
    private static String getKey(String originalKey) {
        // Returns the second underscore-separated segment of a version map key. A key such as
        // "itc_employment" gives "employment", which is then used as a field name on the tax basic
        // record. Null or empty input gives "".
        if (Strings.isNullOrEmpty(originalKey)) {
            return "";
        }
        String[] keyArr = originalKey.split("_");
        if (ArrayUtils.isEmpty(keyArr)) {
            return "";
        }
        return keyArr[1];
    }

    /**
     * 复制得到的薪资个税档案(最新版本)创建新的个税基础数据
     *
     * @param taxTaskEntity 当前任务模型对象
     * @return List<DynamicObject> 新的个税基础数据列表
     */
    public static List<DynamicObject> createNewTaxDataBasic(TaxTaskEntity taxTaskEntity, List<Long> taxFileBoidList) {
        // Narrows the version lookup to the given boids and takes each boid's latest qualifying
        // version id. That id is then loaded with its declare history.
        List<QFilter> otherQFilters = Lists.newArrayList(new QFilter("boid", "in", taxFileBoidList));
        Map<Long, Long> initedTaxFileIdMap = getInitedTaxFileIdMapByOtherQFilter(taxTaskEntity, otherQFilters);
        List<Long> taxFileFidList = Lists.newArrayList(initedTaxFileIdMap.values());
        // Units for inactive files whose current version was already declared are dropped inside
        // getPreTaxDataBasicUnitMap, so those files get no new record.
        Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap = getPreTaxDataBasicUnitMap(taxFileFidList);

        List<PreTaxDataBasicUnit> preTaxDataBasicUnitList = Lists.newArrayList(preTaxDataBasicUnitMap.values());
        LOGGER.info("task number is {}, invoke createNewTaxDataBasic and the preTaxDataBasicUnitList size is {}", taxTaskEntity.getNumber(), preTaxDataBasicUnitList.size());

        HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");

        // Passing a null type makes the records plain itc_taxdatabasic objects created by the
        // default helper. No record is saved inside that call.
        List<DynamicObject> newTaxDataBasic = InitTaxDataBasicHelper.createNewTaxDataBasic(taxTaskEntity, preTaxDataBasicUnitList, null);
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // A new transaction wraps the save and the task status change, so they commit or roll back
        // together, separate from any transaction of the caller.
        TXHandle txHandle = TX.requiresNew();

        try {
            OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
            // Saves through the "save" operation with the option returned by
            // unLimitPermissionOption, so every record is saved in one call.
            OperationResult result = opImpl.localInvokeOperation("save", newTaxDataBasic.toArray(new DynamicObject[]{}), operateOption);
            // A failed operation result is turned into an exception so that the catch block marks
            // the transaction for rollback.
            if (!result.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(result));
            }

            LOGGER.info("task number is {}, invoke createNewTaxDataBasic and newTaxDataBasic size is {}", taxTaskEntity.getNumber(), newTaxDataBasic.size());
            // The task moves to INIT_FINISH only when at least one record was built. An empty list
            // leaves the task status unchanged.
            if (!CollectionUtils.isEmpty(newTaxDataBasic)) {
                DynamicObject taskDy = taxTaskHelper.queryOne("id,taskstatus", taxTaskEntity.getId());
                taskDy.set("taskstatus", TaxTaskStatusEnum.INIT_FINISH.getCode());
                taxTaskHelper.saveOne(taskDy);
            }
        } catch (Exception e) {
            // Any failure, whether from the save or from the status update, is logged and returned
            // as an empty list. Callers therefore cannot tell a failure apart from having nothing
            // to create.
            txHandle.markRollback();
            LOGGER.error("invoke createNewTaxDataBasic and save newTaxDataBasic to DB occur exception:", e);
            return Lists.newArrayListWithExpectedSize(0);
        } finally {
            txHandle.close();
        }

        return newTaxDataBasic;
    }


    /**
     * 是否要更新当前版本
     *
     * @param taxDataBasicDy 个税基础数据
     * @return Boolean
     */
    public static boolean isNeedToUpdateVersion(DynamicObject taxDataBasicDy) {
        // Returns false whenever srcrefnum is anything other than NO_REF. It also returns false
        // when the change type is not NO_CHANGE and the record is declared. Otherwise it returns
        // true. Examples: NO_REF, changed, undeclared → true; NO_REF, changed, declared → false;
        // NO_REF, NO_CHANGE, declared → true.
        if (ChangeTypeEnums.NO_CHANGE.getCode() != taxDataBasicDy.getInt(CHANGE_TYPE)
                && (DeclareStatusEnums.DECLARED.getCode() == taxDataBasicDy.getInt(DECLARESTATUS)
                || !SrcRefNumEnums.NO_REF.getCode().equals(taxDataBasicDy.getString(SRCREFNUM)))) {
            return false;
        }
        // 如果申报变更类型是未变动
        if (ChangeTypeEnums.NO_CHANGE.getCode() == taxDataBasicDy.getInt(CHANGE_TYPE)
                && !SrcRefNumEnums.NO_REF.getCode().equals(taxDataBasicDy.getString(SRCREFNUM))) {
            return false;
        }
        return true;
    }

    /**
     * 获取任务模型对应的薪资个税档案Id Map
     *
     * @param taxTaskEntity-任务模型对象
     * @return Map<Long, Long> -- < boid > id >
     */
    public static Map<Long, Long> getInitedTaxFileIdMap(TaxTaskEntity taxTaskEntity) {
        // With no extra filters, every qualifying version in the task's tax units is returned and
        // no permission rule is applied.
        return getInitedTaxFileIdMapByOtherQFilter(taxTaskEntity, null);
    }

    /**
     * 获取符合任务模型的税务组织对应的薪资个税档案Id Map
     *
     * @param taxTaskEntity  -- 任务模型数据
     * @param otherQFilters -- 附加的查询条件
     * @return Map<Long, Long> -- < boid > id >
     */
    public static Map<Long, Long> getInitedTaxFileIdMapByOtherQFilter(TaxTaskEntity taxTaskEntity, List<QFilter> otherQFilters) {
        // 所属税务组织
        QFilter taxUnitFilter = new QFilter("taxunit.id", "in", taxTaskEntity.getTaxUnitMap().keySet());
        // The tax unit filter is always first. Extra filters are appended, and a null or empty
        // extra list is ignored.
        List<QFilter> otherQfilterList = new ArrayList<>(10);
        otherQfilterList.add(taxUnitFilter);
        if (!CollectionUtils.isEmpty(otherQFilters)) {
            otherQfilterList.addAll(otherQFilters);
        }

        // Adds the period, version and status filters on top of the tax unit and extra filters.
        List<QFilter> qFilters = packageQFilterList(taxTaskEntity, otherQfilterList);

        DataSet dataSet = null, countDataSet = null;
        Map<Long, Long> taxFileMap = null;
        try {
            // Rows come newest bsed first, so putIfAbsent below keeps the latest version of each
            // boid.
            dataSet = QueryServiceHelper.queryDataSet(SitCommonServiceHelper.class.getName(),
                    "itc_taxfile", "id,boid,bsed",
                    qFilters.toArray(new QFilter[]{}), "bsed desc");
            // Only the copy is counted. The count sizes the map, and the original dataSet is the
            // one iterated below.
            countDataSet = dataSet.copy();
            // 获取一共的薪资个税档案数
            int total = countDataSet.count("boid", false);
            taxFileMap = Maps.newHashMapWithExpectedSize(total);
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                Long boid = row.getLong("boid");
                // Example: boid 7 has rows (id 72, bsed March) and (id 71, bsed January), which
                // arrive in that order. The map gets 7→72 and the January row is ignored.
                taxFileMap.putIfAbsent(boid, id);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (countDataSet != null) {
                countDataSet.close();
            }
        }

        return taxFileMap;
    }


    /**
     * packageQFilterList
     *
     * @param taxTaskEntity
     * @param otherQFilterList
     * @return
     */
    public static List<QFilter> packageQFilterList(TaxTaskEntity taxTaskEntity, List<QFilter> otherQFilterList) {
        // With a null task there is no period to filter by, so the extra filters are returned
        // unchanged, even when they are null.
        if (Objects.isNull(taxTaskEntity)) {
            return otherQFilterList;
        }

        TaxPeriodEntity taxPeriodEntity = taxTaskEntity.getTaxPeriodEntity();
        // 由于是求交作用，因而需要取大，同时还要取小
        QFilter filter = new QFilter("iscurrentversion", "=", YesOrNoEnum.NO.getCode());
        // The two strict date filters keep versions whose validity overlaps the period: the
        // version starts before the period end and ends after the period start. With a March 1–31
        // period, a version valid January 1–February 15 fails the bsled test, while one valid
        // February 10–March 5 passes both.
        QFilter bsedFilter = new QFilter("bsed", "<", taxPeriodEntity.getEndDate());
        QFilter bsledFilter = new QFilter("bsled", ">", taxPeriodEntity.getStartDate());
        // Only versions in status C or E with datastatus 2, 1 or 0 remain eligible. Versions in
        // status E are later skipped when records are created.
        QFilter statusFilter = new QFilter("status", "in", new String[]{"C", "E"});
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"2", "1", "0"});
        List<QFilter> qFilters = Lists.newArrayList(filter, bsedFilter, bsledFilter, statusFilter, dataStatusFilter);

        if (!CollectionUtils.isEmpty(otherQFilterList)) {
            qFilters.addAll(otherQFilterList);
        }
        return qFilters;
    }

    /**
     * getExistedTaxDataBasicIdMapList 获取已存在的tax_data_basic中的id List 和taxfile boid List
     *
     * @param taxFileBoids -- taxFileBoid
     * @return Map<String, List<Long>> -- taxDataBasicIdList: 个税基础数据ids, taxFileBoIdList: 薪资个税档案boids
     */
    public static Map<String, List<Long>> getExistedTaxDataBasicIdMapList(TaxTaskEntity taxTaskEntity, Set<Long> taxFileBoids) {
        // Records of this task in status D or E are ignored. Their boids therefore count as new in
        // confirmVersion and get a fresh record.
        QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
        QFilter statusFilter = new QFilter("status", "not in", Arrays.asList("D", "E"));
        QFilter taxFileBoidFilter = new QFilter(TAXFILE_BOID, "in", taxFileBoids);
        List<QFilter> filters = Lists.newArrayList(taxTaskFilter, statusFilter, taxFileBoidFilter);

        DataSet dataSet = null, copy = null;
        Map<String, List<Long>> existedTaxDataBasicIdMap = Maps.newHashMapWithExpectedSize(2);
        try {
            dataSet = QueryServiceHelper.queryDataSet(SitCommonServiceHelper.class.getName(),
                    "itc_taxdatabasic", "id,taxfile.boid", filters.toArray(new QFilter[]{}), "");
            copy = dataSet.copy();
            // The distinct id count only sizes the two lists. The copy is closed right away
            // because it was needed only for the count.
            int totalNum = copy.count("id", true);
            // 只是获取行数，关闭资源
            copy.close();

            List<Long> taxDataBasicIdList = Lists.newArrayListWithExpectedSize(totalNum);
            List<Long> taxFileBoIdList = Lists.newArrayListWithExpectedSize(totalNum);
            // confirmVersion reads these two key names, so the names must stay in step with it.
            // Both lists exist in the map even when no row matches.
            existedTaxDataBasicIdMap.put("taxDataBasicIdList", taxDataBasicIdList);
            existedTaxDataBasicIdMap.put("taxFileBoIdList", taxFileBoIdList);

            // 获取所有已存在的个税基础数据Id, 同时获取taxfile boid(用来去重)
            for (Row row : dataSet) {
                // Position i in both lists holds one record id and the boid of its tax file.
                // Duplicate boids are kept as they are, and confirmVersion turns them into a set.
                Long id = row.getLong("id");
                Long taxFileBoId = row.getLong("taxfile.boid");
                taxDataBasicIdList.add(id);
                taxFileBoIdList.add(taxFileBoId);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (copy != null) {
                copy.close();
            }
        }

        return existedTaxDataBasicIdMap;
    }


    /**
     * 更新个税基础数据时,首先找到新版本,所有属性如下
     * taxfile,taxfileboid,taxperson,taxunit,org,percre,pernontsprop,pereduexp,pertsprop,empposorgrel,personstatus,空下6个子单据
     *
     * @param view            界面视图
     * @param taxTaskEntity   -- 当前归属的任务
     * @param taxDataBasicDys -- 当前任务中的个税基础数据
     * @return 返回更新后的个税基础数据dy
     */
    public static List<DynamicObject> updateAssignTaxDataBasicDys(IFormView view, TaxTaskEntity taxTaskEntity, List<DynamicObject> taxDataBasicDys) {
        // Empty or null input returns a new empty list without querying anything.
        if (CollectionUtils.isEmpty(taxDataBasicDys)) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        // 获取当前任务下的所有最新版本的档案
        Map<Long, Long> allTaxFileIdMap = getInitedTaxFileIdMap(taxTaskEntity);
        LOGGER.info("Trace By Robin: start updateAssignTaxDataBasicTask");
        UpdateAssignTaxDataBasicTask updateAssignTaxDataBasicTask = new UpdateAssignTaxDataBasicTask(view, taxTaskEntity, allTaxFileIdMap);

        // Each record is paired with its updated state in a PreTaxDataBasicUnit. When the batch
        // result is not successful, an empty list is returned instead of the success results.
        BatchResult<PreTaxDataBasicUnit> batchResult = updateAssignTaxDataBasicTask.syncExecute(taxDataBasicDys);
        LOGGER.info("Trace By Robin: end updateAssignTaxDataBasicTask");
        if (batchResult.isSuccess()) {
            List<PreTaxDataBasicUnit> successResult = batchResult.getSuccessResult();
            return successResult.stream().map(PreTaxDataBasicUnit::getTaxDataBasic).collect(Collectors.toList());
        }
        return Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * 过滤掉不需要更新版本的个税基础数据,并放入保留的个税基础数据中
     *
     * @param updateTaxDataBasicMap  已更新的个税基础数据
     * @param unUpdatedTaxDataBasic 保留的个税基础数据
     */
    public static void filterUpdatedTaxDataBasic(Map<Long, DynamicObject> updateTaxDataBasicMap, Map<Long, DynamicObject> unUpdatedTaxDataBasic) {
        // Entries that isNeedToUpdateVersion rejects move from the first map into the second,
        // under the same boid key. Both maps are changed in place, and an existing entry with that
        // key in the second map is overwritten.
        if (CollectionUtils.isEmpty(updateTaxDataBasicMap)) {
            return;
        }

        Iterator<Map.Entry<Long, DynamicObject>> iterator = updateTaxDataBasicMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = iterator.next();
            Long taxFileBoid = entry.getKey();
            DynamicObject taxDataBasicDy = entry.getValue();
            if (!isNeedToUpdateVersion(taxDataBasicDy)) {
                unUpdatedTaxDataBasic.put(taxFileBoid, taxDataBasicDy);
                iterator.remove();
            }
        }
    }

    /**
     * 获取申报数据Map
     *
     * @param taxFileBoidList -- taxfile boidList
     * @return Map<Long, List<DynamicObject>> key taxfile id, value 按修改时间倒序的申报记录
     */
    public static Map<Long, List<DynamicObject>> getDeclareRecordMap(List<Long> taxFileBoidList) {
        // Only declared records whose tax basic record is not in status D or E count. They are
        // matched and grouped on taxfile.id against the given ids.
        HRBaseServiceHelper declareRecordHelper = new HRBaseServiceHelper("itc_persondeclarerecord");
        QFilter taxFileBoidFilter = new QFilter("taxfile.id", "in", taxFileBoidList);
        QFilter declareStatusFilter = new QFilter("declarestatus", "=", YesOrNoEnum.YES.getCode());
        QFilter taxDataBasicFilter = new QFilter("taxdatabasicid.status", "not in", Arrays.asList("D", "E"));
        List<QFilter> qFilters = Lists.newArrayList(declareStatusFilter, taxFileBoidFilter, taxDataBasicFilter);
        DynamicObject[] dynamicObjects = declareRecordHelper.query(DECLARE_RECORD_SELECTED_PROPS,
                qFilters.toArray(new QFilter[]{}), "modifytime desc");
        // Records arrive newest modifytime first, so the first element of each list is the latest
        // declare record, which getPreTaxDataBasicUnitMap relies on.
        Map<Long, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 获取薪资个税档案
            List<DynamicObject> declareRecords = result.computeIfAbsent(dynamicObject.getLong("taxfile.id"), key -> new ArrayList<>(10));
            declareRecords.add(dynamicObject);
        }
        return result;
    }

    /**
     * 根据薪资个税档案生成个税基础数据,该函数只是生成,不做保存
     *
     * @param taxTaskEntity         当前任务模型对象
     * @param preTaxDataBasicUnits  最新的薪资个税档案信息
     * @param dynamicObjectType     个税基础数据类型,为空时使用默认实体类型
     * @return 个税基础数据--List
     */
    public static List<DynamicObject> createNewTaxDataBasic(TaxTaskEntity taxTaskEntity, List<PreTaxDataBasicUnit> preTaxDataBasicUnits, DynamicObjectType dynamicObjectType) {
        // Builds records in memory only. Saving them and moving the task status forward are left
        // to the caller.
        LOGGER.info("Trace By Robin: createNewTaxDataBasic start");
        HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");

        List<DynamicObject> taxFileDys = preTaxDataBasicUnits.stream().map(PreTaxDataBasicUnit::getTaxFileDy).collect(Collectors.toList());
        // Units are looked up by boid. If two units share a boid, the first one wins.
        Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap = preTaxDataBasicUnits.stream().collect(Collectors.toMap(PreTaxDataBasicUnit::getTaxFileBoid, unit -> unit, (k1, k2) -> k1));

        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(preTaxDataBasicUnits.size());
        List<InfoChangeDo> infoChangeDos = Lists.newArrayListWithExpectedSize(preTaxDataBasicUnits.size());
        //申报记录个税基础数据面信息没有改变但状态为未申报
        Set<Long> noChangeTaxFileBoids = Sets.newHashSetWithExpectedSize(preTaxDataBasicUnits.size());

        TaxPeriodEntity taxPeriodEntity = taxTaskEntity.getTaxPeriodEntity();
        // One lookup covers all boids for the period. It returns, for each entity key, a map from
        // boid to the id of that entity's version valid in the period.
        Map<String, Map<Long, Long>> versionMap = TaxFileInfoServiceFactory.findLatestVersionByFileBoIdsAndDate("itc", Lists.newArrayList(preTaxDataBasicUnitMap.keySet()),
                taxPeriodEntity.getStartDate(), taxPeriodEntity.getEndDate());
        LOGGER.info("Trace By Robin: createNewTaxDataBasic findLatestVersionByFileBoIdsAndDate {0}", taxFileDys.size());
        //遍历拿到吧薪资个税档案数据面拷贝到个税基础数据中
        for (DynamicObject taxFileDy : taxFileDys) {
            //异常的薪资个税档案不迁移
            if ("E".equals(taxFileDy.getString(STATUS))) {
                // Files in status E are skipped, so the result can be shorter than the input.
                // Their units stay in the map, but determineChangeType only walks the result.
                continue;
            }
            //空的个税基础数据
            DynamicObject taxDataBasicDy;
            // Without a type the default helper supplies the object. Otherwise the caller's type
            // is instantiated directly.
            if (Objects.isNull(dynamicObjectType)) {
                taxDataBasicDy = taxDataBasicHelper.generateEmptyDynamicObject();
            } else {
                taxDataBasicDy = (DynamicObject) dynamicObjectType.createInstance();
            }
            //新增状态系统字段初始化
            SitBaseUtil.initSystemProp(taxDataBasicDy);
            taxDataBasicDy.set(TAXTASK, taxTaskEntity.getId());
            taxDataBasicDy.set(YEAR_MONTH, taxTaskEntity.yearMonth());
            taxDataBasicDy.set(BIZ_STATUS, YesOrNoEnum.NO.getCode());
            taxDataBasicDy.set(CALSTATUS, YesOrNoEnum.NO.getCode());
            taxDataBasicDy.set(STATUS, "C");
            taxDataBasicDy.set(PREPARE_STATUS, YesOrNoEnum.NO.getCode());
            taxDataBasicDy.set(SRCREFNUM, SrcRefNumEnums.NO_REF.getCode());
            // Only tasks with local calculation get the deduction use status default.
            if (taxTaskEntity.isLocalCal()){
                taxDataBasicDy.set(TAX_DEDUCT_USE_STATUS, YesOrNoEnum.NO.getCode());
            }
            //设置新的薪资个税档案
            setTaxDataBasicProperties(preTaxDataBasicUnitMap, infoChangeDos, noChangeTaxFileBoids, versionMap, taxFileDy, taxDataBasicDy);
            result.add(taxDataBasicDy);
        }

        //判断修改后的个税基础数据变更类型
        determineChangeType(result, infoChangeDos, noChangeTaxFileBoids, preTaxDataBasicUnitMap);
        LOGGER.info("Trace By Robin: createNewTaxDataBasic determineChangeType");
        return result;
    }

    /**
     * 设置个税基础数据属性, 除状态字段
     *
     * @param preTaxDataBasicUnitMap
     * @param infoChangeDos
     * @param noChangeTaxFileBoids
     * @param versionMap
     * @param taxFileDy
     * @param taxDataBasicDy
     */
    private static void setTaxDataBasicProperties(Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap, List<InfoChangeDo> infoChangeDos, Set<Long> noChangeTaxFileBoids,
                                                  Map<String, Map<Long, Long>> versionMap, DynamicObject taxFileDy, DynamicObject taxDataBasicDy) {
        // taxfile is set to the whole object, so taxfile.boid and taxfile.taxstatus can be read
        // from the record later by versionComparison and determineChangeType. The other references
        // receive only ids.
        taxDataBasicDy.set(TAX_FILE, taxFileDy);
        taxDataBasicDy.set(TAXFILE_BOID, taxFileDy.getLong("boid"));
        taxDataBasicDy.set(TAX_PERSON, taxFileDy.getLong("personversion.id"));
        taxDataBasicDy.set(PERCRE, taxFileDy.getLong("percre.id"));
        taxDataBasicDy.set(PERNONTSPROP, taxFileDy.getLong("pernontsprop.id"));
        taxDataBasicDy.set(PEREDUEXP, taxFileDy.getLong("pereduexp.id"));
        taxDataBasicDy.set(PERTSPROP, taxFileDy.getLong("pertsprop.id"));
        taxDataBasicDy.set(EMPPOSORGREL, taxFileDy.getLong("empposorgrel.id"));
        taxDataBasicDy.set(TAXUNIT, taxFileDy.getLong("taxunit.id"));
        taxDataBasicDy.set(ORG, taxFileDy.getLong("org.id"));
        taxDataBasicDy.set(PERSON_STATUS, taxFileDy.getString("taxstatus"));

        //子实体字段初始化给空
        subEntityFieldCodes.forEach(fieldCode -> taxDataBasicDy.set(fieldCode, null));

        //判断获得taxdatabasic的属性
        if (!CollectionUtils.isEmpty(versionMap)) {
            // For each entity key, the boid's version id, if present, becomes an object of that
            // entity holding only the id. It is set on the field named by getKey. Example: key
            // "itc_employment" mapping {5→55} gives boid 5 an employment with id 55, while boid 6
            // keeps employment null.
            for (Map.Entry<String, Map<Long, Long>> versionEntry : versionMap.entrySet()) {
                String key = InitTaxDataBasicHelper.getKey(versionEntry.getKey());
                Long versionDyId = versionEntry.getValue().get(taxFileDy.getLong("boid"));
                if (Objects.nonNull(versionDyId)) {
                    DynamicObject emptyDyn = basicHelper.generateEmptyDynamicObject(versionEntry.getKey());
                    emptyDyn.set("id", versionDyId);
                    taxDataBasicDy.set(key, emptyDyn);
                }
            }
        }

        // With no employment version in the period, the id reads as 0 and the record gets status
        // E. isNeedabandonedTaxDataBasic never abandons a record that is already in E.
        long employment = taxDataBasicDy.getLong("employment.id");
        if (employment == 0L) {
            taxDataBasicDy.set(STATUS, "E");
        }

        // Must come last, because the comparison reads the taxfile and sub-entity fields set
        // above.
        versionComparison(preTaxDataBasicUnitMap, infoChangeDos, noChangeTaxFileBoids, taxDataBasicDy);
    }

    /**
     * 判断个税基础数据的变更类型并设置申报状态
     *
     * @param taxDataBasicDys
     * @param infoChangeDos
     * @param noChangeTaxFileBoids
     * @param preTaxDataBasicUnitMap
     */
    private static void determineChangeType(List<DynamicObject> taxDataBasicDys, List<InfoChangeDo> infoChangeDos,
                                            Set<Long> noChangeTaxFileBoids,
                                            Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap) {
        LOGGER.info("in determineChangeType, preTaxDataBasicUnitMap value is:{}", preTaxDataBasicUnitMap.values().toString());
        LOGGER.info("invoke KeyBizInfoChangedHelper.judgeKeyBizInfoChanged boids is :{}", infoChangeDos.toString());

        Stopwatch stopwatch = Stopwatch.createStarted();
        LOGGER.info("1---thread is [{}], judgeKeyBizInfoChanged begin", Thread.currentThread().getName());

        // Fills infoChange on each collected InfoChangeDo. The map below is built from those same
        // objects, so this call must run first.
        KeyBizInfoChangedHelper.judgeKeyBizInfoChanged(infoChangeDos);
        LOGGER.info("2---thread is [{}], judgeKeyBizInfoChanged finish, time is [{}]", Thread.currentThread().getName(), stopwatch.elapsed().toMillis());
        stopwatch.stop();

        // One entry per boid is kept; if two objects share a boid, the first wins.
        Map<Long, InfoChangeDo> infoChangeDoMap = infoChangeDos.stream().collect(Collectors.toMap(InfoChangeDo::getTaxFileBoId,
                res -> res, (k1, k2) -> k1));
        for (DynamicObject taxDataBasicDy : taxDataBasicDys) {
            // Every record's boid must be in the unit map. The unit also gets a reference back to
            // the record, so callers can reach the finished record through the unit.
            Long taxFileBoid = taxDataBasicDy.getLong("taxfile.boid");
            PreTaxDataBasicUnit preTaxDataBasicUnit = preTaxDataBasicUnitMap.get(taxFileBoid);
            preTaxDataBasicUnit.setTaxDataBasic(taxDataBasicDy);

            DynamicObject lastDeclareRecord = preTaxDataBasicUnit.getLastDeclareRecord();
            DynamicObject taxFileDy = preTaxDataBasicUnit.getTaxFileDy();
            //空从来没申报过
            if (null == lastDeclareRecord) {
                taxDataBasicDy.set(CHANGE_TYPE, ChangeTypeEnums.NEW.getCode());
                setDeclareStatus(taxDataBasicDy);
                continue;
            }

            // 上次申报为减少，而当前人员档案是在职状态则是新增状态
            int lastChangeType = lastDeclareRecord.getInt(CHANGE_TYPE);
            String taxStatus = taxFileDy.getString("taxstatus");
            if (ChangeTypeEnums.DECREASE.getCode() == lastChangeType && YesOrNoEnum.YES.getCode().equals(taxStatus)) {
                taxDataBasicDy.set(CHANGE_TYPE, ChangeTypeEnums.NEW.getCode());
                setDeclareStatus(taxDataBasicDy);
                continue;
            }

            // 当本人不是在职状态，而上一次变动类型不是已减少时，都是以已减少为止的申报变动类型
            if (ChangeTypeEnums.DECREASE.getCode() != lastChangeType && YesOrNoEnum.NO.getCode().equals(taxStatus)) {
                taxDataBasicDy.set(CHANGE_TYPE, ChangeTypeEnums.DECREASE.getCode());
                setDeclareStatus(taxDataBasicDy);
                continue;
            }

            //根据版本比较的未申报并申报记录状态一致的ID
            if (noChangeTaxFileBoids.contains(taxFileBoid)) {
                taxDataBasicDy.set(CHANGE_TYPE, ChangeTypeEnums.NO_CHANGE.getCode());
                setDeclareStatus(taxDataBasicDy);
                continue;
            }

            // In the remaining cases the result of judgeKeyBizInfoChanged decides between CHANGED
            // and NO_CHANGE. A boid without an InfoChangeDo gets ALL.
            InfoChangeDo infoChangeDo = infoChangeDoMap.get(taxFileBoid);
            if (Objects.nonNull(infoChangeDo)) {
                boolean infoChange = infoChangeDo.getInfoChange();
                if (infoChange) {
                    taxDataBasicDy.set(CHANGE_TYPE, ChangeTypeEnums.CHANGED.getCode());
                }
                //关键信息未发生改变
                else {
                    taxDataBasicDy.set(CHANGE_TYPE, ChangeTypeEnums.NO_CHANGE.getCode());
                }
            } else {
                taxDataBasicDy.set(CHANGE_TYPE, ChangeTypeEnums.ALL.getCode());
            }
            setDeclareStatus(taxDataBasicDy);
        }
    }

    /**
     * setDeclareStatus
     *
     * @param taxDataBasicDy 个税基础数据对象
     */
    private static void setDeclareStatus(DynamicObject taxDataBasicDy) {
        // Only NO_CHANGE is stored as declared (YES). NEW, DECREASE, CHANGED and ALL are all
        // stored as undeclared (NO) and still need declaring.
        int changeType = taxDataBasicDy.getInt(CHANGE_TYPE);
        if (ChangeTypeEnums.NO_CHANGE.getCode() == changeType) {
            taxDataBasicDy.set(DECLARESTATUS, YesOrNoEnum.YES.getCode());
        } else {
            taxDataBasicDy.set(DECLARESTATUS, YesOrNoEnum.NO.getCode());
        }
    }


    /**
     * 获取个税基础数据的更新单元Map
     *
     * @param taxFileFidList -- taxfile的id
     * @return key -- taxfileboid
     * @see PreTaxDataBasicUnit
     */
    public static Map<Long, PreTaxDataBasicUnit> getPreTaxDataBasicUnitMap(List<Long> taxFileFidList) {
        // An empty set means no version is exempt from the removal of inactive, already declared
        // files.
        return getPreTaxDataBasicUnitMap(taxFileFidList, Sets.newHashSetWithExpectedSize(0));
    }

    /**
     * 获取个税基础数据的更新单元Map
     *
     * @param taxFileFidList    -- taxfile的id
     * @param unUpdatedTaxFileVIds -- 未更新的个税档案数据
     * @return key --> taxfileboid
     * @see PreTaxDataBasicUnit
     */
    public static Map<Long, PreTaxDataBasicUnit> getPreTaxDataBasicUnitMap(List<Long> taxFileFidList, Set<Long> unUpdatedTaxFileVIds) {
        // The caller's list is extended in place, so it must be modifiable and contains the kept
        // ids once this returns.
        if (!CollectionUtils.isEmpty(unUpdatedTaxFileVIds)) {
            taxFileFidList.addAll(unUpdatedTaxFileVIds);
        }

        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
        // The map is keyed by boid. If the ids include two versions of one boid, the one the query
        // returns later replaces the earlier.
        Map<Long, PreTaxDataBasicUnit> map = Maps.newHashMapWithExpectedSize(taxFileFidList.size());
        // 拿到对应的薪资税个人档案
        DynamicObject[] taxFileDys = taxFileHelper.query(SELECTED_PROPS, new QFilter[]{new QFilter("id", "in", taxFileFidList)});

        Arrays.stream(taxFileDys).forEach(dy -> {
            Long taxFileFid = dy.getLong("id");
            Long taxFileBoid = dy.getLong("boid");
            PreTaxDataBasicUnit preTaxDataBasicUnit = new PreTaxDataBasicUnit();
            preTaxDataBasicUnit.setTaxFileVId(taxFileFid);
            preTaxDataBasicUnit.setTaxFileBoid(taxFileBoid);
            preTaxDataBasicUnit.setTaxFileDy(dy);
            map.put(taxFileBoid, preTaxDataBasicUnit);
        });

        // 薪资个税档案对应的申报记录
        Map<Long, List<DynamicObject>> declareRecordMap = getDeclareRecordMap(Lists.newArrayList(map.keySet()));

        Iterator<Map.Entry<Long, PreTaxDataBasicUnit>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, PreTaxDataBasicUnit> entry = iterator.next();
            Long taxFileBoid = entry.getKey();
            PreTaxDataBasicUnit preTaxDataBasicUnit = entry.getValue();
            Long taxFileVId = preTaxDataBasicUnit.getTaxFileVId();

            List<DynamicObject> declareRecords = declareRecordMap.get(taxFileBoid);
            // Without declare records the unit counts as never declared. determineChangeType will
            // then make its record NEW.
            if (CollectionUtils.isEmpty(declareRecords)) {
                preTaxDataBasicUnit.setCurrentVersionIsDeclared(Boolean.FALSE);
                preTaxDataBasicUnit.setLastDeclareRecord(null);
                continue;
            }

            // 最近一次的申报记录
            DynamicObject lastDeclareRecord = declareRecords.get(0);
            preTaxDataBasicUnit.setLastDeclareRecord(lastDeclareRecord);
            // The current version counts as declared if any declare record's tax basic record
            // pointed at this exact version id. Example: version 91 with a record that references
            // 91 is declared, even if a newer record references 90.
            for (DynamicObject declareRecord : declareRecords) {
                Long declareRecordTaxFileVId = declareRecord.getLong("taxdatabasicid.taxfile.id");
                if (taxFileVId.equals(declareRecordTaxFileVId)) {
                    preTaxDataBasicUnit.setCurrentVersionIsDeclared(Boolean.TRUE);
                    break;
                }
            }
            Boolean currentVersionIsDeclared = preTaxDataBasicUnit.getCurrentVersionIsDeclared();
            if (null == currentVersionIsDeclared) {
                preTaxDataBasicUnit.setCurrentVersionIsDeclared(Boolean.FALSE);
            }

            // 移除非在职且当前版本已申报的档案数据
            String taxStatus = preTaxDataBasicUnit.getTaxFileDy().getString("taxstatus");
            // Removes a unit whose file is inactive and whose current version was already
            // declared, because there is nothing new to declare. Example: file 9 at version 91,
            // inactive, with a declaration of 91, is removed. It is kept only when 91 is among the
            // kept ids.
            if (null != currentVersionIsDeclared && YesOrNoEnum.NO.getCode().equals(taxStatus) && currentVersionIsDeclared
                    // 当为未更新的薪资个税档案时，不做移除逻辑
                    && (CollectionUtils.isEmpty(unUpdatedTaxFileVIds) || !unUpdatedTaxFileVIds.contains(taxFileVId))) {
                iterator.remove();
            }
        }

        return map;
    }


    /**
     * 合并更新个税基础数据
     *
     * @param taxTaskEntity             当前任务模型对象
     * @param updateTaxDataBasicMap     已更新的个税基础数据
     * @param updatedTaxFileIdMap       所有需要更新的个税基础数据对应的薪资个税档案,这个是全集
     * @param abandonedTaxDataBasicDys  需废弃的个税基础数据
     * @param unUpdatedTaxDataBasic    保留的个税基础数据
     */
    public static void doUpdateTaxDataBasic(TaxTaskEntity taxTaskEntity, Map<Long, DynamicObject> updateTaxDataBasicMap,
                                            Map<Long, Long> updatedTaxFileIdMap, List<DynamicObject> abandonedTaxDataBasicDys,
                                            Map<Long, DynamicObject> unUpdatedTaxDataBasic) {
        // Returns early only when both inputs are empty. unUpdatedTaxDataBasic is iterated without
        // a check further down, so it must not be null.
        if (CollectionUtils.isEmpty(updatedTaxFileIdMap) && CollectionUtils.isEmpty(unUpdatedTaxDataBasic)) {
            return;
        }
        Stopwatch stopwatch = Stopwatch.createStarted();
        LOGGER.info("1---thread is [{}], doUpdateTaxDataBasic begin, updatedTaxFileIdMap size is [{}]", Thread.currentThread().getName(), updatedTaxFileIdMap.size());
        //保持版本的个税基础数据信息
        Map<Long, Long> unUpdatedTaxFileIdMap = Maps.newHashMapWithExpectedSize(0);
        if (!CollectionUtils.isEmpty(unUpdatedTaxDataBasic)) {
            // Maps each kept record's boid to its tax file id, keeping the first entry when boids
            // repeat. These ids are exempt from removal in getPreTaxDataBasicUnitMap.
            unUpdatedTaxFileIdMap = unUpdatedTaxDataBasic.values().stream()
                    .collect(Collectors.toMap(dy -> dy.getLong("taxfile.boid"), dy -> dy.getLong("taxfile.id"), (k1, k2) -> k1));
        }
        //需要更新的薪资个税档案
        Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap = getPreTaxDataBasicUnitMap(Lists.newArrayList(updatedTaxFileIdMap.values()), Sets.newHashSet(unUpdatedTaxFileIdMap.values()));
        List<PreTaxDataBasicUnit> preTaxDataBasicUnits = Lists.newArrayList(preTaxDataBasicUnitMap.values());

        LOGGER.info("2---thread is [{}], task number is [{}], getPreTaxDataBasicUnitMap finish size is [{}], time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), preTaxDataBasicUnitMap.size(), stopwatch.elapsed().toMillis());

        // 将不再更新的个税基础数据挑选出来
        Set<Long> updateBoidSet = Sets.newHashSet(preTaxDataBasicUnitMap.keySet());
        Set<Long> abandonBoidSet = Sets.newHashSet(updatedTaxFileIdMap.keySet());
        abandonBoidSet.removeAll(updateBoidSet);
        Iterator<Map.Entry<Long, DynamicObject>> it = updateTaxDataBasicMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = it.next();
            if (abandonBoidSet.contains(entry.getKey())) {
                abandonedTaxDataBasicDys.add(entry.getValue());
                it.remove();
            }
        }

        // 先更新个税基础数据内的薪资个税档案对象,再比较各个对象是否改变
        List<InfoChangeDo> infoChangeDos = Lists.newArrayListWithExpectedSize(preTaxDataBasicUnits.size());
        Set<Long> noChangeTaxFileBoids = Sets.newHashSetWithExpectedSize(preTaxDataBasicUnits.size());

        LOGGER.info("3---thread is [{}], task number is [{}], before findLatestVersionByFileBoIdsAndDate, time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
        // Kept boids are left out of the version lookup, so their sub-entity references stay as
        // they are.
        List<Long> taxFileBoIds = Lists.newArrayList(preTaxDataBasicUnitMap.keySet());
        if (!CollectionUtils.isEmpty(unUpdatedTaxFileIdMap)) {
            taxFileBoIds.removeAll(unUpdatedTaxFileIdMap.keySet());
        }

        TaxPeriodEntity taxPeriodEntity = taxTaskEntity.getTaxPeriodEntity();
        Map<String, Map<Long, Long>> versionMap = TaxFileInfoServiceFactory.findLatestVersionByFileBoIdsAndDate("itc", taxFileBoIds, taxPeriodEntity.getStartDate(),
                taxPeriodEntity.getEndDate());
        LOGGER.info("4---thread is [{}], task number is [{}], after findLatestVersionByFileBoIdsAndDate, time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

        for (Map.Entry<Long, DynamicObject> entry : updateTaxDataBasicMap.entrySet()) {
            Long taxFileBoid = entry.getKey();
            DynamicObject taxDataBasicDy = entry.getValue();
            // Every key still in updateTaxDataBasicMap must have a unit; otherwise the lookup
            // returns null and dereferencing it fails.
            DynamicObject taxFileDy = preTaxDataBasicUnitMap.get(taxFileBoid).getTaxFileDy();
            // Uses the update variant of the system field setup, because these records already
            // exist.
            SitBaseUtil.initSystemProp4Update(taxDataBasicDy);
            setTaxDataBasicProperties(preTaxDataBasicUnitMap, infoChangeDos, noChangeTaxFileBoids, versionMap, taxFileDy, taxDataBasicDy);
        }

        // Kept records only go through comparison. Their fields and version references are not
        // rewritten.
        for (Map.Entry<Long, DynamicObject> entry : unUpdatedTaxDataBasic.entrySet()) {
            DynamicObject taxDataBasicDy = entry.getValue();
            SitBaseUtil.initSystemProp4Update(taxDataBasicDy);
            versionComparison(preTaxDataBasicUnitMap, infoChangeDos, noChangeTaxFileBoids, taxDataBasicDy);
        }

        LOGGER.info("5---thread is [{}], task number is [{}], after updating taxdatabasic dys, time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

        LOGGER.info("in doUpdateTaxDataBasic, updateTaxDataBasicMap.values() is:{}", (Object) updateTaxDataBasicMap.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        LOGGER.info("in doUpdateTaxDataBasic, infoChangeDos is:{}", infoChangeDos.toString());
        LOGGER.info("in doUpdateTaxDataBasic, noChangeTaxFileBoids is:{}", noChangeTaxFileBoids.toString());
        LOGGER.info("in doUpdateTaxDataBasic, preTaxDataBasicUnitMap. is:{}", preTaxDataBasicUnitMap.values().toString());
        // Updated and kept records get their change types together, so both share one
        // judgeKeyBizInfoChanged pass.
        List<DynamicObject> taxDataBasicDys = Lists.newArrayList(updateTaxDataBasicMap.values());
        if (!CollectionUtils.isEmpty(unUpdatedTaxDataBasic)) {
            taxDataBasicDys.addAll(unUpdatedTaxDataBasic.values());
        }
        determineChangeType(taxDataBasicDys, infoChangeDos, noChangeTaxFileBoids, preTaxDataBasicUnitMap);

        LOGGER.info("6---thread is [{}], task number is [{}], after determineChangeType, time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
        stopwatch.stop();
    }


    /**
     * 字段纪录对比，判断人员是否变动了相关的信息
     *
     * @param preTaxDataBasicUnitMap  -- 纪录个税基础对象的Map
     * @param infoChangeDos            -- 用来装载人员信息增量的数据
     * @param noChangeTaxFileBoids -- 关键信息未变动的薪资个税档案boid集合
     * @param taxDataBasicDy           -- 最新纪录的个税基础对象
     */
    private static void versionComparison(Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap, List<InfoChangeDo> infoChangeDos, Set<Long> noChangeTaxFileBoids, DynamicObject taxDataBasicDy) {
        // The active status is read from the record's own taxfile, and the record's boid must be
        // in the unit map. A file with no declare record adds nothing here and is made NEW later.
        Long taxFileBoid = taxDataBasicDy.getLong("taxfile.boid");
        String taxStatus = taxDataBasicDy.getString("taxfile.taxstatus");
        PreTaxDataBasicUnit preTaxDataBasicUnit = preTaxDataBasicUnitMap.get(taxFileBoid);
        DynamicObject lastDeclareRecord = preTaxDataBasicUnit.getLastDeclareRecord();
        // 没申报就没申报记录,不需要处理变化信息
        if (Objects.nonNull(lastDeclareRecord)) {
            //记录具体变动的字段,这里只要求能判断即可没有要求记录在filed
            InfoChangeDo infoChangeDo = new InfoChangeDo();
            infoChangeDo.setTaxFileBoId(taxFileBoid);
            //记录具体变动字段的新值 旧值
            Map<String, OldNewValue> data = Maps.newHashMapWithExpectedSize(TAXFILE_PROPS.length);
            boolean allEqual = true;
            for (String key : TAXFILE_PROPS) {
                OldNewValue oldNewValue = new OldNewValue();
                oldNewValue.setKey(key);
                Long currVId = 0L;
                // A DynamicObject value gives its id and a Long value is used as is. Anything
                // else, including a null sub-entity, counts as 0.
                Object obj = taxDataBasicDy.get(key);
                if (obj instanceof DynamicObject) {
                    currVId = ((DynamicObject) obj).getLong("id");
                } else if (obj instanceof Long) {
                    currVId = (Long) obj;
                }
                Long lastVId = lastDeclareRecord.getLong("taxdatabasicid." + key + ".id");
                // A single different field is enough to mark the file as changed. All fields are
                // still recorded.
                if (!currVId.equals(lastVId)) {
                    allEqual = false;
                }
                oldNewValue.setNewId(currVId);
                oldNewValue.setLastId(lastVId);

                data.put("itc_" + key, oldNewValue);
            }
            //申报关键属性相等且在职
            if (allEqual && YesOrNoEnum.YES.getCode().equals(taxStatus)) {
                noChangeTaxFileBoids.add(taxFileBoid);
            } else {
                infoChangeDo.setData(data);
                infoChangeDos.add(infoChangeDo);
            }
        }
    }


    /**
     * 将已经存在的个税基础数据转换为PreTaxDataBasicUnit
     *
     * @param data -- 个税基础数据List
     * @return List<PreTaxDataBasicUnit>
     */
    public static List<PreTaxDataBasicUnit> taxDataBasicDyList2PreTaxDataBasicUnitList(List<?> data) {
        // Empty or null input returns a new empty list.
        if (CollectionUtils.isEmpty(data)) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        List<DynamicObject> taxDataBasicDyList = Lists.newArrayListWithExpectedSize(data.size());
        for (Object obj : data) {
            // Every element must be a DynamicObject; any other type fails the cast.
            taxDataBasicDyList.add((DynamicObject) obj);
        }

        List<PreTaxDataBasicUnit> preTaxDataBasicUnitList = Lists.newArrayListWithExpectedSize(taxDataBasicDyList.size());
        // These units carry only the record. File version, boid and declare fields stay unset.
        for (DynamicObject taxDataBasicDy : taxDataBasicDyList) {
            PreTaxDataBasicUnit preTaxDataBasicUnit = new PreTaxDataBasicUnit();
            preTaxDataBasicUnit.setTaxDataBasic(taxDataBasicDy);
            preTaxDataBasicUnitList.add(preTaxDataBasicUnit);
        }

        return preTaxDataBasicUnitList;
    }

    /**
     * Removes declared records from the map in place. Unlike the other filters, the removed
     * records are dropped rather than moved elsewhere.
     */
    public static void filterUpdatedChangeTypeAndDeclareStatusTaxDataBasic(Map<Long, DynamicObject> unUpdatedTaxDataBasic) {
        if (CollectionUtils.isEmpty(unUpdatedTaxDataBasic)) {
            return;
        }

        Iterator<Map.Entry<Long, DynamicObject>> iterator = unUpdatedTaxDataBasic.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = iterator.next();
            DynamicObject taxDataBasicDy = entry.getValue();
            if (isDeclared(taxDataBasicDy)) {
                iterator.remove();
            }
        }
    }

    /**
     * A record counts as declared only when its stored declare status equals DECLARED.
     */
    private static boolean isDeclared(DynamicObject taxDataBasicDy) {
        return DeclareStatusEnums.DECLARED.getCode() == taxDataBasicDy.getInt(DECLARESTATUS);
    }


    /**
     * 过滤掉需要废弃的个税基础数据纪录
     *
     * @param taxDataBasicDysMap - 个税基础数据
     * @param abandonedTaxDataBasicDys - 需要废弃的个税基础数据
     */
    public static void filterAbandonedTaxDataBasic(Map<Long, DynamicObject> taxDataBasicDysMap,
                                                   List<DynamicObject> abandonedTaxDataBasicDys) {
        // Matching records move into the abandoned list and leave the map. Both collections are
        // changed in place.
        if (CollectionUtils.isEmpty(taxDataBasicDysMap)) {
            return;
        }

        Iterator<Map.Entry<Long, DynamicObject>> iterator = taxDataBasicDysMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = iterator.next();
            DynamicObject taxDataBasicDy = entry.getValue();
            if (isNeedabandonedTaxDataBasic(taxDataBasicDy)) {
                abandonedTaxDataBasicDys.add(taxDataBasicDy);
                iterator.remove();
            }
        }
    }

    /**
     * 是否需要将个税基础数据纪录移除出去
     *
     * @param taxDataBasicDy 个税基础数据纪录
     * @return true - 需要移除，false - 不需要移除
     */
    private static boolean isNeedabandonedTaxDataBasic(DynamicObject taxDataBasicDy) {
        // Abandon a record that is not in status E itself but whose tax file version is in E,
        // provided srcrefnum is NO_REF. Example: a record in C pointing at a file in E with NO_REF
        // is abandoned, while the same record with a reference is kept.
        if (!"E".equals(taxDataBasicDy.getString(STATUS)) && "E".equals(taxDataBasicDy.getString(TAX_FILE + "." + STATUS)) && SrcRefNumEnums.NO_REF.getCode().equals(taxDataBasicDy.getString(SRCREFNUM))) {
            return true;
        }
        return false;
    }
}
