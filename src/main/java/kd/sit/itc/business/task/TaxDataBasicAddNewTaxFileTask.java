/*
 * Scheduled job that finds unfinished tax tasks and creates the missing tax data basic records for
 * tax files added to those tasks after initialisation. For each task, getExistedTaxFileBoidList
 * collects the boids of tax files that already have a live record, and only the task's files whose
 * key is not in that list are passed to InitTaxDataBasicHelper to build new records. The new
 * records are saved, and the task is marked INIT_FINISH, inside one transaction per task. A
 * failure in one task is logged and rolled back without stopping the remaining tasks.
 */
package kd.sit.itc.business.task;

import com.google.common.collect.Lists;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtask.PreTaxDataBasicUnit;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * 为未结束的个税任务补充生成新增计税档案对应的计税档案基础数据的定时任务
 *
 */

public class TaxDataBasicAddNewTaxFileTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(TaxDataBasicAddNewTaxFileTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Only tasks with endstatus NO and a taxenddate before today plus one year are processed;
        // see getUnFinishedTaxTask.
        List<DynamicObject> unFinishedTaxTask = getUnFinishedTaxTask();

        for (DynamicObject taxTaskDy : unFinishedTaxTask) {
            LOGGER.info("TaxDataBasicAddNewTaxFileTask start execute with taxtaskid = {}", taxTaskDy.getLong("id"));

            TaxTaskEntity taxTaskEntity = new TaxTaskEntity();
            // The entity is filled from the row loaded by getUnFinishedTaxTask, so any field it
            // needs must be in that query's select list.
            taxTaskEntity.lightWeightInitBy(taxTaskDy);

            /* #region 构建计税档案基础
             * 获取个税任务计税档案与原始档案id，只保留尚未生成计税档案基础的档案
             */
            Map<Long, Long> initedTaxFileIdMap = InitTaxDataBasicHelper.getInitedTaxFileIdMap(taxTaskEntity);
            // These are boids, and they are compared below against the keys of initedTaxFileIdMap;
            // the map's values are the ids that get passed on.
            List<Long> existedTaxFileBoidList = getExistedTaxFileBoidList(taxTaskEntity);
            List<Long> taxFileFidList = Lists.newArrayListWithExpectedSize(initedTaxFileIdMap.size());

            // Example: map {10→101, 20→201} and existing boids [10] give taxFileFidList [201], so
            // only file 201 gets a new record.
            if (!CollectionUtils.isEmpty(existedTaxFileBoidList)) {
                for (Map.Entry<Long, Long> entry : initedTaxFileIdMap.entrySet()) {
                    if (!existedTaxFileBoidList.contains(entry.getKey())) {
                        taxFileFidList.add(entry.getValue());
                    }
                }
            } else {
                // With no live records for the task yet, every value in the map is taken.
                taxFileFidList = Lists.newArrayList(initedTaxFileIdMap.values());
            }

            Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap = InitTaxDataBasicHelper.getPreTaxDataBasicUnitMap(taxFileFidList);
            List<DynamicObject> newTaxDataBasic = InitTaxDataBasicHelper.createNewTaxDataBasic(taxTaskEntity, Lists.newArrayList(preTaxDataBasicUnitMap.values()), null);
            /* #endregion */

            HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
            HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");
            // The record save and the task status change share this transaction, so both are kept
            // or both are discarded.
            TXHandle txHandle = TX.required();
            try {
                taxDataBasicHelper.save(newTaxDataBasic.toArray(new DynamicObject[0]));
                // save is called even for an empty list, but the task status changes only when at
                // least one record was created.
                if (!CollectionUtils.isEmpty(newTaxDataBasic)) {
                    DynamicObject taskDy = taxTaskHelper.queryOne("id,taskstatus",
                            new QFilter[]{new QFilter("id", "=", taxTaskEntity.getId())});
                    taskDy.set("taskstatus", TaxTaskStatusEnum.INIT_FINISH.getCode());
                    taxTaskHelper.saveOne(taskDy);
                }

                LOGGER.info("TaxDataBasicAddNewTaxFileTask finish execute with size = {}", newTaxDataBasic.size());
            } catch (Exception e) {
                // The exception is not rethrown, so the loop goes on to the next task after this
                // one's work is rolled back.
                txHandle.markRollback();
                LOGGER.error("TaxDataBasicAddNewTaxFileTask and error occur:", e);
            } finally {
                txHandle.close();
            }
        }
    }

    /**
     * 获取现有的状态不为D、E的计税档案基础对应的计税档案Boid
     *
     * @param taxTaskEntity 个税任务实体
     * @return 计税档案Boid
     */
    private List<Long> getExistedTaxFileBoidList(TaxTaskEntity taxTaskEntity) {

        HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        QFilter idFilter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
        // Records in status D or E do not count as existing, so their tax files get new records on
        // a later run.
        QFilter statusFilter = new QFilter("status", "not in", Arrays.asList("D", "E"));
        DynamicObject[] taxDataBasicDys = taxDataBasicHelper.query("id,taxfile,taxfile.boid", new QFilter[]{idFilter, statusFilter});

        if (ArrayUtils.isEmpty(taxDataBasicDys)) {
            return Lists.newArrayListWithExpectedSize(0);
        } else {
            // The result can repeat a boid if several records point to the same tax file; that is
            // harmless because it is only used with contains.
            return Arrays.stream(taxDataBasicDys).map(dy -> dy.getLong("taxfile.boid")).collect(Collectors.toList());
        }
    }

    /**
     * 查找未结束的个税任务
     * 截止日期小于当前日期 + 1 年
     *
     * @return 未结束的个税任务
     */
    private List<DynamicObject> getUnFinishedTaxTask() {
        // The date is worked out in the system time zone. Example: today 2024-03-15 gives a cutoff
        // of 2025-03-15 00:00, and only tasks ending strictly before that are returned.
        LocalDate localDate = Instant.now().atZone(KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
        LocalDate newLocalDate = localDate.plusYears(1);
        Date newDate = Date.from(newLocalDate.atStartOfDay(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        QFilter qFilter = new QFilter("endstatus", "=", YesOrNoEnum.NO.getCode());
        // 截至日期小于当前日期+1年
        QFilter timeFilter = new QFilter("taxenddate", "<", newDate);
        // Besides selecting tasks, this field list is what lightWeightInitBy later reads for each
        // task.
        DynamicObject[] result = helper.query("id,number,name,taxtasktype,taxenddate,taskstatus,endstatus,taxtaskcatgentry.taxcategory,taxtaskunitentry.taxunit,taxperiod",
                new QFilter[]{
                qFilter,
                        timeFilter
        });
        return Lists.newArrayList(result);
    }
}
