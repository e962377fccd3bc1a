// Stand-in for the shared tax library's operations of the tax task guide: each has a code (the
// optype of an operation record) and the key of its button on the guide's pages. Applying an
// operation points the tax data and its raw data at its record through the operation's record field
// and, for some operations, moves their business status. isYes tells the operations that set a state
// (refer, lock, declare, end ...) from their undoing.
package kd.sit.sitbp.business.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

public enum TaxTaskGuideOpEnum {
    IMPORT("import", "btn_import", "导入算税结果", "importoprecord", true, null),
    IMPORT_SAD("importsad", "btn_importsad", "导入专项附加扣除", null, true, null),
    VIEW_DIF_REPORT("viewdifreport", "btn_viewdifreport", "查看差异报告", null, false, null),
    FEEDBACK("feedback", "btn_feedback", "获取反馈", "feedbackoprecord", true, null),
    DECLARE("declare", "btn_declare", "申报", "reportoprecord", true, TaxDataBizStatusEnum.DECLARE),
    REFER("refer", "btn_refer", "引用算薪数据", "refoprecord", true, TaxDataBizStatusEnum.REFER),
    ROLLBACK_REFER("rollbackrefer", "btn_rollbackrefer", "退回算薪数据", "refoprecord", false, TaxDataBizStatusEnum.NEW),
    ROLLBACK_IMPORT_SAD("rollbackimportsad", "btn_rollbackimportsad", "清除专项附加扣除", null, false, null),
    LOCK("lock", "btn_lock", "锁定", "lockoprecord", true, null),
    ROLLBACK_FEEDBACK("rollbackfeedback", "btn_rollbackfeedback", "退回反馈", "feedbackoprecord", false, null),
    CONFIRM("confirm", "btn_confirm", "确认", "confirmoprecord", true, null),
    END("end", "btn_end", "结束", "endoprecord", true, TaxDataBizStatusEnum.END);

    /** The operations whose records make up the calculation status of tax data. */
    private static final TaxTaskGuideOpEnum[] CAL_STATUS_OPS = {IMPORT, DECLARE, FEEDBACK, CONFIRM};

    private final String code;
    private final String btnFlag;
    private final String name;
    private final String recordField;
    private final boolean yes;
    private final TaxDataBizStatusEnum bizStatus;

    TaxTaskGuideOpEnum(String code, String btnFlag, String name, String recordField, boolean yes, TaxDataBizStatusEnum bizStatus) {
        this.code = code;
        this.btnFlag = btnFlag;
        this.name = name;
        this.recordField = recordField;
        this.yes = yes;
        this.bizStatus = bizStatus;
    }

    public String getCode() {
        return code;
    }

    public String getBtnFlag() {
        return btnFlag;
    }

    public String loadKDString() {
        return ResManager.loadKDString(name, "TaxTaskGuideOpEnum_" + code, "sit-sitbp-common");
    }

    public static TaxTaskGuideOpEnum of(String code) {
        for (TaxTaskGuideOpEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /** Whether a record of this operation type sets its state; false for an undoing or no record. */
    public static boolean isYes(String opType) {
        TaxTaskGuideOpEnum op = of(opType);
        return op != null && op.yes;
    }

    /** Clears the calculation status of tax data: it is no longer imported, declared, fed back or confirmed. */
    public static void initStatus(DynamicObject taxData) {
        for (TaxTaskGuideOpEnum op : CAL_STATUS_OPS) {
            taxData.set(op.recordField, null);
        }
    }

    /** Applies the operation of the record to one tax data and its raw data. */
    public void handle(DynamicObject taxData, List<DynamicObject> rawDataList, DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity) {
        apply(taxData, taxTaskOpRecord);
        for (DynamicObject rawData : rawDataList) {
            apply(rawData, taxTaskOpRecord);
        }
    }

    /** Applies the operation to every successful tax data and its raw data; returns the raw data. */
    public List<DynamicObject> handleBatch(BatchResult<DynamicObject> taxDataResult, Map<Long, List<DynamicObject>> srcDataMap,
                                           DynamicObject taxTaskOpRecord, TaxTaskEntity taxTaskEntity) {
        List<DynamicObject> rawDataAll = new ArrayList<>();
        for (DynamicObject taxData : taxDataResult.successResult()) {
            List<DynamicObject> rawDataList = srcDataMap.getOrDefault(taxData.getLong("id"), Collections.emptyList());
            handle(taxData, rawDataList, taxTaskOpRecord, taxTaskEntity);
            rawDataAll.addAll(rawDataList);
        }
        return rawDataAll;
    }

    private void apply(DynamicObject data, DynamicObject taxTaskOpRecord) {
        if (recordField != null) {
            data.set(recordField, taxTaskOpRecord);
        }
        if (bizStatus != null) {
            data.set("bizstatus", bizStatus.getCode());
        }
    }
}
