// Stand-in for the shared tax library's data status of history versions.
package kd.sit.sitbp.common.enums;

public enum DataStatusEnum {
    DRAFT("-1"),
    TO_EFFECT("0"),
    EFFECTING("1"),
    EXPIRED("2");

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
