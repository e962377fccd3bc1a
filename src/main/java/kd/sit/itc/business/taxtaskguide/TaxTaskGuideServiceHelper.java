/*
 * Services of the tax task guide on the tax data (itc_taxdata) of a step.
 */
package kd.sit.itc.business.taxtaskguide;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SitBaseUtil;

public class TaxTaskGuideServiceHelper {

    /**
     * Adds the filters of the step's tax data: the task, the tax category of the step's tab when
     * one is chosen, and the given ids.
     */
    public static void packageFiltersForData(List<QFilter> filters, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Object[] taxDataIds) {
        filters.add(new QFilter("taxtask.id", "=", taxTaskEntity.getId()));
        if (stepCaseInfo != null && stepCaseInfo.getTabValue() != null && stepCaseInfo.getTabValue() != 0L) {
            filters.add(new QFilter("taxcategory.id", "=", stepCaseInfo.getTabValue()));
        }
        if (taxDataIds != null) {
            filters.add(new QFilter("id", "in", taxDataIds));
        }
    }

    public static List<DynamicObject> loadTaxData(List<QFilter> filters, String props) {
        return Arrays.asList(new HRBaseServiceHelper("itc_taxdata").query(props, filters.toArray(new QFilter[0])));
    }

    /** Sets the successful tax data to the business status "exported" and saves them. */
    public static void doSetTaxDataBizStatus2Export(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, BatchResult<DynamicObject> result) {
        List<DynamicObject> taxDataList = result.getSuccessResult();
        if (taxDataList.isEmpty()) {
            return;
        }
        taxDataList.forEach(taxData -> taxData.set("bizstatus", TaxDataBizStatusEnum.EXPORT.getCode()));
        new HRBaseServiceHelper("itc_taxdata").update(taxDataList.toArray(new DynamicObject[0]));
    }

    /**
     * Creates and saves the task operation record: the task, the operation type, the step and the
     * operation's parameters.
     */
    public static BaseResult<DynamicObject> createTaxTaskRecord(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
                                                                TaxTaskGuideOpEnum opEnum, Map<String, Object> param) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtaskrecord");
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("taxtask", taxTaskEntity.getId());
        record.set("optype", opEnum.getCode());
        if (stepCaseInfo != null) {
            record.set("stepcode", stepCaseInfo.getStepCode());
            record.set("tabtype", stepCaseInfo.getTabType());
            record.set("tabvalue", stepCaseInfo.getTabValue());
        }
        if (param != null) {
            record.set("param", SerializationUtils.toJsonString(param));
        }
        SitBaseUtil.initSystemProp(record);
        helper.saveOne(record);
        return BaseResult.success(record);
    }
}
