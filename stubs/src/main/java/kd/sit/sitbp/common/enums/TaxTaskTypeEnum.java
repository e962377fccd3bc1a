// Stand-in for the shared tax library's tax task types (itc_taxtask.taxtasktype), each with the
// form of its guide.
package kd.sit.sitbp.common.enums;

public enum TaxTaskTypeEnum {
    LOCAL_CAL("1", "itc_taxtaskguide"),
    TAX_IMPORT("2", "itc_taxtaskguide"),
    LOCAL_CAL_SIMPE("3", "itc_taxtaskguidesimple"),
    LOCAL_CAL_SIMPE_2("4", "itc_taxtaskguidesimple");

    private final String code;
    private final String guidePage;

    TaxTaskTypeEnum(String code, String guidePage) {
        this.code = code;
        this.guidePage = guidePage;
    }

    public String getCode() {
        return code;
    }

    /** The guide form of the type with this code; null for an unknown code. */
    public static String getGuidePageByCode(String code) {
        for (TaxTaskTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type.guidePage;
            }
        }
        return null;
    }
}
