/*
 * Holds one column of an import template and never changes once built, since every field is final
 * and set only by the constructor. The tax result import uses the field key to match rows to tax
 * data basics, the tax item id to pick value columns, and the must-input flag to reject blank
 * cells.
 */
package kd.sit.itc.business.common.model;

import java.io.Serializable;

/**
 * 引入方案模板的一列：模板id、是否唯一、个税项目、字段标识、引入字段名、是否必录
 */
public class TaxtemplateEntity implements Serializable {

    private final Long templateId;
    private final String isonly;
    private final Long taxItemId;
    private final String fieldKey;
    private final String importField;
    private final boolean isMustInput;

    public TaxtemplateEntity(Long templateId, String isonly, Long taxItemId, String fieldKey, String importField, boolean isMustInput) {
        this.templateId = templateId;
        this.isonly = isonly;
        this.taxItemId = taxItemId;
        this.fieldKey = fieldKey;
        this.importField = importField;
        this.isMustInput = isMustInput;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getIsonly() {
        return isonly;
    }

    public Long getTaxItemId() {
        return taxItemId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getImportField() {
        return importField;
    }

    public boolean isMustInput() {
        return isMustInput;
    }
}
