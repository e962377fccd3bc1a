// Stand-in for the shared tax library's workbook generators, by key:
// - "billListExport": params fileName, sheetInfos (sheet key -> BillList) and optional
//   ignoreFields (sheet key -> field keys); one sheet per list with the list's visible columns;
// - "sitTaxReportExport": params dataKey, name, template (sitbs_taxtemplate with its entryentity
//   rows in order) and nameMap (taxcategoryname); one sheet with a column per exported template
//   row, keyed by its fieldkey or, for a tax item row, by the tax item id.
// Both give a streaming (SXSSF) workbook.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;

public class WorkbookInfoGenerator {

    @SuppressWarnings("unchecked")
    public static WorkbookInfo generateWith(String generatorKey, Map<String, Object> params) {
        if ("billListExport".equals(generatorKey)) {
            WorkbookInfo workbookInfo = new WorkbookInfo(new SXSSFWorkbook(), (String) params.get("fileName"));
            Map<String, List<String>> ignoreFields = (Map<String, List<String>>) params.getOrDefault("ignoreFields", Collections.emptyMap());
            ((Map<String, BillList>) params.get("sheetInfos")).forEach((sheetKey, billList) -> {
                List<String> ignored = ignoreFields.getOrDefault(sheetKey, Collections.emptyList());
                List<HeadCellInfo> headCells = new ArrayList<>();
                billList.getColumns().forEach((key, caption) -> {
                    if (!ignored.contains(key)) {
                        headCells.add(new HeadCellInfo(key, caption));
                    }
                });
                workbookInfo.addSheet(sheetKey, headCells);
            });
            return workbookInfo;
        }
        if ("sitTaxReportExport".equals(generatorKey)) {
            Map<String, Object> nameMap = (Map<String, Object>) params.get("nameMap");
            Object category = nameMap == null ? null : nameMap.get("taxcategoryname");
            WorkbookInfo workbookInfo = new WorkbookInfo(new SXSSFWorkbook(), params.get("name") + (category == null ? "" : "_" + category));
            List<HeadCellInfo> headCells = new ArrayList<>();
            for (DynamicObject row : ((DynamicObject) params.get("template")).getDynamicObjectCollection("entryentity")) {
                if (row.getBoolean("isexport")) {
                    String fieldKey = row.getString("fieldkey");
                    String key = fieldKey == null || fieldKey.isEmpty() ? row.getString("taxitem.id") : fieldKey;
                    String caption = row.getString("exportfield");
                    headCells.add(new HeadCellInfo(key, caption == null || caption.isEmpty() ? key : caption));
                }
            }
            workbookInfo.addSheet((String) params.get("dataKey"), headCells);
            return workbookInfo;
        }
        throw new KDBizException("No workbook generator " + generatorKey);
    }
}
