/*
 * Runs only for rollback-feedback operations and rewrites, in memory, each successfully processed
 * tax data row and its raw source rows. Every row is pointed at three new operation records,
 * cloned from the incoming record for the import, declare and confirm steps. Each detail line's
 * item value is reset to its calculated value. Nothing in this class saves the changed objects;
 * the caller receives the same objects it passed in through the batch result and srcDataMap.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.api.SitAppReportService;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public class LockStatusListener implements TaxTaskGuideOpBatchListener {
    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        String opType = taxTaskOpRecord.getString("optype");
        // A null or other optype gives false, because equals is called on the enum code and not on
        // the record's value.
        return TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getCode().equals(opType);
    }

    @Override
    public BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> res, Map<Long, List<DynamicObject>> srcDataMap, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo caseInfo) {
        List<DynamicObject> taxDataList = res.successResult();
        // An empty success list means there is nothing to rewrite, and the listener still reports
        // success.
        if(CollectionUtils.isEmpty(taxDataList)) {
            return BaseResult.success(null);
        }

        SitAppReportService reportService = SitAppReportService.lookUpSitAppReportService("itc");

        // The three clones are made once per batch, so every tax data row and raw row below refers
        // to the same three record objects.
        DynamicObject importRecord = reportService.cloneTaxTaskRecord(taxTaskOpRecord, TaxTaskGuideOpEnum.IMPORT);
        DynamicObject reportRecord = reportService.cloneTaxTaskRecord(taxTaskOpRecord, TaxTaskGuideOpEnum.DECLARE);
        DynamicObject confirmRecord = reportService.cloneTaxTaskRecord(taxTaskOpRecord, TaxTaskGuideOpEnum.CONFIRM);
        for (DynamicObject taxData : taxDataList) {
            taxData.set("importoprecord", importRecord);
            taxData.set("reportoprecord", reportRecord);
            taxData.set("confirmoprecord", confirmRecord);
            // 回写申报明细项目
            DynamicObjectCollection itemDataList = taxData.getDynamicObjectCollection("entryentity");
            if(!CollectionUtils.isEmpty(itemDataList)) {
                for (DynamicObject itemData : itemDataList) {
                    // Any item value entered after calculation is overwritten by calvalue, e.g.
                    // calvalue 120 with itemvalue 100 leaves itemvalue 120.
                    itemData.set("itemvalue", itemData.get("calvalue"));
                }
            }

            // 回写个税原始数据
            long taxDataId = taxData.getLong("id");
            // srcDataMap is keyed by tax data id. A row with no raw data skips only the raw
            // rewrite, because the tax data row itself was already updated above.
            List<DynamicObject> rawDataList = srcDataMap.get(taxDataId);
            if(CollectionUtils.isEmpty(rawDataList)) {
                continue;
            }
            for (DynamicObject rawData : rawDataList) {
                rawData.set("importoprecord", importRecord);
                rawData.set("reportoprecord", reportRecord);
                rawData.set("confirmoprecord", confirmRecord);
                DynamicObjectCollection rawItemDataList = rawData.getDynamicObjectCollection("entryentity");
                if(!CollectionUtils.isEmpty(rawItemDataList)) {
                    for (DynamicObject itemData : rawItemDataList) {
                        itemData.set("itemvalue", itemData.get("calvalue"));
                    }
                }
            }
        }
        // Success is returned whatever was changed; this method has no failure path of its own.
        return BaseResult.success(null);
    }
}
