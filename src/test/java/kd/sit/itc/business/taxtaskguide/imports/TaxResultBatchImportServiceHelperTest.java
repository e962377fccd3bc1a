/*
 * Exercises the batch import of tax results from Excel files into a tax task. setUp saves two
 * enabled tax items, a task whose single category entry lists only the income item, two confirmed
 * basics of that task, and a basic of another task. Each test saves a template, writes workbooks
 * through the attachment file service and passes their urls to batchImportTaxData. It then reads
 * the outcome from the returned map, from the progress published in the page cache and from the
 * stored rows. The last test checks rejections that stop the import before any tax data is saved.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ObjectStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.common.constants.tax.TaxTemplateExportImportSceneEnum;
import kd.sdk.sit.common.events.TaxResultImportConfigArgs;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.TaxDataBasicInitTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;

class TaxResultBatchImportServiceHelperTest {

    /**
     * Tax category id shared by the task's category entry, the import templates and the tax group
     * of the arguments; a template saved under any other group, such as 5 in the last test, is not
     * found.
     */
    private static final long CATEGORY = 77L;

    /**
     * Ids set again by setUp before each test, from a fresh store.
     */
    private long task;
    private long income;
    private long other;
    private long basic1;
    private long basic2;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        income = insert("sitbs_taxitem", "number", "income", "name", "本期收入", "enable", "1", "country", 1000001L);
        other = insert("sitbs_taxitem", "number", "other", "name", "其他", "enable", "1", "country", 1000001L);
        // Only the income item is listed, so the 其他 column of an import is ignored, and the first
        // test expects records holding the income item alone.
        task = taskWithItems(income);
        long unit = insert("hbss_taxunit", "number", "U1");
        // basic1 has no year-month or tax file, while basic2 carries year-month 202405 and a tax
        // file with boid 502 in unit U1. The first test expects a record created for basic2 to
        // copy both, and the deduction test expects its deduction to be found by boid 502.
        basic1 = insert("itc_taxdatabasic", "taxtask", task, "status", "C", "taxperson", person("E001", "张三"));
        basic2 = insert("itc_taxdatabasic", "taxtask", task, "status", "C", "taxperson", person("E002", "李四"), "yearmonth", 202405,
                "taxfile", insert("itc_taxfile", "boid", 502L, "taxunit", unit));
        // Person E999 belongs only to another task, so the import row naming E999 fails with the
        // message that the person has no tax file in the current task.
        insert("itc_taxdatabasic", "taxtask", taskWithItems(income), "status", "C", "taxperson", person("E999", "王五"));
    }

    private static long person(String number, String name) {
        return insert("hrpi_person", "number", number, "name", name);
    }

    /**
     * Saves a task with a period starting on 2024-05-01 and one category entry under CATEGORY
     * whose item detail lists the given items, returning the id that saveOne gives back.
     */
    private static long taskWithItems(long... items) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject task = helper.generateEmptyDynamicObject();
        task.set("taxperiod", insert("sitbs_taxperiod", "startdate", java.sql.Date.valueOf("2024-05-01")));
        DynamicObject category = task.getDynamicObjectCollection("taxtaskcatgentry").addNew();
        category.set("taxcategory", CATEGORY);
        for (long item : items) {
            category.getDynamicObjectCollection("taxtaskitemdetail").addNew().set("taxitem", item);
        }
        return (Long) helper.saveOne(task);
    }

    /** A template of the scene: number is the unique column, then name, income and other. */
    private long template(String scene, long category) {
        // headerlinenumber 0 matches workbooks written by xlsx with their header in the first row.
        // Only the number column is unique and must be filled, so a row with an empty number fails
        // with 工号不能为空.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxtemplate");
        DynamicObject template = helper.generateEmptyDynamicObject();
        template.set("scene", scene);
        template.set("taxcategory", category);
        template.set("headerlinenumber", 0);
        column(template, "工号", "1", 0L, "taxperson.number", true);
        column(template, "姓名", "0", 0L, "taxperson.name", false);
        // Item columns carry a tax item and an empty field key, while the person columns carry a
        // field key and item 0.
        column(template, "本期收入", "0", income, "", false);
        column(template, "其他", "0", other, "", false);
        return (Long) helper.saveOne(template);
    }

    private static void column(DynamicObject template, String title, String isonly, long item, String fieldKey, boolean mustInput) {
        DynamicObject entry = template.getDynamicObjectCollection("entryentity").addNew();
        entry.set("importfield", title);
        entry.set("isonly", isonly);
        entry.set("taxitem", item);
        entry.set("fieldkey", fieldKey);
        entry.set("ismustinput", mustInput);
    }

    /**
     * Writes one sheet whose rows are the given strings split on '|'; the -1 limit keeps trailing
     * empty cells, so "|||" gives four empty cells. Every cell is text, so a value such as
     * "1,000.50" reaches the import as a string it must parse. The file goes under a random name
     * in /itc/import/, its parent folders are created first, and the returned url is what the
     * arguments take.
     */
    private static String xlsx(String... rows) throws Exception {
        String url = "/itc/import/" + UUID.randomUUID() + ".xlsx";
        Path path = FileServiceFactory.getAttachmentFileService().path(url);
        Files.createDirectories(path.getParent());
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(path)) {
            org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet();
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                String[] cells = rows[i].split("\\|", -1);
                for (int j = 0; j < cells.length; j++) {
                    row.createCell(j).setCellValue(cells[j]);
                }
            }
            workbook.write(out);
        }
        return url;
    }

    /**
     * Each call gets a new random page id, so the progress one import publishes in the page cache
     * is not read by another.
     */
    private TaxResultImportConfigArgs args(TaxTemplateExportImportSceneEnum scene, String... urls) {
        TaxResultImportConfigArgs args = new TaxResultImportConfigArgs();
        args.setSceneEnum(scene);
        args.setTaxGroupId(CATEGORY);
        args.setTaxTaskId(task);
        args.setUrls(Arrays.asList(urls));
        args.setPageId(UUID.randomUUID().toString());
        return args;
    }

    /** The progress the import publishes for the page, once it has reached 100. */
    private static JSONObject finished(String pageId) throws InterruptedException {
        // Polls Cached_Import_Logger up to 200 times, 50 ms apart, so for about ten seconds. A
        // cached value whose progress is below 100 keeps it waiting, and no progress of 100 in
        // that time fails the test.
        for (int i = 0; i < 200; i++) {
            String cached = new PageCache(pageId).get("Cached_Import_Logger");
            if (cached != null && JSON.parseObject(cached).getIntValue("progress") == 100) {
                return JSON.parseObject(cached);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("import did not finish");
    }

    /**
     * Maps each entry's tax item id to its item value; an item present in two entries keeps the
     * later value.
     */
    private static Map<Long, BigDecimal> values(DynamicObject data) {
        Map<Long, BigDecimal> values = new java.util.HashMap<>();
        data.getDynamicObjectCollection("entryentity").forEach(e -> values.put(e.getLong("taxitem.id"), e.getBigDecimal("itemvalue")));
        return values;
    }

    /**
     * All rows of the entity that point to the given basic; the tests count them to tell an update
     * from an insert.
     */
    private static DynamicObject[] rows(String entity, long basic) {
        return ObjectStore.query(entity, new QFilter[]{new QFilter("taxdatabasic.id", "=", basic)}, null, -1);
    }

    /**
     * Sheet rows after the header: E001 updates the existing record to 1000.50, E002 creates a
     * record with 2000, and the all-blank row counts neither way. E999, the row without a number
     * and the second E002 row with "abc" fail. That gives 2 succeeded and 3 failed, with the
     * failed rows logged as rows 4, 5 and 6. The later failing E002 row leaves the 2000 from the
     * earlier row in place.
     */
    @Test
    void importsTaxResultsIntoTheTaxDataOfTheTask() throws Exception {
        template(TaxTemplateExportImportSceneEnum.IMPORT_TAX.getCode(), CATEGORY);
        // An existing record of basic1 in the category; the test expects it to be updated in place
        // rather than joined by a second record.
        long existing = insert("itc_taxdata", "taxdatabasic", basic1, "taxcategory", CATEGORY, "taxtask", task, "bizstatus", "15");
        String url = xlsx("*工号|姓名|本期收入|其他", "E001|张三|1,000.50|5", "E002|李四|2000|7", "|||",
                "E999|王五|1|1", "|赵六|3|", "E002|李四|abc|");
        TaxResultImportConfigArgs args = args(TaxTemplateExportImportSceneEnum.IMPORT_TAX, url);

        Map<String, Object> result = TaxResultBatchImportServiceHelper.batchImportTaxData(args);

        assertEquals(200, result.get("code"));
        // The returned map keys each url to its header cells as a JSON array, with the asterisk of
        // the first title kept.
        assertEquals("*工号", JSON.parseObject((String) result.get(url), Map.class).get(0));
        JSONObject progress = finished(args.getPageId());
        assertEquals(2, progress.getIntValue("succeed"));
        assertEquals(3, progress.getIntValue("failed"));
        assertNull(progress.get("err"));
        // The item outside the task is not taken; the existing record is updated in place.
        Map<Long, BigDecimal> updated = values(load("itc_taxdata", existing));
        assertEquals(java.util.Set.of(income), updated.keySet());
        assertEquals(1, rows("itc_taxdata", basic1).length);
        assertEquals(0, new BigDecimal("1000.50").compareTo(updated.get(income)));
        DynamicObject[] created = rows("itc_taxdata", basic2);
        assertEquals(1, created.length);
        assertEquals(CATEGORY, created[0].getLong("taxcategory.id"));
        assertEquals(0, new BigDecimal("2000").compareTo(values(created[0]).get(income)));
        // The new record is filled from its basic, so the guide's step query finds it.
        assertEquals(202405, created[0].getInt("yearmonth"));
        assertEquals(502L, created[0].getLong("taxfile.boid"));
        TaxTaskGuideStepCaseInfo step = new TaxTaskGuideStepCaseInfo();
        step.setTabValue(CATEGORY);
        List<QFilter> filters = new ArrayList<>();
        TaxTaskGuideServiceHelper.packageFiltersForData(filters, TaxTaskServiceHelper.loadTaxTaskEntity(task).getData(), step, null);
        // Two records: the updated one of basic1 and the created one of basic2.
        assertEquals(2, TaxTaskGuideServiceHelper.loadTaxData(filters, "id").size());
        // Saved by the guide's save: one import operation record, set on the imported records.
        DynamicObject[] records = ObjectStore.query("itc_taxtaskrecord", new QFilter[]{new QFilter("optype", "=", "import")}, null, -1);
        assertEquals(1, records.length);
        assertEquals(records[0].getLong("id"), created[0].getLong("importoprecord.id"));
        DynamicObject[] logs = ObjectStore.query("bos_importlog", null, null, -1);
        assertEquals(1, logs.length);
        // The file's import log holds its counts and names each failed row and why.
        assertEquals(List.of(2, 3), List.of(logs[0].getInt("succeedcount"), logs[0].getInt("failedcount")));
        Map<Integer, String> failedRows = new java.util.HashMap<>();
        logs[0].getDynamicObjectCollection("entryentity").forEach(e -> failedRows.put(e.getInt("rownum"), e.getString("message")));
        assertEquals(Map.of(4, "当前任务中未找到该人员的计税档案。", 5, "工号不能为空", 6, "本期收入应为数字"), failedRows);
    }

    /**
     * The deduction scene uses a template saved under category 0. Its one row saves an
     * itc_taxdeduct record of basic2 with income 300 and sets basic2's bizstatus to "1". basic1,
     * absent from the file, keeps "", and no tax data is created.
     */
    @Test
    void importsDeductionsAndMarksTheBasicsImported() throws Exception {
        template(TaxTemplateExportImportSceneEnum.IMPORT_SAD.getCode(), 0L);
        TaxResultImportConfigArgs args = args(TaxTemplateExportImportSceneEnum.IMPORT_SAD, xlsx("工号|姓名|本期收入|其他", "E002|李四|300|"));

        assertEquals(200, TaxResultBatchImportServiceHelper.batchImportTaxData(args).get("code"));

        assertEquals(1, finished(args.getPageId()).getIntValue("succeed"));
        DynamicObject[] deducts = rows("itc_taxdeduct", basic2);
        assertEquals(1, deducts.length);
        assertEquals(0, new BigDecimal("300").compareTo(values(deducts[0]).get(income)));
        // The preparation-data export finds the imported deduction by its tax file.
        assertEquals(java.util.Set.of(502L),
                TaxDataBasicInitTask.queryDeductionData(TaxTaskServiceHelper.loadTaxTaskEntity(task).getData(), null, new ArrayList<>()).keySet());
        assertEquals("1", load("itc_taxdatabasic", basic2).getString("bizstatus"));
        assertEquals("", load("itc_taxdatabasic", basic1).getString("bizstatus"));
        assertEquals(0, rows("itc_taxdata", basic2).length);
    }

    /**
     * Each case here returns its message in the map, and the final count confirms that none of
     * them saved tax data. The url "a.xlsx" is never written, so the first three calls only
     * exercise the argument and template checks.
     */
    @Test
    void refusesBadArgumentsTemplatesAndFilesBeforeQueueingAnything() throws Exception {
        TaxTemplateExportImportSceneEnum tax = TaxTemplateExportImportSceneEnum.IMPORT_TAX;
        TaxResultImportConfigArgs noPage = args(tax, "a.xlsx");
        noPage.setPageId(null);
        // A null page id alone is enough to get the Args is empty message.
        assertEquals("Args is empty", TaxResultBatchImportServiceHelper.batchImportTaxData(noPage).get("errorMsg"));
        assertEquals("Import template is empty", TaxResultBatchImportServiceHelper.batchImportTaxData(args(tax, "a.xlsx")).get("errorMsg"));

        // Another group's template is not this group's.
        template(tax.getCode(), 5L);
        assertEquals("Import template is empty", TaxResultBatchImportServiceHelper.batchImportTaxData(args(tax, "a.xlsx")).get("errorMsg"));
        DynamicObject template = load("sitbs_taxtemplate", template(tax.getCode(), CATEGORY));

        // wrongHeader lacks the 其他 column and headerOnly has no data rows. The good file listed
        // first does not keep the others from being rejected, and the message names the
        // wrong-header file by the part of its url after the last '/'.
        String wrongHeader = xlsx("工号|姓名|本期收入", "E001|张三|1");
        String headerOnly = xlsx("工号|姓名|本期收入|其他");
        String good = xlsx("工号|姓名|本期收入|其他", "E001|张三|1|1");
        Map<String, Object> result = TaxResultBatchImportServiceHelper.batchImportTaxData(args(tax, good, wrongHeader, headerOnly));
        assertEquals(500, result.get("code"));
        assertTrue(((String) result.get("errorMsg")).contains(wrongHeader.substring(wrongHeader.lastIndexOf('/') + 1)), (String) result.get("errorMsg"));
        // An eleventh file is checked as well.
        List<String> eleven = new ArrayList<>(java.util.Collections.nCopies(10, good));
        eleven.add(wrongHeader);
        assertEquals(500, TaxResultBatchImportServiceHelper.checkImportFile(template, eleven).get("code"));
        result = check(template, good, headerOnly);
        assertEquals(500, result.get("code"));
        assertTrue(((String) result.get("errorMsg")).contains("未包含任何有效数据"));

        // A file with the .xlsx name but plain text content is also refused.
        Path notExcel = FileServiceFactory.getAttachmentFileService().path("/itc/import/bad.xlsx");
        Files.write(notExcel, "not a workbook".getBytes());
        assertEquals(500, check(template, good, "/itc/import/bad.xlsx").get("code"));

        // Disabling the 其他 item makes the template's column refer to a disabled item, which the
        // check reports by the item's name.
        DynamicObject item = load("sitbs_taxitem", other);
        item.set("enable", "0");
        ObjectStore.save(new DynamicObject[]{item});
        result = check(template, good);
        assertEquals(500, result.get("code"));
        assertTrue(String.valueOf(result.get("errorMsg")).contains("其他个税项目不是启用状态"));
        assertEquals(0, ObjectStore.query("itc_taxdata", null, null, -1).length);
    }

    /**
     * Calls the file check directly with an already loaded template, skipping the argument and
     * template lookups of batchImportTaxData.
     */
    private static Map<String, Object> check(DynamicObject template, String... urls) {
        return TaxResultBatchImportServiceHelper.checkImportFile(template, Arrays.asList(urls));
    }
}
