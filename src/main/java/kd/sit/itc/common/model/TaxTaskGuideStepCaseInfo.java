package kd.sit.itc.common.model;

import java.io.Serializable;

/**
 * 个税任务向导当前步骤：步骤编码、页签类型及页签值
 */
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
