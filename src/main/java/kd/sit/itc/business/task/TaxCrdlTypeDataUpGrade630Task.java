/*
 * Repairs tax credential type data for tax files and overseas person records. First it makes sure
 * that every active HR credential type (hbss_credentialstype, status C) has a tax credential type
 * (sitbs_taxcrdltype) for country 1000001, creating missing ones under the same id. Using a map
 * from HR credential type id to tax credential types, it fills an empty taxcrdltype on tax files
 * (itc_taxfile). It then resets otheridtype on overseas person records (itc_overseasperson) whose
 * type is passportId, picking a passport tax type by the nationality on the person's tax file
 * versions. Each stage re-queries in pages of up to 10000 rows until its filter returns nothing.
 */
package kd.sit.itc.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SitBaseUtil;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * 个税证件类型历史数据修复任务
 */
public class TaxCrdlTypeDataUpGrade630Task extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TaxCrdlTypeDataUpGrade630Task.class);

    /**
     * Credential type id used in two ways: as the otheridtype value searched for on overseas
     * persons, and as the key into taxCredentialTypesMap for the passport tax types.
     */
    private static final Long passportId = 1020L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        //个税证件类型 创建 基础数据任务
        QFilter qFilter = new QFilter("apprelatecountry.id", QCP.equals, 1000001L);
        HRBaseServiceHelper taxCredentialTypeHelper = new HRBaseServiceHelper("sitbs_taxcrdltype");
        DynamicObject[] taxCredentialTypes = taxCredentialTypeHelper.query("number,credentialstype,credentialstype.id,credentialstype.number,nationality,nationalitytype", new QFilter[]{qFilter});

        List<DynamicObject> list = Lists.newArrayList(taxCredentialTypes);
        // Several tax types can map to one HR credential type when they differ by nationality;
        // getTaxFileUpdateInfo and getTaxCredentialId choose between them.
        Map<Long, List<DynamicObject>> taxCredentialTypesMap = Arrays.stream(taxCredentialTypes).collect(Collectors.groupingBy(dy -> dy.getLong("credentialstype.id")));
        // An empty result ends the task here without disabling its schedule.
        if (ArrayUtils.isEmpty(taxCredentialTypes)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_credentialstype");
        QFilter status = new QFilter("status", QCP.equals, "C");
        // Only active HR credential types that no tax type references yet are copied, so a rerun
        // does not create them again.
        status.and("id", QCP.not_in, taxCredentialTypesMap.keySet());
        DynamicObject[] credentialsTypes = helper.query("id,name,number,status,masterid", new QFilter[]{status});
        if (credentialsTypes != null && credentialsTypes.length > 0) {
            List<DynamicObject> insertList = createTaxCredentialsTypes(credentialsTypes, taxCredentialTypeHelper);
            if (!CollectionUtils.isEmpty(insertList)) {
                list.addAll(insertList);
                // The map is rebuilt from the combined list so that the newly created types take
                // part in the matching below.
                taxCredentialTypesMap = list.stream().collect(Collectors.groupingBy(dy -> dy.getLong("credentialstype.id")));
            }
        }


        // 个人所得税档案中个税证件类型为空的数据
        List<QFilter> taxFileFilterList = Lists.newArrayListWithExpectedSize(4);
        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
        // Targets tax files whose tax credential type is 0 or null and whose HR credential type
        // has at least one mapped tax type; each query reads up to 10000 rows ordered by id.
        QFilter filter = new QFilter("taxcrdltype", QCP.equals, 0L);
        filter.or("taxcrdltype", QCP.is_null, null);
        taxFileFilterList.add(filter);
        QFilter filter1 = new QFilter("percre.credentialstype.id", QCP.in, taxCredentialTypesMap.keySet());
        taxFileFilterList.add(filter1);
        DynamicObject[] taxFiles = taxFileHelper.query("taxcrdltype,percre.credentialstype.id,pernontsprop.nationality.id", taxFileFilterList.toArray(new QFilter[0]), "id", 10000);
        ArrayList<DynamicObject> updateDys = Lists.newArrayListWithExpectedSize(16);
        while (!ArrayUtils.isEmpty(taxFiles)) {

            getTaxFileUpdateInfo(taxFiles, updateDys, taxCredentialTypesMap);
            if (!CollectionUtils.isEmpty(updateDys)) {
                taxFileHelper.update(updateDys.toArray(new DynamicObject[0]));
            }
            // A file left without a type still matches, so the next page starts after this one.
            taxFileFilterList.add(new QFilter("id", QCP.large_than, taxFiles[taxFiles.length - 1].getLong("id")));
            taxFiles = taxFileHelper.query("taxcrdltype,percre.credentialstype.id,pernontsprop.nationality.id", taxFileFilterList.toArray(new QFilter[0]), "id", 10000);

        }



        // 境外人员信息中其他证件类型为【护照】、个人所得税档案不为空且修改时间早于30秒前的数据
        ArrayList<QFilter> overseasPersonUpdateIdsFilterList = Lists.newArrayListWithExpectedSize(4);
        QFilter otherfilter = new QFilter("otheridtype", QCP.equals, passportId);
        otherfilter.and("taxfile", QCP.not_equals, 0L);
        otherfilter.and("taxfile.boid", QCP.not_equals, 0L);
        overseasPersonUpdateIdsFilterList.add(otherfilter);
        // The cutoff is computed once, 30 seconds before this point, and reused by every re-query
        // in the loop below.
        Date date = SITDateTimeUtils.addSecond(new Date(), -30L);
        QFilter modifyTime = new QFilter("modifytime", QCP.less_than, date);
        overseasPersonUpdateIdsFilterList.add(modifyTime);
        HRBaseServiceHelper overseasPersonHelper = new HRBaseServiceHelper("itc_overseasperson");
        DynamicObject[] overseasPersons = overseasPersonHelper.query("otheridtype,otheridtype.id,taxfile.id,bsed,modifier,modifytime", overseasPersonUpdateIdsFilterList.toArray(new QFilter[0]), "id", 10000);
        while (!ArrayUtils.isEmpty(overseasPersons)) {
            // The tax types mapped to the passportId HR type are the candidates that
            // getTaxCredentialId scans by nationality.
            List<DynamicObject> overseasPersonsUpdateInfo = getOverseasPersonsUpdateInfo(overseasPersons, taxCredentialTypesMap.get(passportId));
            if (!CollectionUtils.isEmpty(overseasPersonsUpdateInfo)) {
                overseasPersonHelper.update(overseasPersonsUpdateInfo.toArray(new DynamicObject[0]));
            }
            // A person left untouched still matches, so the next page starts after this one.
            overseasPersonUpdateIdsFilterList.add(new QFilter("id", QCP.large_than, overseasPersons[overseasPersons.length - 1].getLong("id")));
            overseasPersons = overseasPersonHelper.query("otheridtype,otheridtype.id,taxfile.id,bsed,modifier,modifytime", overseasPersonUpdateIdsFilterList.toArray(new QFilter[0]), "id", 10000);

        }


        // Reached only when every step above finished without an exception, because execute
        // catches nothing.
        disableTask();
    }

    /**
     * Builds one tax credential type per HR credential type, reusing its id, name, number, status
     * and masterid and pointing credentialstype back at it. nationalitytype "0" makes each new
     * type the nationality-independent fallback in the matching methods, enable is "0" and the
     * country is 1000001. All rows are saved in one call and returned so the caller can merge them
     * into its map.
     */
    private List<DynamicObject> createTaxCredentialsTypes(DynamicObject[] credentialstypes, HRBaseServiceHelper taxCredentialTypeHelper) {
        List<DynamicObject> insertDys = new ArrayList<>(credentialstypes.length);
        for (DynamicObject credentialstype : credentialstypes) {
            DynamicObject dynamicObject = taxCredentialTypeHelper.generateEmptyDynamicObject();
            dynamicObject.set("id", credentialstype.getLong("id"));
            dynamicObject.set("name", credentialstype.getString("name"));
            dynamicObject.set("number", credentialstype.getString("number"));
            dynamicObject.set("credentialstype", credentialstype.getLong("id"));
            dynamicObject.set("nationalitytype", "0");
            dynamicObject.set("enable", "0");
            dynamicObject.set("status", credentialstype.getString("status"));
            dynamicObject.set("masterid", credentialstype.getLong("masterid"));
            dynamicObject.set("apprelatecountry", 1000001L);
            SitBaseUtil.initSystemProp(dynamicObject);
            insertDys.add(dynamicObject);
        }
        taxCredentialTypeHelper.save(insertDys.toArray(new DynamicObject[0]));
        return insertDys;
    }


    /**
     * Sets taxcrdltype on each tax file from the tax types mapped to its HR credential type and
     * appends changed files to updateDys. With a single candidate, that candidate is taken. With
     * several, a type with nationalitytype "1" whose nationality equals the file's nationality
     * wins at once; otherwise the last type with nationalitytype "0" is used. Example: with
     * candidates A (type "0") and B (type "1", nationality X), a file of nationality X gets B and
     * a file of nationality Y gets A.
     */
    private void getTaxFileUpdateInfo(DynamicObject[] taxFiles, ArrayList<DynamicObject> updateDys, Map<Long, List<DynamicObject>> taxCredentialTypesMap) {
        for (DynamicObject taxFile : taxFiles) {
            long hrCredentialsTypeId = taxFile.getLong("percre.credentialstype.id");
            List<DynamicObject> list = taxCredentialTypesMap.get(hrCredentialsTypeId);
            if (!CollectionUtils.isEmpty(list)) {
                if (list.size() == 1) {
                    taxFile.set("taxcrdltype", list.get(0).getLong("id"));
                    updateDys.add(taxFile);
                } else {
                    // 国籍类型：国家/地区 匹配 所属国家/地区：国籍
                    long taxCredentialTypeId = 0L;
                    for (DynamicObject taxCredentialType : list) {
                        if ("1".equals(taxCredentialType.getString("nationalitytype"))) {
                            if (taxCredentialType.getLong("nationality.id") == taxFile.getLong("pernontsprop.nationality.id")) {
                                taxCredentialTypeId = taxCredentialType.getLong("id");
                                break;
                            }
                        } else if ("0".equals(taxCredentialType.getString("nationalitytype"))) {
                            taxCredentialTypeId = taxCredentialType.getLong("id");
                        }
                    }
                    // 0 means there was neither a nationality match nor a "0" fallback, so the
                    // file is left unchanged.
                    if (taxCredentialTypeId > 0L) {
                        taxFile.set("taxcrdltype", taxCredentialTypeId);
                        updateDys.add(taxFile);
                    }
                }
            }
        }
    }

    /**
     * Chooses the passport tax type for each overseas person from the nationalities on its tax
     * file versions. It loads itc_taxfile rows whose boid is among the persons' taxfile ids, whose
     * status is not E and whose data status is effecting, expired, to-effect or draft. It keeps
     * only rows whose id differs from boid or whose status is A or B, grouped by boid. Every
     * overseas person is returned for update, whether or not a type was found.
     */
    public List<DynamicObject> getOverseasPersonsUpdateInfo(DynamicObject[] overseasPersons, List<DynamicObject> passports) {
        Set<Long> taxFileBoIds = Arrays.asList(overseasPersons).stream().map(dy -> dy.getLong("taxfile.id")).collect(Collectors.toSet());

        QFilter statusFilter = new QFilter("status", QCP.not_equals, "E");
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, new String[]{DataStatusEnum.EFFECTING.getCode(), DataStatusEnum.EXPIRED.getCode(), DataStatusEnum.TO_EFFECT.getCode(), DataStatusEnum.DRAFT.getCode()});
        QFilter boIdFilter = new QFilter("boid", QCP.in, taxFileBoIds);
        QFilter[] qFilters = new QFilter[]{statusFilter, dataStatusFilter, boIdFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        DynamicObject[] dys = serviceHelper.query("bsed,bsled,status,pernontsprop.nationality.id,boid", qFilters);

        // The exception propagates out of execute, so disableTask is not reached and the schedule
        // stays enabled.
        if (null == dys || dys.length == 0) {
            throw new KDBizException(ResManager.loadKDString("境外人员信息对应的人员个税档案为null，请检查数据。", "TaxCrdlTypeDataUpGrade630Task_0", "sit-itc-business", new Object[0]));
        }
        ArrayList<DynamicObject> infos = Lists.newArrayListWithExpectedSize(dys.length);
        for (DynamicObject dy : dys) {
            if (dy.getLong("id") != dy.getLong("boid") || "A".equals(dy.getString("status")) || "B".equals((dy.getString("status")))) {
                infos.add(dy);
            }
        }

        if (CollectionUtils.isEmpty(infos)) {
            return Lists.newArrayListWithCapacity(0);
        }

        Map<Long, List<DynamicObject>> map = infos.stream().collect(Collectors.groupingBy(e -> e.getLong("boid")));
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(overseasPersons.length);
        for (DynamicObject overseasPerson : overseasPersons) {
            long taxFileBoId = overseasPerson.getLong("taxfile.id");
            List<DynamicObject> list = map.get(taxFileBoId);
            if (!CollectionUtils.isEmpty(list)) {
                // 优先取覆盖境外人员信息生效日期的个人所得税档案记录的国籍/地区
                // 取不到时，取生效日期离境外人员信息生效日期最近的个人所得税档案记录的国籍/地区
                Date minDate = null;
                long minDateNationalityId = 0L;
                long taxCredentialTypeId = 0L;
                // minDate tracks the version start date bsed that is nearest, by absolute
                // dateDiff, to the person's bsed, and its nationality serves as the fallback. A
                // version that isCover reports as covering the person's bsed is tried directly,
                // and the loop stops at the first one that yields a type. Example: if no version
                // covers the date and the versions start 5 and 20 units away, the version 5 units
                // away supplies the nationality.
                for (DynamicObject taxFile : list) {
                    Date bsed = taxFile.getDate("bsed");
                    Date bsled = taxFile.getDate("bsled");
                    Date initDate = overseasPerson.getDate("bsed");
                    // A version missing bsed or bsled, or a person missing bsed, counts for
                    // neither the nearest-date choice nor the cover check.
                    if (null == bsed || null == bsled || null == initDate) {
                        continue;
                    }
                    if (null == minDate) {
                        minDate = bsed;
                        minDateNationalityId = taxFile.getLong("pernontsprop.nationality.id");
                    } else if (Math.abs(SITDateTimeUtils.dateDiff(bsed, initDate)) < Math.abs(SITDateTimeUtils.dateDiff(minDate, initDate))) {
                        minDate = bsed;
                        minDateNationalityId = taxFile.getLong("pernontsprop.nationality.id");
                    }
                    if (!SitDateUtil.isCover(initDate, bsed, bsled)) {
                        continue;
                    }
                    taxCredentialTypeId = getTaxCredentialId(taxFile.getLong("pernontsprop.nationality.id"), passports);
                    if (taxCredentialTypeId > 0L) {
                        break;
                    }
                }
                // Falls back to the nearest version's nationality. If no version had all dates,
                // minDateNationalityId stays 0 and only a type with nationalitytype "0" can match.
                if (taxCredentialTypeId == 0L) {
                    taxCredentialTypeId = getTaxCredentialId(minDateNationalityId, passports);
                }
                // Without a match, otheridtype keeps passportId, yet the record is still returned
                // with its update system properties set.
                if (taxCredentialTypeId > 0L) {
                    overseasPerson.set("otheridtype", taxCredentialTypeId);
                }
                SitBaseUtil.initSystemProp4Update(overseasPerson);
                result.add(overseasPerson);
            } else {
                // A person whose tax file has no kept version is saved with only its system
                // properties refreshed.
                SitBaseUtil.initSystemProp4Update(overseasPerson);
                result.add(overseasPerson);
            }
        }
        return result;
    }

    // 国籍类型：国家/地区 匹配 所属国家/地区：国籍
    private long getTaxCredentialId(long nationalityId, List<DynamicObject> passports) {
        // Same rule as the multi-candidate branch of getTaxFileUpdateInfo. An exact nationality
        // match on a type with nationalitytype "1" returns at once; otherwise the last type with
        // nationalitytype "0" is returned, or 0 if there is none.
        long taxCredentialTypeId = 0L;
        for (DynamicObject passport : passports) {
            if ("1".equals(passport.getString("nationalitytype"))) {
                if (passport.getLong("nationality.id") == nationalityId) {
                    taxCredentialTypeId = passport.getLong("id");
                    break;
                }
            } else if ("0".equals(passport.getString("nationalitytype"))) {
                taxCredentialTypeId = passport.getLong("id");
            }
        }
        return taxCredentialTypeId;
    }


    /**
     * 执行成功后，禁用定时任务
     */
    private void disableTask() {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
