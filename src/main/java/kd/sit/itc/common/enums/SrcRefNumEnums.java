package kd.sit.itc.common.enums;

/**
 * 原始数据引用数 (itc_taxdatabasic.srcrefnum): "0" none, "1" one, "2" two or more.
 */
public enum SrcRefNumEnums {
    /** 未引用 */
    NO_REF("0");

    private final String code;

    SrcRefNumEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
