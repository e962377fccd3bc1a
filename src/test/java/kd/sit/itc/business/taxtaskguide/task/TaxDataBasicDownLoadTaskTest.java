/*
 * Tests the preparation-data export in its two modes: BY_DATA_BASIC_ID, which is given record ids,
 * and BY_FILE, which is given tax file objects. Each test seeds a fresh store, sets column
 * headings on a bill list over a fake view, runs the export through ExportFixtures.execute and
 * compares the workbook cells with expected rows, header first. The first test covers the chosen
 * deduction item columns, the reference status and the deduction status derived from an
 * itc_taxdeduct record. The second covers ID masking and the deduction status of each file.
 */
package kd.sit.itc.business.taxtaskguide.task;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.taxtaskguide.task.ExportFixtures.cells;
import static kd.sit.itc.business.taxtaskguide.task.ExportFixtures.insertWithEntry;
import static kd.sit.itc.business.taxtaskguide.task.ExportFixtures.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.common.entity.TaxItemEntity;

class TaxDataBasicDownLoadTaskTest {

    @Test
    void exportsThePreparationDataWithTheChosenDeductionItems(@TempDir Path files) throws Exception {
        TestData.freshStore();
        System.setProperty("kd.file.root", files.toString());
        // The task's preparestatus is 1; both rows expect 已完成 under the 准备状态 heading.
        long task = insert("itc_taxtask", "number", "T1", "preparestatus", "1");
        long unit = insert("hbss_taxunit", "name", "一分公司");
        long children = insert("sitbs_taxitem", "name", "子女教育");
        long elders = insert("sitbs_taxitem", "name", "赡养老人");
        // F2 is inserted before F1, and its preparation record is given first below, yet the
        // output lists F1 first.
        long file2 = insert("itc_taxfile", "number", "F2", "boid", 502L);
        long file1 = insert("itc_taxfile", "number", "F1", "boid", 501L);
        long prepared2 = insert("itc_taxpreparedata", "taxtask", task, "taxfile", file2, "taxunit", unit);
        long prepared1 = insert("itc_taxpreparedata", "taxtask", task, "taxfile", file1, "taxunit", unit);
        // One deduction record, only for F1, with two entry rows: 子女教育 1000 and 赡养老人 2000. It
        // gives F1 refstatus 1 and the status 有数据才要求, while F2, with no record, gets 无扣除项不要求.
        insertWithEntry("itc_taxdeduct", "entryentity", List.of(new Object[]{"taxitem", children, "itemvalue", "1000"},
                new Object[]{"taxitem", elders, "itemvalue", "2000"}), "taxtask", task, "taxfile", file1, "taxdatabasic", prepared1, "refstatus", "1");

        ExportFixtures.FakeView view = new ExportFixtures.FakeView();
        BillList billList = new BillList(view, "itc_taxpreparedata");
        // Deduction columns are keyed by the tax item's id as text, next to ordinary field paths.
        String[][] columns = {{"fseq", "序号"}, {"taxfile.number", "档案编号"}, {"taxunit.name", "纳税单位"}, {"bizstatus", "扣除项"},
                {"refstatus", "引用状态"}, {String.valueOf(children), "子女教育"}, {String.valueOf(elders), "赡养老人"}, {"taxtask.taskstatus", "准备状态"}};
        for (String[] column : columns) {
            billList.getColumns().put(column[0], column[1]);
        }
        TaxDataBasicDownLoadTask exportTask = new TaxDataBasicDownLoadTask(TaxTaskServiceHelper.loadTaxTaskEntity(task).getData(), billList,
                TaxDataBasicDownLoadTask.BY_DATA_BASIC_ID);
        // Only 子女教育 is chosen, so F1's 赡养老人 cell stays empty although its entry holds 2000. The
        // chosen value is written with ten decimals, 1000.0000000000.
        exportTask.setDeductionItems(new TaxItemEntity[]{new TaxItemEntity(TestData.load("sitbs_taxitem", children))});
        exportTask.addData(100, List.of(prepared2, prepared1));
        ExportFixtures.execute(exportTask);

        DynamicObject log = new HRBaseServiceHelper("bos_exportlog").query("id", null)[0];
        // One completed count for each of the two ids given.
        assertEquals(2, log.getInt("complete"));
        assertEquals(List.of(List.of("序号", "档案编号", "纳税单位", "扣除项", "引用状态", "子女教育", "赡养老人", "准备状态"),
                List.of("1", "F1", "一分公司", "有数据才要求", "1", "1000.0000000000", "", "已完成"),
                List.of("2", "F2", "一分公司", "无扣除项不要求", "", "", "", "已完成")), cells(open(log.getString("downloadurl"))));
    }

    @Test
    void exportsByTaxFileWithTheMaskedColumnAndTheFileDeductions(@TempDir Path files) throws Exception {
        TestData.freshStore();
        System.setProperty("kd.file.root", files.toString());
        long task = insert("itc_taxtask", "number", "T1", "preparestatus", "1");
        // The 18-character ID number 110101199001011234 is expected as 14 asterisks followed by
        // its last four digits, 1234.
        long file1 = insert("itc_taxfile", "number", "F1", "boid", 501L, "percre", insert("hrpi_percre", "number", "110101199001011234"));
        // F2 has no ID record, so its masked cell is empty.
        long file2 = insert("itc_taxfile", "number", "F2", "boid", 502L);
        // A deduction record with no entry rows still gives F1 the status 有数据才要求.
        insert("itc_taxdeduct", "taxtask", task, "taxfile", file1, "refstatus", "1");

        BillList billList = new BillList(new ExportFixtures.FakeView(), "itc_taxpreparedata");
        billList.getColumns().put("taxfile.number", "档案编号");
        // Column keys here run through the tax file, because each exported row is a file.
        billList.getColumns().put("taxfile.percre.number", "证件号码");
        billList.getColumns().put("bizstatus", "扣除项");
        TaxDataBasicDownLoadTask exportTask = new TaxDataBasicDownLoadTask(TaxTaskServiceHelper.loadTaxTaskEntity(task).getData(), billList,
                TaxDataBasicDownLoadTask.BY_FILE);
        exportTask.addData(100, List.of(TestData.load("itc_taxfile", file1), TestData.load("itc_taxfile", file2)));
        ExportFixtures.execute(exportTask);

        DynamicObject log = new HRBaseServiceHelper("bos_exportlog").query("id", null)[0];
        assertEquals(List.of(List.of("档案编号", "证件号码", "扣除项"), List.of("F1", "**************1234", "有数据才要求"),
                List.of("F2", "", "无扣除项不要求")), cells(open(log.getString("downloadurl"))));
    }
}
