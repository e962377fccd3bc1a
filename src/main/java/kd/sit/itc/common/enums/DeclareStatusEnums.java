package kd.sit.itc.common.enums;

/**
 * 申报状态 (itc_taxdatabasic.declarestatus): the same codes as YesOrNoEnum, 1 = declared.
 */
public enum DeclareStatusEnums {
    /** 已申报 */
    DECLARED(1);

    private final int code;

    DeclareStatusEnums(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
