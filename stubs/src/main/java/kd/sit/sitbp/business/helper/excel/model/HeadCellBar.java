// Stand-in for the shared tax library's header row of an export sheet: the data columns in order.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.List;

public class HeadCellBar {

    private final List<HeadCellInfo> contentHeadCellInfoList;

    public HeadCellBar(List<HeadCellInfo> contentHeadCellInfoList) {
        this.contentHeadCellInfoList = contentHeadCellInfoList;
    }

    public List<HeadCellInfo> getContentHeadCellInfoList() {
        return contentHeadCellInfoList;
    }
}
