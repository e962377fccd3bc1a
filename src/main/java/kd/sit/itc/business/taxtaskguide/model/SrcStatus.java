/*
 * Source status codes of original data as strings that rise with the order: received "10" comes
 * before audited "20".
 */
package kd.sit.itc.business.taxtaskguide.model;

/**
 * 原始数据在来源（薪酬）方的状态，编码按先后排序
 */
public enum SrcStatus {
    /**
     * 已接收
     */
    RECEIVED("10"),
    /**
     * 已审核
     */
    AUDITED("20");

    private final String code;

    SrcStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
