// Stand-in for the shared tax library's tax task types (itc_taxtask.taxtasktype).
package kd.sit.sitbp.common.enums;

public enum TaxTaskTypeEnum {
    LOCAL_CAL("1"),
    TAX_IMPORT("2"),
    LOCAL_CAL_SIMPE("3"),
    LOCAL_CAL_SIMPE_2("4");

    private final String code;

    TaxTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
