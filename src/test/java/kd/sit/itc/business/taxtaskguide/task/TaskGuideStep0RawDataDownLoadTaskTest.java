/*
 * Tests the raw-data export of one tax task's basic records. setUp fills a fresh store with two
 * tasks, two tax units and four records, then fits a fake view and a bill list with an active tab,
 * a cached query filter on the first task and column headings. export runs the task, checks the
 * export log, opens the written workbook and returns its cells with the data rows in fseq order.
 * One test exports the whole filtered tab; the other exports only the selected rows.
 */
package kd.sit.itc.business.taxtaskguide.task;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.taxtaskguide.task.ExportFixtures.cells;
import static kd.sit.itc.business.taxtaskguide.task.ExportFixtures.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;

class TaskGuideStep0RawDataDownLoadTaskTest {

    /**
     * One fake view serves the bill list and the export; setUp puts the tab into its controls and
     * the filter into its cache.
     */
    private final ExportFixtures.FakeView view = new ExportFixtures.FakeView();
    private final BillList billList = new BillList(view, "itc_taxdatabasic");
    private long task;
    /**
     * Ids of the three records of task T1, indexed by their expected row in the list, so a test
     * can select rows by position.
     */
    private final long[] basics = new long[3];

    @BeforeEach
    void setUp(@TempDir Path files) {
        TestData.freshStore();
        // Export files go under a JUnit temporary folder that is new for each test, so no workbook
        // is left from an earlier run.
        System.setProperty("kd.file.root", files.toString());
        task = insert("itc_taxtask", "number", "T1");
        long otherTask = insert("itc_taxtask", "number", "T2");
        long unit1 = insert("hbss_taxunit", "name", "一分公司");
        long unit2 = insert("hbss_taxunit", "name", "二分公司");
        // listed in the order unit name, then file number: F1, F2 (一分公司), F3 (二分公司)
        basics[2] = basic(task, unit2, "F3", "0");
        basics[1] = basic(task, unit1, "F2", "1");
        basics[0] = basic(task, unit1, "F1", "1");
        // This record belongs to task T2. The cached filter must exclude it, so a full export
        // holds three rows, not four.
        basic(otherTask, unit1, "F4", "1");
        Tab tab = new Tab();
        // The active tab is alltab, and export expects the file name to carry 全部 for it.
        tab.activeTab("alltab");
        view.controls.put("tabap", tab);
        // The filter is JSON text with the task id written as a bare number, so it matches only
        // records of task T1.
        view.cache.put("dataProviderQFilters", "[{\"property\": \"taxtask.id\", \"cp\": \"=\", \"value\": " + task + "}]");
        // Each pair is a column key and its heading. The expected header leaves out the viewlogap
        // column 日志.
        String[][] columns = {{"fseq", "序号"}, {"taxfile.number", "档案编号"}, {"taxunit.name", "纳税单位"}, {"declarestatus", "申报状态"},
                {"percre.number", "证件号码"}, {"viewlogap", "日志"}};
        for (String[] column : columns) {
            billList.getColumns().put(column[0], column[1]);
        }
    }

    /**
     * The ID number is a fixed prefix plus the file number. For F1 it is 3201021990010F1, 15
     * characters; masked, it keeps only the last four, 10F1, after 11 asterisks.
     */
    private static long basic(long task, long unit, String fileNumber, String declareStatus) {
        long file = insert("itc_taxfile", "number", fileNumber);
        long percre = insert("hrpi_percre", "number", "3201021990010" + fileNumber);
        return insert("itc_taxdatabasic", "taxtask", task, "taxfile", file, "taxunit", unit, "declarestatus", declareStatus, "percre", percre);
    }

    /**
     * total is passed both to the task and as the count the log must report for total and
     * complete.
     */
    private List<List<String>> export(int total) throws Exception {
        TaskGuideStep0RawDataDownLoadTask exportTask = new TaskGuideStep0RawDataDownLoadTask(TaxTaskServiceHelper.loadTaxTaskEntity(task).getData(), billList);
        exportTask.addData("itc_taxdatabasic", total, 2, 1);
        ExportFixtures.execute(exportTask);
        DynamicObject log = new HRBaseServiceHelper("bos_exportlog").query("id", null)[0];
        assertEquals(total, log.getInt("total"));
        assertEquals(total, log.getInt("complete"));
        // The log row is created with status 0, so status 1 shows that the export finished it.
        assertEquals("1", log.getString("exportstatus"));
        String url = log.getString("downloadurl");
        assertTrue(url.endsWith("/导出数据_全部_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xlsx"), url);
        List<List<String>> rows = cells(open(url));
        // pages may be written in any order; fseq numbers the rows in the list's order
        rows.subList(1, rows.size()).sort((a, b) -> Integer.parseInt(a.get(0)) - Integer.parseInt(b.get(0)));
        return rows;
    }

    @Test
    void exportsTheTabsRecordsInListOrderPageByPageWithMaskedIdNumbers() throws Exception {
        List<List<String>> rows = export(3);

        assertEquals(List.of(List.of("序号", "档案编号", "纳税单位", "申报状态", "证件号码"),
                List.of("1", "F1", "一分公司", "已申报", "***********10F1"),
                List.of("2", "F2", "一分公司", "已申报", "***********10F2"),
                List.of("3", "F3", "二分公司", "未申报", "***********10F3")), rows);
    }

    @Test
    void selectedRowsAreExportedInsteadOfTheTab() throws Exception {
        // F3 is selected before F1, yet the output lists F1 first, so selection order does not
        // decide row order.
        billList.getSelectedRows().add(new ListSelectedRow(basics[2]));
        billList.getSelectedRows().add(new ListSelectedRow(basics[0]));
        List<List<String>> rows = export(2);

        // Two selected records plus the header row.
        assertEquals(3, rows.size());
        assertEquals("F1", rows.get(1).get(1));
        assertEquals("F3", rows.get(2).get(1));
    }
}
