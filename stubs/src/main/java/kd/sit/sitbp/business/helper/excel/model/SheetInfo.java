// Stand-in for the shared tax library's export sheet: the POI sheet, its header and the next free
// row (rows are appended, as a streaming workbook needs).
package kd.sit.sitbp.business.helper.excel.model;

import org.apache.poi.ss.usermodel.Sheet;

public class SheetInfo {

    private final Sheet sheet;
    private final HeadCellBar headCellBar;
    private int nextRow;

    public SheetInfo(Sheet sheet, HeadCellBar headCellBar, int firstDataRow) {
        this.sheet = sheet;
        this.headCellBar = headCellBar;
        this.nextRow = firstDataRow;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public HeadCellBar getHeadCellBar() {
        return headCellBar;
    }

    public int nextRow() {
        return nextRow++;
    }
}
