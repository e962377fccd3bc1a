/*
 * Declaration change types with fixed integer codes 1 to 5. The code, not the ordinal, is what the
 * code-based getter exposes.
 */
package kd.sit.itc.common.enums;

/**
 * 申报变更类型 (itc_taxdatabasic.changetype, itc_persondeclarerecord.changetype)
 */
public enum ChangeTypeEnums {
    /** 新增 */
    NEW(1),
    /** 变动 */
    CHANGED(2),
    /** 减少 */
    DECREASE(3),
    /** 未变动 */
    NO_CHANGE(4),
    /** 全部 */
    ALL(5);

    private final int code;

    ChangeTypeEnums(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
