/*
 * Static helpers for personal income tax files ("itc_taxfile") and their sub-records. They cover
 * queries through HRBaseServiceHelper, the province/city/county picker cascade on forms, applying
 * and releasing certificates for the people behind files, soft deletion of sub-information, import
 * lookups backed by caller-owned caches, choosing one employment record, mutex checks, and an
 * API-style bulk delete by person. The picker flow relies on getLevelByField and getQFilterByFlag
 * together, and certificate work goes from file ids to personindexid values to
 * SITCertCommonHelper. The bulk delete locks files with doLock, runs the delete operation, then
 * releases the locks in a finally block.
 */
package kd.sit.itc.business.taxfile;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxfile.impl.gather.AbstractInfoGather;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtaskguide.task.InitTaxDataBasicTask;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.EmpTypeEnum;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * Every member is static and the only field is the logger, so no state lives in the class; the
 * lookup caches used by the base-data methods are owned by the caller and passed in.
 */
public class TaxFileServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxFileServiceHelper.class);

    /**
     * Returns the person's most recent other tax file. It excludes the given id and keeps only
     * rows with status "C", the current version and datastatus "1", sorted by bsed descending, so
     * among two matches the one with the later bsed is returned. Returns null when nothing
     * matches.
     */
    public static DynamicObject findLatestOldFileOfPerson(long personId, long excludeTaxFileId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        List<QFilter> qFilters = new ArrayList<QFilter>(10);
        qFilters.add(new QFilter("id", "!=", excludeTaxFileId));
        qFilters.add(new QFilter("person.id", "=", personId));
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode()));
        qFilters.add(new QFilter("datastatus", "=", "1"));

        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo("itc_taxfile");
        // The select list is built from the entity's own metadata with DEFAULT_FILTER, so the
        // returned object carries that property set rather than only the id.
        String props = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);

        DynamicObject[] taxfiles = serviceHelper.query(props, qFilters.toArray(new QFilter[0]), "bsed desc");

        return ArrayUtils.isEmpty(taxfiles) ? null : taxfiles[0];
    }

    /**
     * Loads only fieldKey for the given ids, writes the same string into every loaded row and
     * saves them with update. Ids that match no row are simply absent from the loop, so no error
     * is raised for them.
     */
    private static void updateAfterModifyDyobjs(String entityId, List<Long> ids, String fieldKey, String value) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] dyobjs = serviceHelper.query(fieldKey, new QFilter[] {qFilter});
        for (DynamicObject dyobj : dyobjs) {
            dyobj.set(fieldKey, value);
        }
        serviceHelper.update(dyobjs);
    }

    /**
     * 附加其他信息
     *
     * @param taxFiles
     * @param taxFileOpContext
     * @return
     */
    public static BatchResult<DynamicObject> gatherExtraInfo(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext) {
        // A null or empty list returns a successful result with no data, and the context is never
        // touched.
        if (CollectionUtils.isEmpty(taxFiles)) {
            return new BatchResult<>(true, null);
        }

        // 排查档案信息
        taxFileOpContext.addExtraInfo(taxFiles.toArray(new DynamicObject[0]), e -> e.getLong("id"));

        // The file ids were registered on the context in the previous step, so the gatherers
        // reached through AbstractInfoGather can look these files up via taxFileOpContext.
        return AbstractInfoGather.gatherExtraInfo(taxFiles, taxFileOpContext);
    }

    /**
     * Maps an address field key to the division level used when querying bd_admindivision: the
     * top-level keys (regpermres, habitres, address, province) give 1, the city keys give 2, the
     * county keys give 3, and any other key gives 0. For example, "habitrescity" yields 2, which
     * getQFilterByFlag turns into level = 2. A null flag throws NullPointerException because a
     * switch on a String dereferences it.
     */
    public static int getLevelByField(String flag) {
        int level = 0;
        switch (flag) {
            case "regpermres":
            case "habitres":
            case "address":
            case "province":
                level = 1;
                break;
            case "regpermrescity":
            case "habitrescity":
            case "addresscity":
                level = 2;
                break;
            case "habitrescounty":
            case "regpermrescounty":
            case "addresscounty":
                level = 3;
                break;
            default:
                break;
        }
        return level;
    }

    /**
     * 校验是否为国家中国
     *
     * @param flag
     * @param countryId
     * @return
     */
    public static boolean validateIsBelongToChina(String flag, long countryId) {
        // Only the three top-level address keys can return true, and only when countryId equals
        // 1000001L. City, county and unknown keys always return false whatever the country id is.
        boolean isChina = false;
        switch (flag) {
            case "regpermres":
            case "habitres":
            case "address":
                // 中国地区
                if (1000001L == countryId) {
                    isChina = true;
                }
                break;
            default:
                break;
        }

        return isChina;
    }

    /**
     * Enforces the pick order province, then city, then county. A city key requires the matching
     * province field to be set on the form's data entity, and a county key requires the matching
     * city field. When the parent is unset it shows an error notification and returns false.
     * Top-level keys and unknown keys always return true.
     */
    public static boolean validateAdmindivisionIsEmpty(String field, IFormView formView) {
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        boolean flag = true;
        switch (field) {
            case "regpermrescity":
                if (null == dataEntity.get("regpermres")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择户籍所在地（省）。", "TaxFileServiceHelper_3",
                            "sit-itc-business", new Object[0]));
                }
                break;
            case "regpermrescounty":
                if (null == dataEntity.get("regpermrescity")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择户籍所在地（市）。", "TaxFileServiceHelper_4",
                            "sit-itc-business", new Object[0]));
                }
                break;
            case "habitrescity":
                if (null == dataEntity.get("habitres")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择经常居住地（省）。", "TaxFileServiceHelper_5",
                            "sit-itc-business", new Object[0]));
                }
                break;
            case "habitrescounty":
                if (null == dataEntity.get("habitrescity")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择经常居住地（市）。", "TaxFileServiceHelper_6",
                            "sit-itc-business", new Object[0]));
                }
                break;
            case "addresscity":
                if (null == dataEntity.get("address")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择联系地址（省）。", "TaxFileServiceHelper_7",
                            "sit-itc-business", new Object[0]));
                }
                break;
            case "addresscounty":
                if (null == dataEntity.get("addresscity")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择联系地址（市）。", "TaxFileServiceHelper_8",
                            "sit-itc-business", new Object[0]));
                }
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * Builds the picker filter from rows at the given level that are enabled. City and county keys
     * are further limited to children of the parent currently chosen on the form. For example,
     * "regpermrescounty" with level 3 gives level = 3 AND enable = "1" AND parent.id = the id held
     * in regpermrescity. Top-level keys get no parent restriction.
     */
    public static QFilter getQFilterByFlag(String flag, int level, IFormView formView) {
        QFilter qFilter = new QFilter("level", "=", level);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        switch (flag) {
            case "regpermrescity":
            case "regpermrescounty":
            case "habitrescity":
            case "habitrescounty":
            case "addresscity":
            case "addresscounty":
                // The parent lookup is delegated so the key-to-parent table lives only in the
                // two-argument overload.
                qFilter.and(getQFilterByFlag(flag, dataEntity));
                break;
            default:
                break;
        }
        return qFilter;
    }

    /**
     * 根据关联的名称从主表进行过滤
     *
     * @param flag
     * @param dataEntity
     * @return
     */
    public static QFilter getQFilterByFlag(String flag, DynamicObject dataEntity) {
        // Each city or county key maps to the id path of its parent field on the form data; the
        // table is rebuilt on every call. Only these six keys have entries, and the three-argument
        // overload passes only them.
        Map<String, String> filterMap = new HashMap<>(16);
        filterMap.put("regpermrescity", "regpermres.id");
        filterMap.put("regpermrescounty", "regpermrescity.id");
        filterMap.put("habitrescity", "habitres.id");
        filterMap.put("habitrescounty", "habitrescity.id");
        filterMap.put("addresscity", "address.id");
        filterMap.put("addresscounty", "addresscity.id");

        // The parent's id is read from the entity and becomes the parent.id condition, so the
        // picker lists only direct children of that division.
        return new QFilter("parent.id", "=", dataEntity.getLong(filterMap.get(flag)));
    }

    /**
     * Reports whether any tax task referenced by this file's tax data is still in taskstatus "0".
     * It first collects the distinct taxtask ids from the itc_taxdata rows that match the file and
     * the optional extra filter. It then loads those tasks and stops at the first one in status
     * "0". No tax data, or no task in that status, gives false.
     */
    public static boolean validateTaxDataStatus(long taxFileId, QFilter qFilter) {
        boolean flag = false;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdata");
        QFilter filter = new QFilter("taxfile", "=", taxFileId);
        // A null extra filter leaves only the file condition.
        if (null != qFilter) {
            filter.and(qFilter);
        }
        DynamicObject[] taxDataDyObj = serviceHelper.query("taxtask.id", new QFilter[] {filter});
        // 任务ID带去过滤计算状态-----------------------------------
        Set<Long> taxTaskIdsSet = new HashSet<Long>(16);
        // The set removes duplicate task ids, so each task is queried once even when many tax data
        // rows point to it.
        for (DynamicObject dynamicObject : taxDataDyObj) {
            long taxTaskId = dynamicObject.getLong("taxtask.id");
            taxTaskIdsSet.add(taxTaskId);
        }

        // 存在任务状态为0的个税任务时返回true
        if (!taxTaskIdsSet.isEmpty()) {
            HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");
            QFilter taskFilter = new QFilter("id", "in", taxTaskIdsSet);
            DynamicObject[] taxTaskDyObj = taxTaskHelper.query("id,taskstatus", new QFilter[] {taskFilter});
            for (DynamicObject dynamicObject : taxTaskDyObj) {
                if (HRStringUtils.equals("0", dynamicObject.getString("taskstatus"))) {
                    flag = true;
                    return flag;
                }
            }
            return flag;
        }
        return flag;
    }

    /**
     * 根据pageId和档案ID查询是否存在dyobj
     */
    public static DynamicObject queryRealteDynamicObject(String pageNum, long taxFileId) {
        // pageNum is used as the entity name and is filtered on its taxfile field;
        // loadDynamicObject returns a single object for that filter.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNum);
        QFilter filter = new QFilter("taxfile", "=", taxFileId);
        return serviceHelper.loadDynamicObject(filter);
    }

    /**
     * 获取当前页面关联的子页面
     */
    public static Map<String, IFormView> getChildFormView(IFormView view) {
        // Reads the "pageids" map cached on the parent page, which maps a key to a child page id.
        // Each id is resolved to a view without plugins, and the method returns key to view only
        // for children that are currently open, so closed children are missing from the result.
        HRPageCache pageCache = new HRPageCache(view);
        Map<String, String> pageIds = pageCache.get("pageids", Map.class);
        Map<String, IFormView> childViewMap = new HashMap<>(16);
        LOGGER.info("pageIds is {}", pageIds.toString());
        // The lookup uses the entry's key against the same map, so it resolves to the entry's own
        // page id.
        for (Map.Entry<String, String> pageNumber : pageIds.entrySet()) {
            IFormView baseView = view.getViewNoPlugin(pageIds.get(pageNumber.getKey()));
            // 关联的子页面没有打开,即没有plugin
            if (baseView == null) {
                continue;
            }
            childViewMap.put(pageNumber.getKey(), baseView);
        }
        return childViewMap;
    }

    public static void openAdmindivision(BeforeF7SelectEvent event, IFormView view, String fieldKey) {
        // Reconfigures the F7 list that is about to open so it shows bd_admindivision rows. It
        // sets the custom params id and countryId to 1000001L and applies the level, enabled and
        // parent filter for fieldKey plus country.id = 1000001L. The form is then shown on the
        // view.
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        param.setBillFormId("bd_admindivision");
        param.setCustomParam("id", 1000001L);
        // 判断国家
        param.setCustomParam("countryId", 1000001L);
        ListFilterParameter listFilterParameter = param.getListFilterParameter();
        // 先判断当前操作字段
        int level = TaxFileServiceHelper.getLevelByField(fieldKey);
        QFilter qFilter = TaxFileServiceHelper.getQFilterByFlag(fieldKey, level, view);
        // 默认中国
        qFilter.and(new QFilter("country.id", "=", 1000001L));
        listFilterParameter.setFilter(qFilter);
        view.showForm(param);
    }

    /**
     * 根据人员档案id或人员档案ids,获取相关人员档案对应的人员 or 人员档案索引，其结构为personID=>pIID or pIID=>personID
     *
     * @param property
     * @param params
     * @return
     */
    public static Map<Long, Long> getPersonIdOrPIDs(String property, List<Long> params) {
        // property names the hrpi_person column that params are matched against, for example
        // "personindexid" from getReleasePids. Only current-version rows are considered. The map
        // is always keyed by hrpi_person id with personindexid as the value, and a duplicate id
        // keeps the first value seen. When nothing matches, the result is null rather than an
        // empty map.
        Map<Long, Long> map = null;
        HRBaseServiceHelper service = new HRBaseServiceHelper("hrpi_person");
        QFilter qFilter = new QFilter(property, "in", params);
        qFilter.and("iscurrentversion", "=", "1");
        DynamicObject[] dys = service.query("id,personindexid", new QFilter[] {qFilter});
        if (ArrayUtils.isNotEmpty(dys)) {
            map = Arrays.stream(dys).collect(Collectors.toMap(dy -> {
                return dy.getLong("id");
            }, (dy) -> {
                return dy.getLong("personindexid");
            }, (k1, k2) -> {
                return k1;
            }));
        }
        return map;
    }

    /**
     * 查询出档案对应的人员信息
     *
     * @param taxFileIds
     * @return
     */
    public static DynamicObject[] findPersonInfo(List<Long> taxFileIds) {
        // Only files whose taxregion id is 1000001L are returned, so ids of files in other regions
        // drop out without notice. The select gives id, number and the person's id and
        // personindexid for the certificate methods.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter qFilter = new QFilter("id", "in", taxFileIds);
        qFilter.and("taxregion.id", "=", 1000001L);
        return serviceHelper.query("id,number,person,person.id,person.personindexid", new QFilter[] {qFilter});
    }

    /**
     * 获取报送人员PID
     *
     * @param taxFileIds
     * @return
     */
    public static List<Long> getApplyPids(List<Long> taxFileIds) {
        // Collects the distinct person.personindexid values of the files; duplicates collapse
        // through the set. Returns null when no file passes findPersonInfo.
        DynamicObject[] dys = findPersonInfo(taxFileIds);
        if (ArrayUtils.isEmpty(dys)) {
            return null;
        }
        Set<Long> pids = Arrays.stream(dys).map((dy) -> {
            return dy.getLong("person.personindexid");
        }).collect(Collectors.toSet());
        return new ArrayList<>(pids);
    }

    /**
     * 获取退回人员PID
     */
    public static List<Long> getReleasePids(List<Long> taxFileIds, Long countryId) {
        // Starts from the distinct personindexids of the files being released and removes any
        // whose person still has another effective file, so that person's certificate is kept. It
        // maps personindexid to current person ids, asks getCurFileEffectPersonIds which of those
        // persons have other effective files, and drops their personindexid. Example: files for
        // pids 11 and 12, where the person behind 12 has another effective file, give [11].
        // Returns an empty list when no file matches.
        DynamicObject[] dys = findPersonInfo(taxFileIds);
        if (ArrayUtils.isEmpty(dys)) {
            return Collections.emptyList();
        }
        Set<Long> pids = Arrays.stream(dys).map((dy) -> {
            return dy.getLong("person.personindexid");
        }).collect(Collectors.toSet());
        // File numbers are gathered so that the next query can also find other versions that share
        // a number with these files.
        List<String> numbers = Arrays.stream(dys).map((dy) -> {
            return dy.getString("number");
        }).collect(Collectors.toList());
        Map<Long, Long> map = getPersonIdOrPIDs("personindexid", new ArrayList<>(pids));
        if (map != null) {
            List<Long> allPersonids = new ArrayList<>(map.keySet());
            LOGGER.info("TaxFileServiceHelper.getPersonIdOrPIDs allPersonids is {}", allPersonids);
            List<Long> dellist = getCurFileEffectPersonIds(taxFileIds, allPersonids, numbers, countryId);
            if (dellist != null && !dellist.isEmpty()) {
                LOGGER.info("query other personid dellist is {}", dellist);
                dellist.forEach((id) -> {
                    // map links each person id back to its personindexid; removing that pid means
                    // no release is requested for that person.
                    if (pids.contains(map.get(id))) {
                        pids.remove(map.get(id));
                    }
                });
            }
        }
        return new ArrayList<>(pids);
    }

    /**
     * Finds other files that still count as effective. These are either files of the given persons
     * under a different number, or files with the same numbers but other ids. Both kinds must
     * match the region, taxstatus "1" and status "C". A row counts when it is the current version,
     * or when it is a non-current version whose bsed is after today and whose datastatus is "0".
     * Returns the person ids of counting rows, which may repeat, or null when the query finds
     * nothing.
     */
    public static List<Long> getCurFileEffectPersonIds(List<Long> taxFileIds, List<Long> personIds, List<String> numbers, Long countryId) {
        List<Long> resultList = null;
        Date today = SITDateTimeUtils.getTodayDateWithoutTime();
        HRBaseServiceHelper fileService = new HRBaseServiceHelper("itc_taxfile");
        QFilter filter = (new QFilter("person.id", "in", personIds)).and(new QFilter("number", "not in", numbers))
            .and(new QFilter("taxregion.id", "=", countryId)).and(new QFilter("taxstatus", "=", "1"))
            .and(new QFilter("status", "=", "C"));
        QFilter qfilter = (new QFilter("id", "not in", taxFileIds)).and(new QFilter("number", "in", numbers))
            .and(new QFilter("taxregion.id", "=", countryId)).and(new QFilter("taxstatus", "=", "1"))
            .and(new QFilter("status", "=", "C"));
        // filter.or(qfilter) joins the two conditions so a single query covers both kinds of file.
        DynamicObject[] fileDys =
            fileService.query("id,person,person.id,iscurrentversion,bsed,datastatus", new QFilter[] {filter.or(qfilter)});
        if (ArrayUtils.isNotEmpty(fileDys)) {
            resultList = Arrays.stream(fileDys).filter((dy) -> {
                Boolean iscurrentversion = dy.getBoolean("iscurrentversion");
                Date bsed = dy.getDate("bsed");
                String datastatus = dy.getString("datastatus");
                // Example: a non-current row with bsed tomorrow and datastatus "0" counts, while
                // the same row with bsed yesterday does not.
                return iscurrentversion || !iscurrentversion && bsed.after(today) && datastatus.equals("0");
            }).map((dy) -> {
                return dy.getLong("person.id");
            }).collect(Collectors.toList());
        }
        return resultList;
    }

    public static List<Long> getApplyOrReleasePids(List<Long> taxFileIds, Long countryId) {
        return getApplyPids(taxFileIds);
    }

    /**
     * Resolves the files' pids and, only when there are any, looks up the app info for 1000001L
     * and updates certificates for those pids under "itc_taxfile". A null or empty pid list makes
     * no remote call.
     */
    public static void applyPersonCert(List<Long> taxFileIds) {
        LOGGER.info("TaxFileServiceHelper.applyPersonCert taxFileIds is {}", taxFileIds);
        List<Long> pids = getApplyPids(taxFileIds);
        if (!CollectionUtils.isEmpty(pids)) {
            LOGGER.info("TaxFileServiceHelper.applyPersonCert pids is {}", pids);
            Long countryId = 1000001L;
            DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(countryId);
            SITCertCommonHelper.updateCert(appInfo.getString("app.id"), "itc_taxfile", pids);
        }
    }

    /**
     * Follows the same path as applyPersonCert but uses getReleasePids, so persons who still have
     * another effective file are removed before releaseCert is called.
     */
    public static void releasePersonCert(List<Long> taxFileIds) {
        LOGGER.info("TaxFileServiceHelper.releasePersonCert taxFileIds {}", taxFileIds);
        Long countryId = 1000001L;
        List<Long> pids = getReleasePids(taxFileIds, countryId);
        if (!CollectionUtils.isEmpty(pids)) {
            LOGGER.info("TaxFileServiceHelper.releasePersonCert pids {}", pids);
            DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(countryId);
            SITCertCommonHelper.releaseCert(appInfo.getString("app.id"), "itc_taxfile", pids);
        }
    }

    /**
     * Splits the files by taxstatus: "0" goes to release and any other value goes to apply. Both
     * steps run inside one required transaction, release first. A failure in either marks the
     * transaction for rollback and rethrows, and the handle is always closed. Example: file 1 with
     * taxstatus "0" and file 2 with taxstatus "1" give release [1], then apply [2].
     */
    public static void calEffectingTaxFileCertByTaxFileId(List<Long> taxFileIdList) {
        LOGGER.info("TaxFileServiceHelper calEffectingTaxFileCertByTaxFileId start... taxFileIdList={}", taxFileIdList);
        if (CollectionUtils.isEmpty(taxFileIdList)) {
            return;
        }
        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter filter = new QFilter("id", "in", taxFileIdList);
        DynamicObject[] dynamicObjects = taxFileHelper
            .query("id,taxstatus,number,employment,employment.boid,employment.sourcevid", new QFilter[] {filter});
        // Ids that match no file leave both lists empty, and no transaction is opened.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            final List<Long> stopTaxIds = Lists.newArrayListWithCapacity(dynamicObjects.length);
            final List<Long> normalTaxIds = Lists.newArrayListWithCapacity(dynamicObjects.length);
            Arrays.stream(dynamicObjects).forEach(obj -> {
                if ("0".equals(obj.getString("taxstatus"))) {
                    stopTaxIds.add(obj.getLong("id"));
                } else {
                    normalTaxIds.add(obj.getLong("id"));
                }
            });

            TXHandle tx = TX.required();
            try {
                LOGGER.info("TaxFileCertUpdateTask update cert,release cert fileids:{0} -  apply person cert fileids:{1} ", stopTaxIds,
                    normalTaxIds);
                releasePersonCert(stopTaxIds);
                applyPersonCert(normalTaxIds);
            } catch (Exception e) {
                LOGGER.error("TaxFileCertUpdateTask releaseOrApplyCert data fail", e);
                tx.markRollback();
                throw e;
            } finally {
                tx.close();
            }
        }
        LOGGER.info("TaxFileServiceHelper calEffectingTaxFileCertByTaxFileId end...");
    }

    /**
     * Selects itc_taxdatabasic rows either through the list's current filter (export all) or by
     * the selected ids. It keeps rows whose file taxstatus is "1" and verifies certificates
     * for those files. The file id list can repeat an id when several basic rows share a file.
     * Returns null when no such file exists.
     */
    public static Map<String, Object> verifyCertForTaxFileFromBasic(BillList billList, boolean isExportAll, List<Long> selectIds) {
        List<QFilter> basicFilters;
        if (isExportAll) {
            FilterParameter para = billList.generalFilterParameter();
            basicFilters = para.getQFilters();
        } else {
            basicFilters = Lists.newArrayList(new QFilter("id", "in", selectIds));
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        DynamicObject[] basicQuery = serviceHelper.query("id,taxfile.id,taxfile.taxstatus", basicFilters.toArray(new QFilter[0]));
        // The taxfile.taxstatus code decides which basic rows pass; rows whose file status is not
        // "1" are left out of the verification.
        List<Long> fileIds = Arrays.stream(basicQuery).filter(obj -> "1".equals(obj.getString("taxfile.taxstatus"))).map(obj -> obj.getLong("taxfile.id"))
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(fileIds)) {
            return null;
        }

        return verifyCertForTaxFile(fileIds);
    }

    /**
     * Only files in status "C" contribute their personindexid. Returns null when none qualify or
     * when no app info exists for 1000001L; otherwise returns the map from
     * SITCertCommonHelper.verifyCert.
     */
    public static Map<String, Object> verifyCertForTaxFile(List<Long> selectIds) {
        QFilter fileFilter = new QFilter("id", "in", selectIds);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        DynamicObject[] dys = serviceHelper.query("id,person.personindexid,status", new QFilter[] {fileFilter});
        List<Long> releasePersonIndexIds = new ArrayList<>(dys.length);
        for (DynamicObject dy : dys) {
            if ("C".equals(dy.getString("status"))) {
                releasePersonIndexIds.add(dy.getLong("person.personindexid"));
            }
        }

        if (CollectionUtils.isEmpty(releasePersonIndexIds)) {
            return null;
        }
        DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(1000001L);
        if (appInfo == null) {
            return null;
        }
        return SITCertCommonHelper.verifyCert(appInfo.getString("app.id"), "itc_taxfile", releasePersonIndexIds);
    }

    /**
     * 在符合导入的条件下，检查主表必录字段是否有为空的值，有，则不能导入，最后组装出错误提示信息并返回
     *
     * @param iitPerson
     * @param dataSource
     * @return
     */
    public static String validatePersonMustInput(DynamicObject iitPerson, String dataSource) {
        // Walks every property of the person object's type, skipping taxcrdltype and non-mandatory
        // ones. It collects the display names of mandatory properties whose value is null or the
        // empty string, joined by the localized separator. dataSource "0" and "-1" choose between
        // two message wordings. Any other value, or no missing field, returns an empty message.
        // Example: missing fields a and b give "a、b" inside the message with the person's name and
        // number.
        StringBuilder fieldsName = new StringBuilder();
        String split = ResManager.loadKDString("、", "TaxFilePlugin_17", "sit-itc-formplugin", new Object[0]);
        for (IDataEntityProperty property : iitPerson.getDataEntityType().getProperties()) {
            // taxcrdltype是临时字段
            if ("taxcrdltype".equals(property.getName()) || !isMustInput(property)) {
                continue;
            }

            // A value counts as missing only when it is null or exactly the empty string; a zero
            // or a blank with spaces passes.
            if (iitPerson.get(property) == null || "".equals(iitPerson.get(property))) {
                fieldsName.append(property.getDisplayName()).append(split);
            }

        }
        String failMsg = "";
        if (!Strings.isNullOrEmpty(fieldsName.toString())) {
            int length = fieldsName.length();
            // Removes exactly one trailing separator, using the separator's own length, so a
            // multi-character separator from the resource is trimmed correctly.
            fieldsName.delete(length - split.length(), length);
            if (StringUtils.equals(dataSource, "0")) {

                failMsg = MessageFormat.format(ResManager.loadKDString("{0}（工号{1}）的人员信息“{2}”未维护，无法选中。",
                    "TaxFileServiceHelper_9", "sit-itc-business", new Object[0]), iitPerson.getString("name"),
                    iitPerson.getString("number"), fieldsName);

            } else if (StringUtils.equals(dataSource, "-1")) {
                failMsg = MessageFormat.format(ResManager.loadKDString("{0}（工号{1}）的人员信息“{2}”未维护。",
                    "TaxFileServiceHelper_10", "sit-itc-business", new Object[0]), iitPerson.getString("name"),
                    iitPerson.getString("number"), fieldsName);
            }

        }
        return failMsg;
    }

    /**
     * Only FieldProp and BasedataProp are asked for their mandatory flag here; every other
     * property kind is treated as optional.
     */
    private static boolean isMustInput(IDataEntityProperty property) {
        if (property instanceof FieldProp) {
            return ((FieldProp)property).isMustInput();
        }
        if (property instanceof BasedataProp) {
            return ((BasedataProp)property).isMustInput();
        }
        return false;
    }

    /**
     * 1.判断引用：计算状态为非未计算、不带参申报状态不微已申报 2.判断相关单据 3.公共删除
     */

    public static BaseResult<?> deleteTaxFileSubInfo(Long taxFileId, String entityName, String displayName) {
        // 境外人员
        if ("itc_overseasperson".equals(entityName)) {
            // 对于为中国国籍的人增加判断，非中国国籍不能执行此操作
            HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");
            // For overseas-person info, the file is found by boid and the clear is refused unless
            // its nationality id is 1010L. The refusal message names the nationality. When no file
            // is found, this check is skipped.
            QFilter taxFileFilter = new QFilter("boid", "=", taxFileId);
            DynamicObject taxFile = helper.queryOne("status,pernontsprop.nationality.id,pernontsprop.nationality.name",
                new QFilter[] {taxFileFilter});
            if (null != taxFile && 1010L != taxFile.getLong("pernontsprop.nationality.id")) {
                return BaseResult.fail(ResManager.loadKDString("国籍（地区）是{0}，不能清空境外人员信息。", "TaxFileServiceHelper_21",
                    "sit-itc-business", taxFile.getString("pernontsprop.nationality.name")));
            }
        }
        // Loads every sub-record of the file, matched by the file's boid, that is not in status
        // "E". Only the first row's status is read, so all rows take the same path: none found
        // fails, "B" fails as submitted, "C" first checks task references, "A" is hard-deleted,
        // and any other status is marked "E".
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("taxfile.boid", "=", taxFileId);
        QFilter statusFilter = new QFilter("status", "!=", "E");
        DynamicObject[] dys = helper.query("boid,id,status,taxfile.pernontsprop.nationality", new QFilter[] {filter, statusFilter});

        if (null == dys || dys.length == 0) {
            return BaseResult.fail(ResManager.loadKDString("当前档案信息可能被删除，请检查。", "TaxFileServiceHelper_22",
                "sit-itc-business", new Object[0]));
        }

        Set<Long> pIds = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        String status = dys[0].getString("status");
        if ("B".equals(status)) {
            return BaseResult.fail(ResManager.loadKDString("已提交的数据不可删除。", "TaxFileServiceHelper_13",
                "sit-itc-business", new Object[0]));
        }

        // The array stays empty unless status is "C", so the save of basic rows further down only
        // happens for records that passed getSubInfoUsedByTask.
        DynamicObject[] taxDataBasics = new DynamicObject[] {};
        if ("C".equals(status)) {
            // A referenced sub-record stops the whole clear before any write, and the message from
            // the check is passed on.
            BaseResult<DynamicObject[]> result = getSubInfoUsedByTask(pIds, taxFileId, entityName, displayName);
            if (!result.isSuccess()) {
                return BaseResult.fail(result.getMessage());
            }
            taxDataBasics = result.getData();
        }
        // The writes run in a new transaction. Any failure marks it for rollback and is rethrown
        // as a KDBizException with a localized message, and the handle is closed in every case.
        TXHandle txHandle = TX.requiresNew();
        try {
            if ("A".equals(status)) {
                helper.deleteByFilter(new QFilter[] {new QFilter("id", "in", pIds)});
            } else {
                // Non-draft rows are kept but set to "E", which the status != "E" filters in this
                // class then exclude. The basic rows whose references were zeroed are saved in the
                // same transaction.
                for (DynamicObject entry : dys) {
                    entry.set("status", "E");
                }
                helper.save(dys);
                if (null != taxDataBasics && taxDataBasics.length > 0) {
                    helper = new HRBaseServiceHelper("itc_taxdatabasic");
                    helper.save(taxDataBasics);
                }
            }
            return BaseResult.success(null);
        } catch (Exception e) {
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("删除失败，发生异常。", "TaxFileSubInfoList_0",
                "sit-itc-formplugin", new Object[0])), new Object[0]);
        } finally {
            txHandle.close();
        }
    }

    /**
     * Chooses the itc_taxdatabasic reference field that matches the entity (investor,
     * overseasperson, bankcard or specialinfo); any other entity fails with the "may be deleted"
     * message. Basic rows in status "C" pointing at these sub-records block the clear when any has
     * a srcrefnum other than NO_REF or a declarestatus of YES. Otherwise the reference is set to
     * 0L on each row, and the rows are returned for the caller to save. No referencing rows gives
     * success with an empty array.
     */
    private static BaseResult<DynamicObject[]> getSubInfoUsedByTask(Set<Long> pIds, Long taxFileId, String entityName, String displayName) {
        QFilter filter = null;
        String property = null;
        switch (entityName) {
            case "itc_investor":
                filter = new QFilter("investor", "in", pIds);
                property = "investor";
                break;
            case "itc_overseasperson":
                filter = new QFilter("overseasperson", "in", pIds);
                property = "overseasperson";
                break;
            case "itc_bankcard":
                filter = new QFilter("bankcard", "in", pIds);
                property = "bankcard";
                break;
            case "itc_specialinfo":
                filter = new QFilter("specialinfo", "in", pIds);
                property = "specialinfo";
                break;
            default:
                break;
        }

        if (null == filter) {
            return BaseResult.fail(ResManager.loadKDString("当前档案信息可能被删除，请检查。", "TaxFileServiceHelper_11",
                "sit-itc-business", new Object[0]));
        }

        QFilter statusFilter = new QFilter("status", "=", "C");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        // The reference field is selected along with id, srcrefnum and declarestatus, so it is
        // present on the loaded objects when it is reset to 0L.
        DynamicObject[] taxDataBasics = helper.query("id,srcrefnum,declarestatus," + property, new QFilter[] {filter, statusFilter});

        if (null != taxDataBasics && taxDataBasics.length != 0) {
            if (checkCalStatus(taxDataBasics) || checkPersonDeclare(taxDataBasics)) {
                return BaseResult.fail(ResManager.loadKDString("{0}已被个税任务引用，不能清空。", "TaxFileServiceHelper_15",
                    "sit-itc-business", displayName));
            } else {
                for (DynamicObject taxDataBasic : taxDataBasics) {
                    taxDataBasic.set(property, 0L);
                }
            }
        } else {
            return BaseResult.success(new DynamicObject[0]);
        }
        return BaseResult.success(taxDataBasics);
    }

    /**
     * Returns true as soon as one row's srcrefnum differs from NO_REF's code; an empty array gives
     * false.
     */
    private static boolean checkCalStatus(DynamicObject[] taxDataBasics) {
        boolean result = false;
        for (DynamicObject dynamicObject : taxDataBasics) {
            if (!SrcRefNumEnums.NO_REF.getCode().equals(dynamicObject.getString("srcrefnum"))) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns true as soon as one row's declarestatus equals YES's code; an empty array gives
     * false.
     */
    private static boolean checkPersonDeclare(DynamicObject[] taxDataBasics) {
        boolean result = false;
        for (DynamicObject dynamicObject : taxDataBasics) {
            if (YesOrNoEnum.YES.getCode().equals(dynamicObject.getString("declarestatus"))) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * 批量获取导入基础数据
     *
     * @param entities
     * @return
     */
    public static Map<String, Map<String, DynamicObject>> getBaseDataMap(List<String> entities) {
        // For each entity name, loads rows with status "C" that are enabled, with id and number,
        // and indexes them by number; a repeated number keeps the last row loaded. A name listed
        // twice is queried twice, and computeIfAbsent merges both results into the same inner map.
        Map<String, Map<String, DynamicObject>> baseDataMap = Maps.newHashMapWithExpectedSize(entities.size());
        for (String entity : entities) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("enable", "=", "1");
            DynamicObject[] query = helper.query("id,number", new QFilter[] {filter});
            Map<String, DynamicObject> objectMap =
                baseDataMap.computeIfAbsent(entity, k -> Maps.newHashMapWithExpectedSize(query.length));
            for (DynamicObject object : query) {
                objectMap.put(object.getString("number"), object);
            }
        }

        return baseDataMap;
    }

    public static DynamicObject[] getDynamicObject(HRBaseServiceHelper serviceHelper, String selectProperties, QFilter[] filters) {
        return serviceHelper.query(selectProperties, filters);
    }

    /**
     * Fills a cache owned by the caller on first use. When the entity's map is missing or empty,
     * it loads all rows with status "C" that are enabled, with extra filters for hbss_empgroup
     * (bussinessfield 107030L) and hrpi_perbankcard (isdelete "0"). It then answers by id. An
     * entity with no qualifying rows stays empty and is queried again on every call. An unknown id
     * returns null.
     */
    public static DynamicObject getBaseDataById(String entity, Long pk, Map<String, Map<Long, DynamicObject>> baseDataMap) {
        Map<Long, DynamicObject> entityMap = baseDataMap.get(entity);
        if (CollectionUtils.isEmpty(entityMap)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("enable", "=", "1");
            if (StringUtils.equals("hbss_empgroup", entity)) {
                filter.and("bussinessfield.id", "=", 107030L);
            }
            if (StringUtils.equals("hrpi_perbankcard", entity)) {
                filter.and("isdelete", "=", "0");
            }
            DynamicObject[] query = helper.query("id,number", new QFilter[] {filter});
            // When an empty inner map already exists, computeIfAbsent returns it and the loop
            // fills it in place.
            entityMap = baseDataMap.computeIfAbsent(entity, k -> Maps.newHashMapWithExpectedSize(query.length));
            for (DynamicObject object : query) {
                entityMap.put(object.getLong("id"), object);
            }
        }
        return entityMap.get(pk);
    }

    /**
     * Uses the same lazy id cache as getBaseDataById but without entity-specific filters and with
     * a wider select list (country, fullname, level, longnumber, masterid, parent and others). If
     * both methods share one baseDataMap for the same entity, the field set loaded first is the
     * one kept.
     */
    public static DynamicObject getAreaInfo(String entity, Long pk, Map<String, Map<Long, DynamicObject>> baseDataMap) {
        Map<Long, DynamicObject> entityMap = baseDataMap.get(entity);
        if (CollectionUtils.isEmpty(entityMap)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("enable", "=", "1");
            DynamicObject[] query = helper.query("id,country.id,fullname,level,longnumber,masterid,name,number,parent.id", new QFilter[] {filter});
            entityMap = baseDataMap.computeIfAbsent(entity, k -> Maps.newHashMapWithExpectedSize(query.length));
            for (DynamicObject object : query) {
                entityMap.put(object.getLong("id"), object);
            }
        }
        return entityMap.get(pk);
    }

    /**
     * Converts any value to a Date through BaseDataConverter and normalizes it with the pattern
     * yyyy-MM-dd. Every failure, checked or unchecked, yields null instead of an exception, so
     * callers must treat null as both "no value" and "unparseable".
     */
    public static Date convert(Object obj) {
        Date empDate = null;
        try {
            empDate =
                SITDateTimeUtils.formatDateToDate(BaseDataConverter.convert(obj, Date.class), "yyyy-MM-dd");
        } catch (ParseException pex) {
            empDate = null;
        } catch (Exception ex) {
            empDate = null;
        }

        return empDate;
    }

    /**
     * 获取最新任职经历HR
     *
     * @param personNumber
     * @return
     */
    public static Map<String, List<DynamicObject>> getEmpposorgrelByPersonNumber(Set<String> personNumber) {
        // The result comes entirely from getExperiences, keyed by employee number.
        return getExperiences(personNumber);
    }

    /**
     * @Description 获取最新任职经历
     */
    private static Map<String, List<DynamicObject>> getExperiences(Set<String> personNumber) {
        // Builds the filter with getQFilter, fetches hrpi_empposorgrel rows through the HRPI
        // person sync microservice, and groups them by employee.empnumber. A KDBizException from
        // the remote call is logged and rethrown wrapped with its message. An empty answer gives
        // an empty map.
        DynamicObject[] personExperiencesFromDB;
        try {
            String selectFields = "id,number,employee,person,businessstatus,islatestrecord,startdate,enddate,createtime";
            QFilter qFilter = getQFilter(personNumber);
            personExperiencesFromDB =
                (DynamicObject[])SITMServiceUtils.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo",
                    new Object[] {selectFields, qFilter, "hrpi_empposorgrel"});
        } catch (KDBizException exception) {
            LOGGER.error(MessageFormat.format("axFileServiceHelper-getExperiences listFieldsFilterInfo exception:{0}", exception));
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()), new Object[0]);
        }
        if (ArrayUtils.isEmpty(personExperiencesFromDB)) {
            return new HashMap<>(1);
        }
        Map<String, List<DynamicObject>> personExperiencesMap =
            Arrays.stream(personExperiencesFromDB).collect(Collectors.groupingBy((personExperience) -> {
                return personExperience.getString("employee.empnumber");
            }));
        return personExperiencesMap;
    }

    /**
     * Works in two steps. It first resolves the numbers to hrpi_employee ids that are current,
     * valid and the latest record. It then returns a filter for primary, current, valid employment
     * records of those employees. When the number set is empty or no employee matches, the
     * always-false "1 != 1" filter is used, so the downstream query returns nothing rather than
     * everything.
     */
    private static QFilter getQFilter(Set<String> personNumber) {
        QFilter defaultFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        defaultFilter.and(new QFilter("datastatus", "=", "1"));
        defaultFilter.and(new QFilter("islatestrecord", "=", "1"));
        if (CollectionUtils.isEmpty(personNumber)) {
            // Without this, an empty number set would leave the employee query unrestricted by
            // number and match every employee.
            defaultFilter.and(QFilter.of("1 != 1"));
        } else {
            defaultFilter.and(new QFilter("empnumber", "in", personNumber));
        }
        // 再看下涉及的员工
        HRBaseServiceHelper empHelper = new HRBaseServiceHelper("hrpi_employee");
        DynamicObject[] dys = empHelper.query("id,empnumber", new QFilter[] {defaultFilter});
        if (ArrayUtils.isEmpty(dys)) {
            return QFilter.of("1 != 1");
        }
        Set<Long> employeeIds = Arrays.stream(dys).map((dy) -> {
            return dy.getLong("id");
        }).collect(Collectors.toSet());

        // 最终的任职履历
        QFilter empFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        empFilter.and(new QFilter("datastatus", "=", "1"));
        empFilter.and(new QFilter("isprimary", "=", "1"));
        empFilter.and(new QFilter("employee.id", "in", employeeIds));
        return empFilter;
    }

    /**
     * 理论上应该只会有一个生效的任职经历
     * <p>
     * 1. 条件: 受影响的历史人员是否存在任职经历
     * 1.2 「否」-->2.1:1.2
     * 1.3「是」 -->1.3.1:1.3.2
     * 1.3.1 查询出受影响的最新生效的任职经历-->2.1:2.2
     * 1.3.2 -->1.3.3:1.3.4
     * 1.3.3 不存在「生效」的 --> 且存在「最新的」 -->2.1:2.1
     * 1.3.4 -->2.1:2.1
     * <p>
     * 2.1生效的任职经历
     * 2.2 最新的任职经历
     *
     * @return 「最新生效」的任职经历
     */
    public static DynamicObject getLastEmpPosorgrel(List<DynamicObject> empposorgrelDys) {
        // Picks one record. The first row with businessstatus "1" is returned at once. Otherwise,
        // if any rows have islatestrecord true, the one among them with the latest startdate wins.
        // Failing that, the latest startdate among the remaining rows wins. Example: R1 (status
        // "0", not latest) and R2 (status "0", latest) give R2, and adding R3 with status "1"
        // gives R3. Null or empty input returns null.
        if (CollectionUtils.isEmpty(empposorgrelDys)) {
            return null;
        }
        DynamicObject resultDy = null;
        List<DynamicObject> lastDys = Lists.newArrayListWithExpectedSize(2);
        DynamicObject effectDy = null;
        for (DynamicObject empposorgrelDy : empposorgrelDys) {
            if ("1".equals(empposorgrelDy.getString("businessstatus"))) {
                resultDy = empposorgrelDy;
                effectDy = empposorgrelDy;
                break;
            }
            LOGGER.info("getLastEmpPosorgrel - islatestrecord: {}", empposorgrelDy.getString("islatestrecord"));
            // Latest-record rows are set aside and never compared in the else branch; they matter
            // only when no effective row was found.
            if (empposorgrelDy.getBoolean("islatestrecord")) {
                lastDys.add(empposorgrelDy);
            } else if (null == resultDy || empposorgrelDy.getDate("startdate").after(resultDy.getDate("startdate"))) {
                resultDy = empposorgrelDy;
            }
        }

        /**
         * 最新的任职经历
         */
        if (lastDys.size() > 0 && null == effectDy) {
            LOGGER.info("getLastEmpPosorgrel - lastDys entered");
            DynamicObject lastDy = null;
            for (DynamicObject dy : lastDys) {
                if (null == lastDy || dy.getDate("startdate").after(lastDy.getDate("startdate"))) {
                    lastDy = dy;
                }
            }
            resultDy = lastDy;
        }

        if (resultDy != null) {
            LOGGER.info("getLastEmpPosorgrel - resultDy is {}", resultDy.getLong("id"));
        }
        return resultDy;
    }

    /**
     * 互斥检测
     *
     * @param taxFileId
     * @param entityName
     * @return
     */
    public static BaseResult<MutexLockInfo> muTextLock(Long taxFileId, String entityName) {
        // Finds the file's sub-record in entityName by the file's boid, current version and not in
        // status "E", and returns the "modify" lock info for its id from MutexServiceHelper. It
        // reads the lock state; in doLock a successful result of this call is treated as the lock
        // being held by someone. Fails with "data is null" when no such record exists.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("taxfile.boid", "=", taxFileId);
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter isCurrentVersionQFilter = BaseDataHisHelper.getHisCurrFilter();
        DynamicObject dy = helper.queryOne("id", new QFilter[] {filter, statusFilter, isCurrentVersionQFilter});
        if (null == dy) {
            return BaseResult.fail("data is null");
        }
        return MutexServiceHelper.getMutexLockInfo(entityName, dy.getString("id"), "modify");
    }

    /**
     * 信息提示
     *
     * @param lockInfo
     */
    public static void showMutexNotification(IFormView view, MutexLockInfo lockInfo) {
        // Shows a warning only for a "modify" lock that has a user id. The holder's name is shown
        // when found and a generic message when the name is empty. Nothing is shown when the lock
        // is null or the user lookup returns null. Long.parseLong throws on a non-numeric user id.
        if (null != lockInfo) {
            String userId = lockInfo.getUserId();
            String operateKey = lockInfo.getOpKey();
            String userName;
            if (!SITStringUtils.isEmpty(userId) && SITStringUtils.equals(operateKey, "modify")) {
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
                if (null != userInfo) {
                    userName = (String)userInfo.get("name");
                    if (!SITStringUtils.isEmpty(userName)) {
                        view.showTipNotification(ResManager.loadKDString("{0}正在编辑该记录，当前无法进行修改。",
                            "TaxFileServiceHelper_18", "sit-itc-business", userName));
                    } else {
                        view.showTipNotification(ResManager.loadKDString("网络互斥检测出有人正在编辑该记录，当前无法进行修改。",
                            "TaxFileServiceHelper_19", "sit-itc-business", new Object[0]));
                    }
                }
            }
        }

    }

    /**
     * @Description 根据员工ID查找任职经历
     */
    public static DynamicObject[] getExperiencesByPersonId(Long personId) {
        // Returns the person's primary employment records that are current and valid, ordered by
        // startdate descending so the newest start comes first; getLastEmpPosorgrel can take these
        // rows.
        String entityName = "hrpi_empposorgrel";
        String selectFields = "id,person,startdate,createtime,businessstatus,islatestrecord,sourcevid";
        QFilter defaultFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter primaryFilter = new QFilter("isprimary", "=", "1");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.query(selectFields, new QFilter[] {defaultFilter, personFilter, dataStatusFilter, primaryFilter}, "startdate desc");
    }

    /**
     * 根据人员编号获取对应的人员ID，其结构为number=>personID
     *
     * @param params
     * @return
     */
    public static Map<String, Long> getPersonIdOrPIDsByNumber(Set<String> params) {
        // Maps person number to hrpi_person id for rows matching the current-history filter. On a
        // duplicate number the first row wins. Returns null, not an empty map, when nothing
        // matches.
        Map<String, Long> map = null;
        HRBaseServiceHelper service = new HRBaseServiceHelper("hrpi_person");
        QFilter qFilter = new QFilter("number", "in", params);
        qFilter.and(BaseDataHisHelper.getHisCurrFilter());
        DynamicObject[] dys = service.query("id,personindexid,number", new QFilter[] {qFilter});
        if (ArrayUtils.isNotEmpty(dys)) {
            map = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id"),
                (k1, k2) -> k1));

        }
        return map;
    }

    public static void initTaxDataBasicData(Long taxTaskId) {
        // Loads the task and asks InitTaxDataBasicHelper for the files still to be initialized.
        // With none, the task status becomes INIT_FINISH at once; otherwise it becomes INITING
        // before any work starts. Up to 500 files run with the async flag false and more run with
        // it true. Both paths pass 500 as the batch size and use the same prepare and handle-data
        // pools. Example: 500 files take the synchronous path, 501 take the asynchronous one.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject taxTaskDy = helper.queryOne(taxTaskId);
        TaxTaskEntity taxTaskEntity = new TaxTaskEntity();
        taxTaskEntity.lightWeightInitBy(taxTaskDy);
        Map<Long, Long> initedTaxFileIdMap = InitTaxDataBasicHelper.getInitedTaxFileIdMap(taxTaskEntity);
        LOGGER.info("available taxfile count (not real count) is {}", initedTaxFileIdMap.size());
        // 查找没有初始化过的档案信息总数
        if (CollectionUtils.isEmpty(initedTaxFileIdMap)) {
            updateTaskStatus(taxTaskDy, TaxTaskStatusEnum.INIT_FINISH.getCode());
        } else {
            int size = initedTaxFileIdMap.size();
            updateTaskStatus(taxTaskDy, TaxTaskStatusEnum.INITING.getCode());
            if (size <= 500) {
                LOGGER.info("start initTaxDataBasic in Syn with taxtaskid = {}", taxTaskEntity.getId());
                InitTaxDataBasicTask initTaxDataBasicTask = new InitTaxDataBasicTask(taxTaskEntity, null);
                initTaxDataBasicTask.addData(500, Lists.newArrayList(initedTaxFileIdMap.values()));
                MultiThreadTaskExecutor.execute(initTaxDataBasicTask, false,
                        SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                    SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                LOGGER.info("finish initTaxDataBasic in Syn with taxtaskid = {}", taxTaskEntity.getId());
            } else {
                LOGGER.info("start initTaxDataBasic in Asyn with taxtaskid = {}", taxTaskEntity.getId());
                InitTaxDataBasicTask initTaxDataBasicTask = new InitTaxDataBasicTask(taxTaskEntity, null);
                initTaxDataBasicTask.addData(500, Lists.newArrayList(initedTaxFileIdMap.values()));
                MultiThreadTaskExecutor.execute(initTaxDataBasicTask, true,
                        SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                    SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                LOGGER.info("end initTaxDataBasic in Asyn with taxtaskid = {}", taxTaskEntity.getId());

            }
        }
    }

    /**
     * Writes taskstatus and also forces status to "C" on the loaded task, then persists that
     * single object with updateOne.
     */
    private static void updateTaskStatus(DynamicObject taxTaskDy, String status) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("itc_taxtask");
        taxTaskDy.set("taskstatus", status);
        taxTaskDy.set("status", "C");
        taskHelper.updateOne(taxTaskDy);
    }

    /**
     * 根据人员类型是否必填 dateField
     *
     * @param empType
     * @param fieldKey
     * @param formView
     */
    public static void updateMustInput(DynamicObject empType, String fieldKey, IFormView formView) {
        // The date field becomes mandatory for any employee type except none, id 0 or
        // EMP_TYPE_1050, and updateView refreshes the control so the new flag shows. The control
        // is cast to DateEdit, so fieldKey must name a date field.
        DateEdit dateEdit = (DateEdit)formView.getControl(fieldKey);
        if (empType == null) {
            dateEdit.setMustInput(false);
        } else {
            Long empTypeId = empType.getLong("id");
            if (empTypeId.longValue() == 0L || empTypeId.longValue() == EmpTypeEnum.EMP_TYPE_1050.getId()) {
                dateEdit.setMustInput(false);
            } else {
                dateEdit.setMustInput(true);
            }
        }
        formView.updateView(fieldKey);
    }

    /**
     * 用证件类型的id和国籍的id去缓存中找到唯一的
     *
     * @param taxCredentialTypesMap
     * @return
     */
    public static DynamicObject getCredentialsType(Map<Long, List<DynamicObject>> taxCredentialTypesMap, long credentialstypeId,
        long nationality) {
        // Looks up candidates by credential type id, and a single candidate is returned without
        // checking nationality. With several candidates, one with nationalitytype "1" and a
        // matching nationality id is preferred, then the first with nationalitytype "0"; otherwise
        // the result is null. Example: candidates of type "1" for nationality 5 and type "0",
        // asked for nationality 7, give the type "0" one.
        LOGGER.info("credentialstypeId---{}", credentialstypeId);
        LOGGER.info("nationality---{}", nationality);
        if (taxCredentialTypesMap == null) {
            return null;
        }
        List<DynamicObject> list = taxCredentialTypesMap.get(credentialstypeId);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        if (list.size() == 1) {
            return list.get(0);
        }
        Optional<DynamicObject> assignedResult =
            list.stream().filter(dy -> "1".equals(dy.getString("nationalitytype")) && dy.getLong("nationality.id") == nationality)
                .findFirst();
        if (assignedResult.isPresent()) {
            return assignedResult.get();
        }
        Optional<DynamicObject> generalResult =
            list.stream().filter(dy -> "0".equals(dy.getString("nationalitytype"))).findFirst();
        return generalResult.orElse(null);
    }

    /**
     * @description: 根据人员ID删除个税档案
     * @param: [params]
     * @return: java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> deleteTaxFileByPersonIds(Map<String, Object> params) {
        // The result map starts as a failure (success false, code 500). It switches to success
        // (code 200, "success") only when no file is found or the delete finishes without
        // collected errors. Per-person error lists go under "failInfo", keyed by person id. The
        // steps are: check params, load the persons' current files not in "E", lock each one, run
        // "donothing_delete", unlock, then gather errors.
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("success", Boolean.FALSE);
        resultMap.put("code", 500);
        resultMap.put("message", "invoke microservice itc deleteTaxFile fail. ");
        // personIds must be a non-empty List; anything else returns the parameter-error message
        // without querying.
        if (null == params || !(params.get("personIds") instanceof List)
            || ((List<Long>)params.get("personIds")).size() == 0) {
            LOGGER.info("invoke microservice itc taxFileDataUpdate fail, params error ");
            resultMap.put("message", ResManager
                .loadKDString("参数错误。", "TaxFileQueryServiceHelper_1", "sit-itc-business", new Object[0]));
            return resultMap;
        }
        List<Long> personIds = (List<Long>)params.get("personIds");

        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
        QFilter personFilter = new QFilter("person", "in", personIds);
        QFilter statusFilter = new QFilter("status", "!=", "E");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        DynamicObject[] dys = serviceHelper.query("id,number,status,person", new QFilter[] {personFilter, statusFilter, hisCurrFilter});
        Map<Long, List<String>> errMap = Maps.newHashMapWithExpectedSize(4);
        if (ArrayUtils.isEmpty(dys)) {
            resultMap.put("code", 200);
            resultMap.put("success", Boolean.TRUE);
            resultMap.put("message", "success");
            return resultMap;
        }
        // Files that cannot be locked are reported in errMap and left out of the delete; the
        // locked ones are deleted together in one operation call.
        List<DynamicObject> lockList = doLock(dys, errMap);
        // When no file could be locked, nothing is deleted, and the failure map carries whatever
        // lock errors were collected.
        if (CollectionUtils.isEmpty(lockList)) {
            resultMap.put("message", "Add the lock failed");
            if (!CollectionUtils.isEmpty(errMap)) {
                resultMap.put("failInfo", errMap);
            }
            return resultMap;
        }
        // The id-keyed map lets each operation error be matched back to its file when several
        // files were deleted.
        Map<Object, DynamicObject> map = lockList.stream().collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy));
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // The option variables are set before the call, so the delete operation runs with src
        // "API" and the right and data-permission skip flags.
        operateOption.setVariableValue("src", "API");
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationResult resultOp = null;
        try {
            // An exception from the operation is logged, and a generic localized error is
            // returned; the locks are still released by the finally block.
            resultOp = opImpl.localInvokeOperation("donothing_delete", lockList.toArray(new DynamicObject[0]), operateOption);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            String err = ResManager.loadKDString("删除/废弃发生异常。", "TaxFileServiceHelper_27", "sit-itc-business", new Object[0]);
            resultMap.put("message", err);
            return resultMap;
        } finally {
            // Locks are released whether the operation succeeds, fails or throws, so no file stays
            // locked after this method returns.
            unLock(lockList);
        }

        if (null != resultOp && !resultOp.isSuccess()) {
            List<IOperateInfo> allErrors = resultOp.getAllErrorOrValidateInfo();
            // A failed result that carries no error details returns the default failure map.
            if (allErrors.isEmpty()) {
                return resultMap;
            }
            // With a single file, every error is tied to it and the message includes its number.
            // With several, each error is matched to its file by primary key, and errors with an
            // unknown key are skipped.
            boolean isSingleFile = lockList.size() == 1;
            String errorMsg;
            for (IOperateInfo error : allErrors) {
                DynamicObject fileDy =
                    isSingleFile ? lockList.get(0)
                        : map.get(Long.parseLong(String.valueOf(error.getPkValue())));
                if (fileDy == null) {
                    continue;
                }
                String message = error.getMessage();
                if (isSingleFile) {
                    errorMsg = ResManager.loadKDString("人员个税档案删除/废弃失败：{0}{1}", "TaxFileServiceHelper_24", "sit-itc-business",
                        fileDy.getString("number"), message);
                } else {
                    errorMsg = ResManager.loadKDString("人员个税档案删除/废弃失败：{0}", "TaxFileServiceHelper_23", "sit-itc-business", message);
                }
                List<String> errList = errMap.computeIfAbsent(fileDy.getLong("person.id"), key -> Lists.newArrayListWithExpectedSize(2));
                errList.add(errorMsg);
            }
        }
        // Any lock error or operation error keeps the failure code, even when other files were
        // deleted.
        if (!CollectionUtils.isEmpty(errMap)) {
            resultMap.put("failInfo", errMap);
        } else {
            resultMap.put("code", 200);
            resultMap.put("message", "success");
            resultMap.put("success", Boolean.TRUE);
        }
        return resultMap;
    }

    /**
     * Called from the finally block with the list returned by doLock; for each file id it releases
     * the entry for "itc_taxfile" under the "donothing_delete" operation key it was locked with.
     */
    private static void unLock(List<DynamicObject> lockList) {
        for (DynamicObject dy : lockList) {
            MutexServiceHelper.release("itc_taxfile", dy.getString("id"), "donothing_delete");
        }
    }

    /**
     * For each file, a successful getMutexLockInfo is taken to mean someone else holds the lock.
     * The holder's name and the file number then go into errMap under the person id, and the file
     * is skipped. Otherwise require tries to take the lock: success adds the file to the result,
     * and failure records a lock-failed message. Example: three files, one held by another user,
     * give a two-element list and one error entry.
     */
    private static List<DynamicObject> doLock(DynamicObject[] dys, Map<Long, List<String>> errMap) {
        List<DynamicObject> lockList = Lists.newArrayListWithExpectedSize(dys.length);
        for (DynamicObject dy : dys) {
            BaseResult<MutexLockInfo> lockInfoResult = MutexServiceHelper.getMutexLockInfo("itc_taxfile", dy.getString("id"), "donothing_delete");
            String errStr;
            if (lockInfoResult.isSuccess()) {
                String userName = MutexServiceHelper.getLockInfoUserName(lockInfoResult.getData());
                errStr = ResManager.loadKDString("{0}正在编辑{1}，当前无法删除/废弃。", "TaxFileServiceHelper_25", "sit-itc-business", userName, dy.getString("number"));
                List<String> errList = errMap.computeIfAbsent(dy.getLong("person.id"), key -> Lists.newArrayListWithExpectedSize(2));
                errList.add(errStr);
            } else {
                BaseResult<MutexLockInfo> require = MutexServiceHelper.require("itc_taxfile", dy.getString("id"), "donothing_delete");
                if (require.isSuccess()) {
                    lockList.add(dy);
                } else {
                    errStr = ResManager.loadKDString("{0}互斥锁上锁失败。", "TaxFileServiceHelper_26", "sit-itc-business", dy.getString("number"));
                    List<String> errList = errMap.computeIfAbsent(dy.getLong("person.id"), key -> Lists.newArrayListWithExpectedSize(2));
                    errList.add(errStr);
                }
            }
        }
        return lockList;
    }

}
