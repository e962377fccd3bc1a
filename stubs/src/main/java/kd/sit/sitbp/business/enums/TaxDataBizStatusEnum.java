// Stand-in for the shared tax library's business status of tax data (itc_taxdata.bizstatus).
package kd.sit.sitbp.business.enums;

public enum TaxDataBizStatusEnum {
    EXPORT("25");

    private final String code;

    TaxDataBizStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
