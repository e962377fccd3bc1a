// Stand-in for the shared tax library's header cell of an export sheet: the property whose value
// fills the column, and its caption.
package kd.sit.sitbp.business.helper.excel.model;

public class HeadCellInfo {

    private final String valueProp;
    private final String caption;

    public HeadCellInfo(String valueProp, String caption) {
        this.valueProp = valueProp;
        this.caption = caption;
    }

    public String getValueProp() {
        return valueProp;
    }

    public String getCaption() {
        return caption;
    }
}
