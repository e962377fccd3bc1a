// Stand-in for the shared tax library's tax task status codes (itc_taxtask.taskstatus).
package kd.sit.sitbp.common.enums;

public enum TaxTaskStatusEnum {
    DEFAULT("0"),
    INITING("1"),
    INIT_FINISH("2");

    private final String code;

    TaxTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
