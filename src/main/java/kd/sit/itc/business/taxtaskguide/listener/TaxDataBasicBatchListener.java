/*
 * Runs on rollback-feedback and recounts how many raw data basic records back each affected tax
 * data basic record, then marks orphaned raw data basic records with status "E". Ids are gathered
 * from the successful rows and srcDataMap. Live raw data (not "E") for the same files, month and
 * task is then queried to set srcrefnum to 0, 1 or 2. Within one transaction the basics are saved
 * and the orphans are marked. Any error rolls the whole transaction back and is only logged, and
 * success is always returned.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 个税求和数据台账执行策略监听器
 */
public class TaxDataBasicBatchListener implements TaxTaskGuideOpBatchListener {
    private static final Log LOGGER = LogFactory.getLog(TaxDataBasicBatchListener.class);

    @Override
    public int priority() {
        // Priority 10, against 10000 for the other listeners in this package.
        return 10;
    }

    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        String opType = taxTaskOpRecord.getString("optype");
        return TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getCode().equals(opType);
    }

    @Override
    public BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> res,
                                             Map<Long, List<DynamicObject>> srcDataMap,
                                             DynamicObject taxTaskOpRecord,
                                             TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo) {

        List<DynamicObject> taxDataSuccess = res.getSuccessResult();
        // 在反馈之后，进行回滚反馈操作，校验个税求和数据台账中的原始数据与原始数据是否匹配 如果不匹配需要更新个税求和数据台账中原始数据匹配情况字段
        if (CollectionUtils.isEmpty(taxDataSuccess)) {
            return BaseResult.success(null);
        }
        // 记录所有已回退反馈但是没有对应原始数据的数据
        Set<Long> abandonSrcBasicIds = Sets.newHashSetWithExpectedSize(taxDataSuccess.size());
        Set<Long> dataBasicIds = Sets.newHashSetWithExpectedSize(taxDataSuccess.size());
        Set<Long> fileIds = Sets.newHashSetWithExpectedSize(taxDataSuccess.size());
        for (DynamicObject dataSuccess : taxDataSuccess) {
            dataBasicIds.add(dataSuccess.getLong("taxdatabasic.id"));
            fileIds.add(dataSuccess.getLong("taxfile.boid"));
            List<DynamicObject> rawDataList = srcDataMap.get(dataSuccess.getLong("id"));
            if (!CollectionUtils.isEmpty(rawDataList)) {
                rawDataList.forEach(obj -> abandonSrcBasicIds.add(obj.getLong("taxdatabasic.id")));
            }

        }
        int yearMonth = taxTaskEntity.yearMonth();
        Long taskId = taxTaskEntity.getId();
        HRBaseServiceHelper basicServiceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        DynamicObject[] dataBasics = basicServiceHelper.query("id,taxfile.boid,srcrefnum", new QFilter[]{
                new QFilter("id", "in", dataBasicIds)});

        HRBaseServiceHelper rawDataServiceHelper = new HRBaseServiceHelper("itc_taxrawdata");
        QFilter fileIdFilter = new QFilter("taxfile.boid", "in", fileIds);
        QFilter yearMonthFilter = new QFilter("yearmonth", "=", yearMonth);
        QFilter taskIdFilter = new QFilter("taxtask.id", "=", taskId);
        // Rows already in "E" are excluded, and the same filter is reused when marking raw data
        // basics, so they are not marked twice.
        QFilter statusFilter = new QFilter("status", "!=", "E");
        Map<Long, Set<Long>> rawBasicOfFile = Maps.newHashMapWithExpectedSize(dataBasics.length);
        DynamicObject[] rawDataArr = rawDataServiceHelper.query("id,taxdatabasic.id,taxfile.boid",
                new QFilter[]{fileIdFilter, yearMonthFilter, taskIdFilter, statusFilter});
        for (DynamicObject object : rawDataArr) {
            // The map holds the distinct raw basic ids per file, not raw row counts: three raw
            // rows that all point at basic 7 give a set of size 1.
            Set<Long> rawBasicIds = rawBasicOfFile.computeIfAbsent(object.getLong("taxfile.boid"),
                    ky-> Sets.newHashSetWithExpectedSize(8));
            rawBasicIds.add(object.getLong("taxdatabasic.id"));
            abandonSrcBasicIds.remove(object.getLong("taxdatabasic.id"));
        }
        Set<Long> abandonTaxFileIds = Sets.newHashSetWithExpectedSize(dataBasics.length);
        for (DynamicObject dataBasic : dataBasics) {
            long fileBoId = dataBasic.getLong("taxfile.boid");
            Set<Long> rawBasicIds = rawBasicOfFile.get(fileBoId);
            // Example: a file with live raw rows pointing to basics 7 and 9 gets "2", one basic
            // gets "1", and none gets "0" plus an entry in the abandoned files.
            if (CollectionUtils.isEmpty(rawBasicIds)) {
                abandonTaxFileIds.add(fileBoId);
                dataBasic.set("srcrefnum", "0");
            } else if (rawBasicIds.size() == 1) {
                dataBasic.set("srcrefnum", "1");
            } else {
                dataBasic.set("srcrefnum", "2");
            }
        }
        // The save and the status update share this transaction, so a failure in either undoes the
        // srcrefnum changes as well.
        TXHandle required = TX.required();
        try {
            basicServiceHelper.save(dataBasics);
            // A raw data basic row is marked when its file has no live raw data or its id lost all
            // references; either condition is further limited by month, task and non-"E" status.
            QFilter taxFileFilter = null;
            if (!CollectionUtils.isEmpty(abandonTaxFileIds)) {
                taxFileFilter = new QFilter("taxfile.boid", "in", abandonTaxFileIds);
            }
            if (!CollectionUtils.isEmpty(abandonSrcBasicIds)) {
                QFilter idFilter = new QFilter("id", "in", abandonSrcBasicIds);
                if (taxFileFilter != null) {
                    taxFileFilter.or(idFilter);
                } else {
                    taxFileFilter = idFilter;
                }
            }
            if (taxFileFilter != null) {
                HRBaseServiceHelper rawDataBasicServiceHelper = new HRBaseServiceHelper("itc_taxrawdatabasic");
                DynamicObject[] rawDataBasics = rawDataBasicServiceHelper.query("id,status",
                        new QFilter[]{taxFileFilter ,yearMonthFilter, taskIdFilter, statusFilter});
                if (!ArrayUtils.isEmpty(rawDataBasics)) {
                    for (DynamicObject object : rawDataBasics) {
                        object.set("status", "E");
                    }
                }
                rawDataBasicServiceHelper.update(rawDataBasics);
            }
        } catch (Exception e) {
            // The error is swallowed after marking rollback, so the caller still receives success
            // even though nothing was saved.
            required.markRollback();
            LOGGER.error("By Dana afterBatchOperation error", e);
        } finally {
            required.close();
        }
        return BaseResult.success(null);
    }
}
