/*
 * Tests TaskGuideReportExportTask, which writes the tax data of chosen units to workbooks through
 * a template. setUp stores a January 2024 task with one category, a template, and three tax files,
 * F1 and F2 in 一分公司 and F3 in 二分公司. Each file has a kept basic, an abandoned basic and a tax data
 * record. run hands the export a FakeView and the tax data ids grouped by unit id, then executes
 * it. The tests read the outcome from the view's cache (url, opkey, export_result) and from the
 * export log.
 */
package kd.sit.itc.business.taxtaskguide.task;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static kd.sit.itc.business.taxtaskguide.task.ExportFixtures.cells;
import static kd.sit.itc.business.taxtaskguide.task.ExportFixtures.insertWithEntry;
import static kd.sit.itc.business.taxtaskguide.task.ExportFixtures.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.util.BatchResult;

class TaskGuideReportExportTaskTest {

    /**
     * Each test gets a new view, so nothing in its cache carries over from another test.
     */
    private final ExportFixtures.FakeView view = new ExportFixtures.FakeView();
    private long task;
    private long category;
    private long unit1;
    private long unit2;
    private long income;

    @BeforeEach
    void setUp(@TempDir Path files) {
        TestData.freshStore();
        // Points kd.file.root at a temporary folder of the test.
        System.setProperty("kd.file.root", files.toString());
        category = insert("sitbs_taxcategory", "name", "正常工资薪金");
        task = insertWithEntry("itc_taxtask", "taxtaskcatgentry", List.<Object[]>of(new Object[]{"taxcategory", category}),
                "number", "T1", "taxstartdate", Timestamp.valueOf("2024-01-01 00:00:00"), "taxenddate", Timestamp.valueOf("2024-01-31 00:00:00"));
        unit1 = insert("hbss_taxunit", "name", "一分公司", "number", "U1", "taxpayernum", "91");
        unit2 = insert("hbss_taxunit", "name", "二分公司", "number", "U2");
        income = insert("sitbs_taxitem", "name", "收入额", "datatype", 1020L);
        long other = insert("sitbs_taxitem", "name", "其他", "datatype", 1020L);
        // Columns are exported in index order when isexport is true. The unit number column is
        // left out, so the header has five titles. The income column has no field key but a tax
        // item, which gives the item's calvalue. The other item has no column and never appears.
        long template = insertWithEntry("sitbs_taxtemplate", "entryentity", List.of(
                new Object[]{"fieldkey", "taxunit.name", "isexport", true, "exportfield", "纳税单位", "index", 1},
                new Object[]{"fieldkey", "declarestatus", "isexport", true, "exportfield", "申报状态", "index", 2},
                new Object[]{"fieldkey", "taxunit.number", "isexport", false, "exportfield", "单位编码", "index", 3},
                new Object[]{"fieldkey", "percre.number", "isexport", true, "exportfield", "证件号码", "index", 4},
                new Object[]{"fieldkey", "", "isexport", true, "exportfield", "收入额", "index", 5, "taxitem", income},
                new Object[]{"fieldkey", "taxfile.number", "isexport", true, "exportfield", "档案编号", "index", 6}));
        // The export reads the template id from the page cache; the deleted-template test removes
        // this entry.
        view.cache.put("templateId", String.valueOf(template));
        for (int i = 1; i <= 3; i++) {
            // Values of i of 1 and 2 go to unit1 and 3 goes to unit2. For i = 2 the certificate
            // number is "110101199001010002" and the income "2000.50", shown as "2000.5" in the
            // workbook.
            long unit = i < 3 ? unit1 : unit2;
            long file = insert("itc_taxfile", "number", "F" + i, "taxunit", unit);
            long percre = insert("hrpi_percre", "number", "11010119900101000" + i);
            long basic = insert("itc_taxdatabasic", "taxtask", task, "taxfile", file, "taxunit", unit, "status", "C", "declarestatus", "1", "percre", percre);
            // an abandoned record of the same file is left out
            insert("itc_taxdatabasic", "taxtask", task, "taxfile", file, "taxunit", unit, "status", "E", "declarestatus", "0", "percre", percre);
            // Each record starts with bizstatus "10"; a successful export moves it to "25".
            insertWithEntry("itc_taxdata", "entryentity", List.of(new Object[]{"taxitem", income, "calvalue", new BigDecimal(i + "000.50")},
                            new Object[]{"taxitem", other, "calvalue", BigDecimal.ONE}),
                    "taxtask", task, "taxfile", file, "taxunit", unit, "taxcategory", category, "taxdatabasic", basic, "bizstatus", "10");
        }
    }

    /**
     * The step's tab value selects the category; the export is built, fed the ids by unit and
     * executed on the tax task pools before it is returned.
     */
    private TaskGuideReportExportTask run(Map<String, List<Long>> idsByUnit) {
        TaxTaskGuideStepCaseInfo step = new TaxTaskGuideStepCaseInfo();
        step.setTabValue(category);
        TaskGuideReportExportTask exportTask = new TaskGuideReportExportTask(view,
                TaxTaskServiceHelper.loadTaxTaskEntity(task).getData(), step, null);
        exportTask.prepareDataItem(idsByUnit);
        ExportFixtures.execute(exportTask);
        return exportTask;
    }

    /**
     * Ids of all tax data of a unit, found by filtering every record in memory.
     */
    private List<Long> taxDataIds(long unit) {
        return Arrays.stream(new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("itc_taxdata").query("id", null))
                .filter(row -> row.getLong("taxunit") == unit).map(row -> row.getLong("id")).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Takes the first export log row, which the tests treat as the log of their run.
     */
    private DynamicObject exportLog() {
        return new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("bos_exportlog").query("id", null)[0];
    }

    /**
     * With two units the result is a zip named after the category and the task's dates,
     * 正常工资薪金_20240101-20240131.zip, holding one workbook per unit named unit_category. The unit1
     * workbook has a header and two rows, F2 before F1, with declare status "1" shown as 已申报, and
     * the abandoned basics add no rows. The log counts three records, and export_result holds a
     * Base64 form of a serialized BatchResult with three successes.
     */
    @Test
    void exportsOneWorkbookPerTaxUnitInAZipAndMarksTheDataExported() throws Exception {
        Map<String, List<Long>> idsByUnit = new LinkedHashMap<>();
        idsByUnit.put(String.valueOf(unit1), taxDataIds(unit1));
        idsByUnit.put(String.valueOf(unit2), taxDataIds(unit2));
        run(idsByUnit);

        String url = view.cache.get("url");
        assertTrue(url.endsWith("/正常工资薪金_20240101-20240131.zip"), url);
        assertEquals("reportexport", view.cache.get("opkey"));
        Map<String, List<List<String>>> workbooks = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(open(url))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                workbooks.put(entry.getName(), cells(new ByteArrayInputStream(zip.readAllBytes())));
            }
        }
        assertEquals(List.of(List.of("纳税单位", "申报状态", "证件号码", "收入额", "档案编号"),
                List.of("一分公司", "已申报", "110101199001010002", "2000.5", "F2"),
                List.of("一分公司", "已申报", "110101199001010001", "1000.5", "F1")), workbooks.get("一分公司_正常工资薪金.xlsx"));
        assertEquals(List.of("二分公司", "已申报", "110101199001010003", "3000.5", "F3"), workbooks.get("二分公司_正常工资薪金.xlsx").get(1));
        for (Long id : taxDataIds(unit1)) {
            assertEquals("25", load("itc_taxdata", id).getString("bizstatus"));
        }
        DynamicObject log = exportLog();
        assertEquals(url, log.getString("downloadurl"));
        assertEquals(3, log.getInt("total"));
        assertEquals(3, log.getInt("complete"));
        assertEquals("1", log.getString("exportstatus"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(view.cache.get("export_result"))))) {
            BatchResult<?> result = (BatchResult<?>) in.readObject();
            assertTrue(result.isSuccess());
            assertEquals(3, result.getSuccessResult().size());
        }
    }

    /**
     * A second unit also named 一分公司 makes the workbook's name carry unit1's taxpayer number 91. A
     * single unit gives a bare .xlsx rather than a zip, and the workbook holds a header and two
     * rows.
     */
    @Test
    void aSingleUnitGivesItsWorkbookNamedWithTheTaxpayerNumberWhenUnitNamesRepeat() throws Exception {
        insert("hbss_taxunit", "name", "一分公司", "number", "U3");
        run(Collections.singletonMap(String.valueOf(unit1), taxDataIds(unit1)));

        String url = view.cache.get("url");
        assertTrue(url.endsWith("/一分公司_91_正常工资薪金.xlsx"), url);
        assertEquals(3, cells(open(url)).size());
    }

    /**
     * Without a template id, the url is set to an empty string, the log message ends in 0 and the
     * tax data keeps bizstatus "10".
     */
    @Test
    void aDeletedTemplateStopsTheExportWithItsMessageInTheLog() {
        view.cache.remove("templateId");
        run(Collections.singletonMap(String.valueOf(unit1), taxDataIds(unit1)));

        assertEquals("", view.cache.get("url"));
        DynamicObject log = exportLog();
        assertEquals("导出模板已被删除：0", log.getString("logs"));
        assertEquals("", log.getString("downloadurl"));
        assertEquals("10", load("itc_taxdata", taxDataIds(unit1).get(0)).getString("bizstatus"));
    }

    /**
     * A record of F4 in unit2 has no taxdatabasic. It makes the whole export fail, so no url is
     * set even though unit1's data is complete.
     */
    @Test
    void aTaxFileWithoutBasicDataFailsTheExport() throws Exception {
        long file = insert("itc_taxfile", "number", "F4", "taxunit", unit2);
        insertWithEntry("itc_taxdata", "entryentity", List.<Object[]>of(new Object[]{"taxitem", income, "calvalue", BigDecimal.TEN}),
                "taxtask", task, "taxfile", file, "taxunit", unit2, "taxcategory", category, "bizstatus", "10");
        Map<String, List<Long>> idsByUnit = new LinkedHashMap<>();
        idsByUnit.put(String.valueOf(unit1), taxDataIds(unit1));
        idsByUnit.put(String.valueOf(unit2), taxDataIds(unit2));
        run(idsByUnit);

        assertEquals("", view.cache.get("url"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(view.cache.get("export_result"))))) {
            assertFalse(((BatchResult<?>) in.readObject()).isSuccess());
        }
    }
}
