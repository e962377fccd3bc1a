package kd.sit.itc.business.taxtaskguide;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SitBaseUtil;

/**
 * 个税任务向导服务
 */
public class TaxTaskGuideServiceHelper {

    /**
     * 创建并保存任务操作记录：任务、操作类型、当前步骤及操作参数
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
