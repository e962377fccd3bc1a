/*
 * Brings tax file records up to date with the latest personal information versions held by the iit
 * service. Current person versions are found by employee number, and their audited tax files are
 * loaded. The matching iit person records are then fetched. Each tax file's five mapped reference
 * fields are compared with the version ids taken from its iit record, and any changed reference is
 * replaced with an object that carries only the new id. The credential field must also resolve to
 * a tax credential type enabled for country 1000001, and errors are collected per employee.
 * Changed tax files are saved in one batch, and the result map reports code 200, 206 or 500.
 */
package kd.sit.itc.business.datasync;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * 个税档案人员版本数据同步服务类
 */
public class TaxFileSyncServiceHelper {

    private static final Log logger = LogFactory.getLog(TaxFileSyncServiceHelper.class);

    // 个税档案字段 -> (实体标识, 人员信息字段)
    public static final Map<String, Pair<String, String>> UPDATE_FIELD_MAP = Maps.newHashMapWithExpectedSize(4);

    static {
        // The pair's key is the entity used to build the replacement reference object, and its
        // value is the field read from the iit person record. HashMap iteration gives no fixed
        // order in which the fields are processed.
        UPDATE_FIELD_MAP.put("personversion", new Pair<>("hrpi_person", "person"));
        UPDATE_FIELD_MAP.put("pereduexp", new Pair<>("hrpi_pereduexp", "pereduexp"));
        UPDATE_FIELD_MAP.put("percre", new Pair<>("hrpi_percre", "percre"));
        UPDATE_FIELD_MAP.put("pertsprop", new Pair<>("hrpi_pertsprop", "pertsprop"));
        UPDATE_FIELD_MAP.put("pernontsprop", new Pair<>("hrpi_pernontsprop", "pernontsprop"));
    }

    /**
     * 个税档案人员版本信息同步
     *
     * @param params 请求参数（empnumbers：工号列表）
     * @return 处理结果
     */
    public static Map<String, Object> updateTaxFilePersonVersionInfo(Map<String, Object> params) {
        // The result starts as a 500 failure, and every exit path below overwrites or keeps this
        // default.
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("code", 500);
        resultMap.put("errorMsg", "invoke microservice itc taxFileDataUpdate fail. ");
        if (null == params) {
            resultMap.put("errorMsg", "invoke microservice itc taxFileDataUpdate fail, params is null ");
            logger.info("invoke microservice itc taxFileDataUpdate fail, params is null ");
            return resultMap;
        }

        // A missing, non-list or empty employee number list returns 500 with a localized parameter
        // error.
        if (!(params.get("empnumbers") instanceof List) || ((List<?>) params.get("empnumbers")).size() == 0) {
            resultMap.put("errorMsg", ResManager.loadKDString("参数错误。", "TaxFileQueryServiceHelper_1", "sit-itc-business", new Object[0]));
            return resultMap;
        }

        List<QFilter> qfilters = new ArrayList<>(10);

        Object empnumbersObj = params.get("empnumbers");
        if (empnumbersObj instanceof List) {
            qfilters.add(new QFilter("number", "in", empnumbersObj));
        }
        if (qfilters.isEmpty()) {
            resultMap.put("errorMsg", "invoke microservice itc taxFileDataUpdate fail, empnumbers is null ");
            logger.info("invoke microservice itc taxFileDataUpdate fail, empnumbers is null");
            return resultMap;
        }

        // 查询人员当前版本数据
        qfilters.add(BaseDataHisHelper.getAllHisCurrFilter());
        // Only current history versions are loaded, sorted by id and capped at 100000 rows.
        DynamicObject[] personDys = BusinessDataServiceHelper.load(
                "hrpi_person",
                "id,number",
                qfilters.toArray(new QFilter[0]),
                "id",
                100000);
        // Keyed by person id. Collectors.toMap throws IllegalStateException if two rows share an
        // id.
        Map<Long, DynamicObject> map = Arrays.stream(personDys).collect(Collectors.toMap(key -> key.getLong("id"), value -> value));

        // 查询人员所有个税档案
        List<QFilter> taxFileFilters = new ArrayList<>(10);
        // Only tax files with status C and data status 0, 1 or 2 that belong to the loaded persons
        // are considered.
        taxFileFilters.add(new QFilter("status", "=", "C"));
        taxFileFilters.add(new QFilter("datastatus", "in", new String[]{ "0", "1", "2" }));
        taxFileFilters.add(new QFilter("person", "in", map.keySet()));
        DynamicObject[] taxFileDys = BusinessDataServiceHelper.load(
                "itc_taxfile",
                "id,person,personversion,pernontsprop,pertsprop,pereduexp,percre,taxcrdltype",
                taxFileFilters.toArray(new QFilter[0]),
                "id");
        // Having no tax files to check counts as success, so the result is 200 with errorMsg
        // cleared.
        if (null == taxFileDys || 0 == taxFileDys.length) {
            logger.info("taxFileDys size is 0");
            resultMap.put("errorMsg", null);
            resultMap.put("code", 200);
            return resultMap;
        }

        // 人员id
        Set<Long> personIds = Arrays.stream(taxFileDys).map(dy -> dy.getLong("person.id")).collect(Collectors.toSet());

        // 要更新数据
        List<DynamicObject> updateLists = Lists.newArrayListWithExpectedSize(taxFileDys.length);

        // 获取对应的个税人员信息
        List<DynamicObject> personList = (List<DynamicObject>) SITMServiceUtils.invokeSITService(
                "iit",
                "IitPersonService",
                "findByIdList",
                new Object[]{ Lists.newArrayList(personIds), null });
        // Keyed by the iit record's person id. A duplicate person id makes toMap throw
        // IllegalStateException.
        Map<Long, DynamicObject> personInfoMap = personList.stream().collect(Collectors.toMap(key -> key.getLong("person.id"), value -> value));

        // 获取适用国家为1000001的已启用个税证件类型
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcrdltype");
        QFilter countryFilter = new QFilter("apprelatecountry", "in", new Long[]{ 1000001L });
        countryFilter.and("enable", "=", YesOrNoEnum.YES.getCode());
        DynamicObject[] taxCredentialTypes = serviceHelper.query("id, nationality.id, nationalitytype, credentialstype.id", new QFilter[]{ countryFilter });

        // Grouped by credential type id because one credential type can match several tax
        // credential types. getCredentialsType picks among them using the nationality.
        Map<Long, List<DynamicObject>> taxCredentialTypesMap = Arrays.stream(taxCredentialTypes).collect(Collectors.groupingBy(dy -> dy.getLong("credentialstype.id")));

        // 版本数据信息更新
        Map<String, String> errorMap = new HashMap<>(8);
        for (DynamicObject taxFileDy : taxFileDys) {
            // A tax file with no iit record is skipped without any error entry.
            DynamicObject personInfoDy = personInfoMap.get(taxFileDy.getLong("person.id"));
            if (null != personInfoDy) {
                setPersonVersionInfo(taxFileDy, personInfoDy, updateLists, errorMap, taxCredentialTypesMap);
            }
        }

        if (!CollectionUtils.isEmpty(errorMap)) {
            // With errors present, the result is 206 if some tax file still changed, or 500 if
            // none did. Either way errorMap is returned.
            int code = CollectionUtils.isEmpty(updateLists) ? 500 : 206;
            resultMap.put("code", code);
            resultMap.put("errorMap", errorMap);

            // 全部失败的情况下，直接返回
            if (500 == code) {
                return resultMap;
            }
        }

        // 没有可以更新的个税档案数据
        if (CollectionUtils.isEmpty(updateLists)) {
            // Nothing changed and nothing failed, so 200 is reported without saving.
            logger.info("updateLists size is 0");
            resultMap.put("code", 200);
            resultMap.put("errorMsg", null);
            return resultMap;
        }

        // If the code is still 500 after saving, no errors occurred, so success is reported with
        // errorMsg cleared. A 206 code is kept unchanged.
        updateTaxFiles(resultMap, updateLists);
        if (500 == (int) resultMap.get("code")) {
            resultMap.put("code", 200);
            resultMap.put("errorMsg", null);
        }

        return resultMap;
    }


    /**
     * 当前个税档案人员版本信息全部更新为最新版本
     *
     * @param taxFileDy         个税档案数据
     * @param iitPersonInfoDy   个税人员信息数据
     * @param updateLists       更新的个税档案数据
     * @param errorMap          保存错误信息
     * @param taxCredentialTypesMap 个税证件类型Map
     */
    private static void setPersonVersionInfo(DynamicObject taxFileDy, DynamicObject iitPersonInfoDy, List<DynamicObject> updateLists,
                                             Map<String, String> errorMap, Map<Long, List<DynamicObject>> taxCredentialTypesMap) {
        // Each mapped field is handled on its own. A failed credential check skips only percre, so
        // other fields of the same tax file can still be updated.
        if (taxFileDy == null || iitPersonInfoDy == null) {
            return;
        }
        for (Map.Entry<String, Pair<String, String>> entry : UPDATE_FIELD_MAP.entrySet()) {
            processFieldUpdate(entry, taxFileDy, iitPersonInfoDy, updateLists, errorMap, taxCredentialTypesMap);
        }

    }

    /**
     * 处理单个字段的更新逻辑
     */
    private static void processFieldUpdate(Map.Entry<String, Pair<String, String>> entry, DynamicObject taxFileDy,
                                           DynamicObject iitPersonInfoDy, List<DynamicObject> updateLists,
                                           Map<String, String> errorMap, Map<Long, List<DynamicObject>> taxCredentialTypesMap) {

        String fieldKey = entry.getKey();
        String personInfoField = entry.getValue().getValue();

        // 1. 计算新值ID
        DynamicObject personInfoDy = iitPersonInfoDy.getDynamicObject(personInfoField);
        // A missing iit reference yields 0. A tax file field holding id 5 would then be replaced
        // with a reference of id 0.
        long newId = calculateEffectiveId(personInfoDy);

        // 2. 判断是否需要更新
        if (isUnchangedField(taxFileDy, fieldKey, newId)) {
            return;
        }

        // 3. 特殊处理特定字段
        if ("percre".equals(fieldKey)) {
            // The credential type is checked only when percre actually changes. On failure the
            // percre reference is left as it was.
            if (!validateAndUpdateCredentialsType(iitPersonInfoDy, taxFileDy, errorMap, taxCredentialTypesMap)) {
                return;
            }
        }

        // 4. 更新字段值
        updateTaxFileDynamicObject(taxFileDy, entry.getValue().getKey(), fieldKey, newId, updateLists);
    }

    /**
     * 计算有效ID值（处理boid相同的情况）
     */
    private static long calculateEffectiveId(DynamicObject personInfoDy) {
        if (null == personInfoDy) {
            return 0L;
        }
        long id = personInfoDy.getLong("id");
        long boId = personInfoDy.getLong("boid");
        long sourceVid = personInfoDy.getLong("sourcevid");

        // An id equal to boid with a nonzero sourcevid uses sourcevid. For example, id 10, boid
        // 10, sourcevid 25 gives 25, while id 30, boid 10 gives 30.
        return (id == boId && sourceVid != 0L) ? sourceVid : id;
    }

    /**
     * 检查字段是否未改变
     */
    private static boolean isUnchangedField(DynamicObject taxFileDy, String fieldKey, long newId) {
        String targetFieldId = fieldKey + ".id";
        // Compares primitive longs. A field with no reference reads as 0, so it matches a missing
        // iit reference.
        return taxFileDy.getLong(targetFieldId) == newId;
    }

    /**
     * 验证并更新证件类型信息
     */
    private static boolean validateAndUpdateCredentialsType(DynamicObject personInfoDy, DynamicObject taxFileDy,
                                                            Map<String, String> errorMap, Map<Long, List<DynamicObject>> taxCredentialTypesMap) {
        // Both values are read through nested references on the iit person record.
        Long credentialsTypeId = personInfoDy.getLong("percre.credentialstype.id");
        Long nationalityId = personInfoDy.getLong("pernontsprop.nationality.id");

        DynamicObject credentialsType = TaxFileServiceHelper.getCredentialsType(taxCredentialTypesMap, credentialsTypeId, nationalityId);
        if (credentialsType == null) {
            String errorMessage = ResManager.loadKDString("对应的个税证件类型不存在。",
                    "TaxFileSaveInfoGatherValidator_0", "sit-itc-opplugin", new Object[0]);
            // Errors are keyed by employee number, so a later error for the same employee replaces
            // the earlier one.
            errorMap.put(personInfoDy.getString("person.number"), errorMessage);
            return false;
        }

        // 更新证件类型信息
        Long currentCredentialTypeId = taxFileDy.getLong("taxcrdltype.id");
        // taxcrdltype is reassigned only when the resolved id differs. The tax file is added to
        // updateLists by the percre update that follows this check.
        if (credentialsType.getLong("id") != currentCredentialTypeId) {
            taxFileDy.set("taxcrdltype", credentialsType);
        }
        return true;
    }

    /**
     * 更新个税档案字段
     */
    private static void updateTaxFileDynamicObject(DynamicObject taxFileDy, String serviceName, String targetField,
                                                   long newId, List<DynamicObject> updateLists) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(serviceName);
        // The new reference is an empty object of the mapped entity that carries only the id.
        DynamicObject newFieldValue = serviceHelper.generateEmptyDynamicObject();
        newFieldValue.set("id", newId);

        taxFileDy.set(targetField, newFieldValue);

        // 避免重复添加
        if (!updateLists.contains(taxFileDy)) {
            // List.contains prevents the same tax file from being added more than once when
            // several of its fields change.
            updateLists.add(taxFileDy);
        }
    }


    /**
     * Saves every tax file through a single update call on itc_taxfile. If the result code is
     * still 500, it is switched to 200, and any other code is left alone.
     */
    public static void updateTaxFiles(Map<String, Object> resultMap, List<DynamicObject> taxFiles) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");
        helper.update(taxFiles.toArray(new DynamicObject[0]));
        if (500 == (int) resultMap.get("code")) {
            resultMap.put("code", 200);
        }
    }
}
