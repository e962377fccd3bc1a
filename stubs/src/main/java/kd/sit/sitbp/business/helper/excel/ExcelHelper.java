// Stand-in for the shared tax library's Excel helper: appends a batch of row maps to the sheet of
// the batch's key (one value per header column; a row that cannot be written is reported in the
// result), and stores workbooks as files, returning their download URLs.
package kd.sit.sitbp.business.helper.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.stream.StreamUtil;

public class ExcelHelper {

    public static void writeData(WorkbookInfo workbookInfo, DataBatch<Map<String, Object>> dataBatch, ExportResult result) {
        SheetInfo sheetInfo = workbookInfo.getSheetInfo(dataBatch.getDataKey());
        if (sheetInfo == null) {
            result.addMessage("No sheet " + dataBatch.getDataKey() + " in " + workbookInfo.fullName());
            return;
        }
        List<HeadCellInfo> headCells = sheetInfo.getHeadCellBar().getContentHeadCellInfoList();
        synchronized (sheetInfo) {
            for (Map<String, Object> data : dataBatch.getDataList()) {
                try {
                    Row row = sheetInfo.getSheet().createRow(sheetInfo.nextRow());
                    for (int i = 0; i < headCells.size(); i++) {
                        setValue(row.createCell(i), data.get(headCells.get(i).getValueProp()));
                    }
                    result.addDealNum(1);
                } catch (RuntimeException e) {
                    result.addMessage(e.getMessage());
                }
            }
        }
    }

    private static void setValue(Cell cell, Object value) {
        if (value instanceof BigDecimal) {
            cell.setCellValue(((BigDecimal) value).doubleValue());
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd").format((Date) value));
        } else if (value != null) {
            cell.setCellValue(value.toString());
        }
    }

    public static String storeFile(Workbook workbook, String fileName) {
        return StreamUtil.writeFile(fileName, new ByteArrayInputStream(toBytes(workbook)));
    }

    public static String storeZipFile(Map<String, Workbook> workbooks, String zipName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, Workbook> entry : workbooks.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(toBytes(entry.getValue()));
                zip.closeEntry();
            }
        }
        return StreamUtil.writeFile(zipName, new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static byte[] toBytes(Workbook workbook) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            workbook.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
