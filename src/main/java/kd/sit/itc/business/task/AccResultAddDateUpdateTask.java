/*
 * Fills in the actual start and end dates of accumulation results (itc_accresult) where both dates
 * are still empty, then switches itself off. execute runs updateAccResult and then disableTask, in
 * that order. updateAccResult finds the ids of the target rows and splits them into batches of
 * 500. For each batch it loads the detail rows through AccumulatorHelper, lets
 * AccumulatorHelper.resetActualDate derive the dates from those details, and saves the changed
 * results. disableTask turns off the job and schedule that launched this run.
 */
package kd.sit.itc.business.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.sit.sitbp.business.acc.AccumulatorHelper;
import kd.sit.sitbp.common.model.TaxCalContext;

/**
 * @description：累计结果更新实际生效日期和实际失效日期定时任务
 */
public class AccResultAddDateUpdateTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AccResultAddDateUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("AccResultAddDateUpdateTask execute start...");
        // Any exception from the update is only logged, so control always reaches disableTask. The
        // schedule is switched off even after a partial run, and batches saved before the failure
        // stay saved.
        try {
            updateAccResult();
        } catch (Exception e) {
            LOGGER.info("AccResultAddDateUpdateTask execute error:{}", e);
        }
        disableTask();
        LOGGER.info("AccResultAddDateUpdateTask execute end...");
    }

    private void updateAccResult() {
        // 查询累计结果实际生效和失效日期为空的记录
        QFilter dateFilter = new QFilter("actualstartdate", QCP.is_null, "");
        dateFilter.and("actualenddate", QCP.is_null, "");

        HRBaseServiceHelper resultHelper = new HRBaseServiceHelper("itc_accresult");
        DynamicObject[] allAccResultDyns = resultHelper.query("id",
                new QFilter[]{dateFilter});
        if(allAccResultDyns == null || allAccResultDyns.length == 0) {
            LOGGER.info("AccResultAddDateUpdateTask updateAccResult allAccResultDyns is null");
            return;
        }
        // The context carries only the app id "itc" and is passed unchanged to
        // AccumulatorHelper.queryAccDetailMap for every batch.
        TaxCalContext taxCalContext = new TaxCalContext();
        taxCalContext.setAppId("itc");

        List<Long> allAccResultIds = Arrays.stream(allAccResultDyns).map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());

        // Batching bounds the size of each IN filter and each detail query; for example, 1,234 ids
        // give batches of 500, 500 and 234.
        List<List<Long>> partition = Lists.partition(allAccResultIds, 500);

        LOGGER.info("AccResultAddDateUpdateTask updateAccResult allAccResultIds size={}", allAccResultIds.size());

        for (int i=0; i<partition.size(); i++) {
            List<Long> accResultIds = partition.get(i);

            LOGGER.info("AccResultAddDateUpdateTask updateAccResult accResultIds i={}", i);

            // 分批查询累计结果明细，计算实际生效和失效日期
            Map<Long, List<DynamicObject>> accDetailMap = AccumulatorHelper.queryAccDetailMap(taxCalContext,
                    new HashSet<>(accResultIds), null);

            // A batch for which no detail rows come back saves nothing.
            if(CollectionUtils.isEmpty(accDetailMap)) {
                continue;
            }
            // Re-queries the batch with the four date fields, because the first query loaded only
            // ids and the objects passed to resetActualDate and then saved must carry these
            // properties.
            DynamicObject[] accResultDyns = resultHelper.query("id,actualstartdate,actualenddate,lastactualenddate,lastactualstartdate",
                    new QFilter[]{new QFilter("id", QCP.in, accResultIds)});
            List<DynamicObject> updateResults = Lists.newArrayListWithExpectedSize(accResultDyns.length);
            // 给传入的累计结果动态对象填充实际生效和失效日期值
            for(DynamicObject accResultDyn : accResultDyns){
                long accResultId = accResultDyn.getLong("id");

                List<DynamicObject> detailDyns = accDetailMap.get(accResultId);
                // A result without detail rows keeps its empty dates and is not added to the save
                // list.
                if(CollectionUtils.isEmpty(detailDyns)) {
                    continue;
                }
                AccumulatorHelper.resetActualDate(accResultDyn, detailDyns);
                updateResults.add(accResultDyn);
            }
            // 保存累计结果
            resultHelper.save(updateResults.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 禁用定时任务
     */
    private void disableTask() {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        // taskId is inherited from AbstractTask; its TaskInfo supplies the job id and schedule id
        // that are disabled.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }


}
