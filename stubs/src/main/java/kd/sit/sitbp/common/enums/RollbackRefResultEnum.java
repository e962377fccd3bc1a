// Stand-in for the shared tax library's reasons why referenced raw (payroll) data cannot be returned.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.api.ResultEnum;

public enum RollbackRefResultEnum implements ResultEnum {
    SRC_STATUS_FILE(21, "{0}（{1} {2}）：没有所选算薪任务的算薪数据。"),
    STATUS_FAIL(22, "{0}（{1} {2}）：算薪数据已锁定，不能退回。");

    private final int status;
    private final String message;

    RollbackRefResultEnum(int status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public String loadKDString(Object... args) {
        return ResManager.loadKDString(message, "RollbackRefResultEnum_" + status, "sit-sitbp-common", args);
    }

    @Override
    public int getStatus() {
        return status;
    }
}
