// Stand-in for the shared tax library's export workbook: the POI workbook, its file name and its
// sheets by key; each sheet gets a header row of captions.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

public class WorkbookInfo {

    private final Workbook workbook;
    private final String fileName;
    private final Map<String, SheetInfo> sheetInfos = new LinkedHashMap<>();

    public WorkbookInfo(Workbook workbook, String fileName) {
        this.workbook = workbook;
        this.fileName = fileName;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /** The file name with its extension. */
    public String fullName() {
        return fileName + ".xlsx";
    }

    public SheetInfo getSheetInfo(String sheetKey) {
        return sheetInfos.get(sheetKey);
    }

    public SheetInfo addSheet(String sheetKey, List<HeadCellInfo> headCells) {
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetKey));
        Row head = sheet.createRow(0);
        for (int i = 0; i < headCells.size(); i++) {
            head.createCell(i).setCellValue(headCells.get(i).getCaption());
        }
        SheetInfo sheetInfo = new SheetInfo(sheet, new HeadCellBar(headCells), 1);
        sheetInfos.put(sheetKey, sheetInfo);
        return sheetInfo;
    }
}
