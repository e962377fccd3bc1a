// Stand-in for the shared tax library's data directions of tax items (raw data entry datadirect).
package kd.sit.sitbp.common.enums;

public enum CalTaxTypeEnum {
    SUBMIT("1");

    private final String code;

    CalTaxTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
