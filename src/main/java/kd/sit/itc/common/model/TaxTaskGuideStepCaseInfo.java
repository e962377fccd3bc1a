/*
 * Serializable holder for the guide's current step code, tab type and tab value. All three are
 * nullable, and it is passed unchanged to listeners and the cached result.
 */
package kd.sit.itc.common.model;

import java.io.Serializable;

/**
 * 任务向导当前步骤与页签：步骤编码、页签类型、页签值（个税类别）
 */
public class TaxTaskGuideStepCaseInfo implements Serializable {

    /**
     * Id of the selected tab's tax category. It is null until set.
     */
    private Long tabValue;
    private String tabType;
    private String stepCode;

    public Long getTabValue() {
        return tabValue;
    }

    public void setTabValue(Long tabValue) {
        this.tabValue = tabValue;
    }

    public String getTabType() {
        return tabType;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public String getStepCode() {
        return stepCode;
    }

    public void setStepCode(String stepCode) {
        this.stepCode = stepCode;
    }
}
