// Stand-in for the SDK's scenes of tax import and export templates.
package kd.sdk.sit.common.constants.tax;

public enum TaxTemplateExportImportSceneEnum {
    IMPORT_TAX("1"),
    IMPORT_SAD("2");

    private final String code;

    TaxTemplateExportImportSceneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
