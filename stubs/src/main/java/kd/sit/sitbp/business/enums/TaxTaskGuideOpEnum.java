// Stand-in for the shared tax library's operations of the tax task guide: each has a code (the
// optype of an operation record) and the key of its button on the guide's pages.
package kd.sit.sitbp.business.enums;

public enum TaxTaskGuideOpEnum {
    IMPORT("import", "btn_import"),
    IMPORT_SAD("importsad", "btn_importsad"),
    VIEW_DIF_REPORT("viewdifreport", "btn_viewdifreport"),
    FEEDBACK("feedback", "btn_feedback"),
    DECLARE("declare", "btn_declare");

    private final String code;
    private final String btnFlag;

    TaxTaskGuideOpEnum(String code, String btnFlag) {
        this.code = code;
        this.btnFlag = btnFlag;
    }

    public String getCode() {
        return code;
    }

    public String getBtnFlag() {
        return btnFlag;
    }
}
