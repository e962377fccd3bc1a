/*
 * One-off upgrade job that fills in the blank deduction-use status of tax data basic records
 * belonging to tax tasks of type '1' with status 'C'. It reads at most 3000 such records at a
 * time. A record whose id appears in matching t_itc_taxdata rows gets status '1', and every other
 * record gets '0'. Because every record read gets a non-blank value, it no longer matches the
 * query, so re-running the same query returns the next batch until none are left. When all batches
 * are done, the job disables its own job and schedule so it does not run again.
 */
package kd.sit.itc.business.task;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.util.SITDbUtil;

public class TaxTaskTaxDeductUseStatusUpgradeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskTaxDeductUseStatusUpgradeTask.class);

    /**
     * 查询扣除使用状态为空且符合条件的计税档案
     */
    protected static final String QUERY_BASIC_SQL = "select TOP 3000 fid,ftaxtaskid,ftaxfileid,fcalstatus from t_itc_taxdatabasic t1 where t1.ftaxdeductusestatus = ' '  and ftaxtaskid in " +
            "(select distinct t1.fid from t_itc_taxtask t1 where t1.ftaxtasktype = '1' and t1.fstatus = 'C')";
    /**
     * 更新计税档案的扣除使用状态
     */
    private static final String UPDATE_BASIC_SQL = "update t_itc_taxdatabasic set ftaxdeductusestatus = ? where fid = ?";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("TaxTaskTaxDeductUseStatusUpgradeTask execute ");

        DataSet dataSet = null;
        // 按批次从数据库获取数据
        try {
            dataSet = queryData("ItcTaxDataBasic", SITConstants.SIT_ROUTE, QUERY_BASIC_SQL, null);

            // 遍历分批处理数据
            while (dataSet.hasNext()) {
                // doUpdate reads this batch to the end and updates every row it read, which is
                // what lets the re-query below move on to new rows instead of looping forever.
                doUpdate(dataSet);
                dataSet.close();
                // 获取下个批次的数据
                dataSet = queryData("ItcTaxDataBasic", SITConstants.SIT_ROUTE, QUERY_BASIC_SQL, null);
            }
        } finally {
            // This closes the last, empty data set, or the current one if doUpdate threw.
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // 禁用定时任务
        disableTask();

        LOGGER.info("TaxTaskTaxDeductUseStatusUpgradeTask end ");
    }

    /**
     * 批量执行sql，处理数据
     * @param dataSet 当前批次的计税档案数据
     */
    private void doUpdate(DataSet dataSet) {
        // Sets drop repeated ids, so each record gets a single update parameter.
        Set<Long> updateList = Sets.newHashSetWithExpectedSize(16);
        Set<Long> useBasicList = Sets.newHashSetWithExpectedSize(16);

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            updateList.add(row.getLong("fid"));
        }
        // This is reached only for an empty data set, which the caller's hasNext check already
        // rules out.
        if (CollectionUtils.isEmpty(updateList)) {
            return;
        }
        List<Object[]> updateParams = new ArrayList<>(updateList.size());
        // 查找生效的档案
        this.getUseBasicId(useBasicList, updateList);
        // 获取更新生效还是失效档案的集合
        this.getUpdateAndInsertParam(updateList, useBasicList, updateParams);
        // 批量修改
        TXHandle txHandle = TX.requiresNew();
        try {
            // The batch runs in a new transaction. If it fails, the KDBizException ends execute
            // before disableTask, so the schedule stays active and a later run picks up the rows
            // that are still blank.
            if (!CollectionUtils.isEmpty(updateParams)) {
                SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, UPDATE_BASIC_SQL, updateParams);
            }
            LOGGER.info("TaxTaskTaxDeductUseStatusUpgradeService executeBatch end");
        } catch (Exception e) {
            LOGGER.error("TaxTaskTaxDeductUseStatusUpgradeService error,", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", "Exception was occured when upgrading TaxTaskTaxDeductUseStatusUpgradeService of 2024-11-220"), new Object[0]);
        } finally {
            txHandle.close();
        }
    }

    /**
     * 根据符合条件的档案和生效的档案，得到更新生效还是失效档案的集合
     * @param updateList 待更新的计税档案id
     * @param useBasicList 生效的计税档案id
     * @param updateParams 更新参数集合
     */
    private void getUpdateAndInsertParam(Set<Long> updateList, Set<Long> useBasicList, List<Object[]> updateParams) {
        // Example: updateList {5,7} with useBasicList {7} gives params {"0",5} and {"1",7}.
        if (updateList.size() > 0) {

            for(Long basicId : updateList){
                if (useBasicList.contains(basicId)) {
                    Object[] updateParam = {"1", basicId};
                    updateParams.add(updateParam);
                } else {
                    Object[] updateParam = {"0", basicId};
                    updateParams.add(updateParam);
                }
            }
        }

    }

    /**
     * 查找生效的档案
     * @param useBasicList 生效的计税档案id
     * @param updateUseList 待更新的计税档案id
     */
    private void getUseBasicId(Set<Long> useBasicList, Set<Long> updateUseList) {
        // 查找生效的档案
        if(updateUseList.size() > 0){
            StringBuilder sqlRawBuilder = new StringBuilder();
            // A record counts as in use when a t_itc_taxdata row with this category id, fbizstatus
            // of '15' or above and status 'C' points to it.
            sqlRawBuilder.append("select ftaxdatabasicid from t_itc_taxdata where ftaxcategoryid = 1103448745745409024 and fbizstatus >= '15' " +
                    " and fstatus = 'C' and ftaxdatabasicid in (");
            // The ids are Long values written straight into the IN list. One batch puts at most
            // 3000 of them here, and the caller's size check keeps the list from being empty.
            sqlRawBuilder.append(join(updateUseList, ",")).append(")");

            DataSet rawDataSet = queryData("ItcRawData", SITConstants.SIT_ROUTE, sqlRawBuilder.toString(),null);
            try {
                while (rawDataSet.hasNext()) {
                    Row row = rawDataSet.next();
                    useBasicList.add(row.getLong("ftaxdatabasicid"));
                }
            } finally {
                rawDataSet.close();
            }
        }

    }

    private DataSet queryData(String algoKey, DBRoute dbRoute, String querySql,Object[] params){
        return SITDbUtil.queryDataSet(algoKey, dbRoute,
                querySql, params);
    }

    /**
     * 将Set集合以特定的字符拼接
     * @param set 待拼接的集合
     * @param str 分隔符
     * @return 拼接后的字符串
     */
    private String join(Set<Long> set, String str) {
        // An empty set gives an empty string, but getUseBasicId never calls join with one.
        if (null == set || set.size() == 0) {
            return "";
        } else {
            StringBuilder result = new StringBuilder();

            for (Long temp : set) {
                result.append(temp).append(str);
            }

            // This drops only the final separator, which assumes it is one character long.
            // Example: {5,7} gives "5,7," and then "5,7".
            return result.substring(0, result.length() - 1);
        }
    }

    /**
     * Both the job and its schedule are looked up through this task's taskId and disabled, so the
     * job does not run again once all records are filled.
     */
    private void disableTask() {
        final ScheduleManager serviceManager = ServiceFactory.getService(ScheduleManager.class);
        final TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        serviceManager.disableJob(taskInfo.getJobId());
        serviceManager.disableSchedule(taskInfo.getScheduleId());
    }
}
