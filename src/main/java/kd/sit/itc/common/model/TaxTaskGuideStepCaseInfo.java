/*
 * The step of the tax task guide an operation runs in, and the tab chosen on it: its type and value
 * (on the declaration report step the value is the tax category id).
 */
package kd.sit.itc.common.model;

import java.io.Serializable;

public class TaxTaskGuideStepCaseInfo implements Serializable {

    private String stepCode;

    private String tabType;

    private Long tabValue;

    public String getStepCode() {
        return stepCode;
    }

    public void setStepCode(String stepCode) {
        this.stepCode = stepCode;
    }

    public String getTabType() {
        return tabType;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public Long getTabValue() {
        return tabValue;
    }

    public void setTabValue(Long tabValue) {
        this.tabValue = tabValue;
    }
}
