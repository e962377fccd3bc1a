// Stand-in for the shared tax library's reasons why raw (payroll) data cannot be referenced.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.api.ResultEnum;

public enum RefResultEnum implements ResultEnum {
    TAX_DATA_STATUS_ERROR(11, "{0}（{1} {2}）：个税数据状态为“{3}”，不能引用算薪数据。"),
    PERSON_NOT_DECLARE(12, "{0}（{1} {2}）：人员未报送，不能引用算薪数据。"),
    TAX_RAW_DATA_STATUS_ERROR(13, "{0}（{1} {2}）：算薪数据均已锁定，不能引用。");

    private final int status;
    private final String message;

    RefResultEnum(int status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public String loadKDString(Object... args) {
        return ResManager.loadKDString(message, "RefResultEnum_" + status, "sit-sitbp-common", args);
    }

    @Override
    public int getStatus() {
        return status;
    }
}
