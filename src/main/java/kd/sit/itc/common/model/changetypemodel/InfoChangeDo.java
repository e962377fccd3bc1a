package kd.sit.itc.common.model.changetypemodel;

import java.util.Map;

/**
 * The compared fields of one tax file (key: entity number) and whether its key business
 * information changed since the last declaration.
 */
public class InfoChangeDo {

    private Long taxFileBoId;
    private Map<String, OldNewValue> data;
    private Boolean infoChange;

    public Long getTaxFileBoId() {
        return taxFileBoId;
    }

    public void setTaxFileBoId(Long taxFileBoId) {
        this.taxFileBoId = taxFileBoId;
    }

    public Map<String, OldNewValue> getData() {
        return data;
    }

    public void setData(Map<String, OldNewValue> data) {
        this.data = data;
    }

    public Boolean getInfoChange() {
        return infoChange;
    }

    public void setInfoChange(Boolean infoChange) {
        this.infoChange = infoChange;
    }

    @Override
    public String toString() {
        return "InfoChangeDo{taxFileBoId=" + taxFileBoId + ", infoChange=" + infoChange + ", data=" + data + "}";
    }
}
