/*
 * Checks the refer operation, which merges a file's raw payroll rows from several payroll tasks
 * into one itc_taxdata row per tax data basic. It sums the item values, links every raw row back
 * to that row and updates the basic's counters. Files whose tax data or raw data are in a blocking
 * state are refused with a message. Results are read from the stored rows and from the statusIdMap
 * and idMsgMap entries in page data.
 */
package kd.sit.itc.business.taxtaskguide;

import static kd.sit.itc.business.RawDataFixture.rows;
import static kd.sit.itc.business.TestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.business.RawDataFixture;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideRawDataReferTask;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;

class TaskGuideRawDataReferTaskTest {

    private RawDataFixture data;

    @BeforeEach
    void setUp() {
        // Only the store is reset here. Each test builds its own fixture, because one test needs
        // true as the second argument.
        TestData.freshStore();
    }

    @Test
    void mergesThePayrollDataOfAFileIntoItsTaxData() {
        data = new RawDataFixture("1", false);
        long file = data.file("F1");
        long basic = data.basic(file);
        // Each raw data entry row is {item, itemvalue, calvalue, flag}. Item1 comes from two
        // payroll tasks, and item2 comes only from calTask1.
        long raw1 = data.rawData(data.rawBasic(file, data.calTask1, "k1"), file, new Object[][]{{data.item1, 100, 90, "1"}, {data.item2, 7, 7, "1"}});
        long raw2 = data.rawData(data.rawBasic(file, data.calTask2, "k2"), file, new Object[][]{{data.item1, 50, 40, "1"}});

        RawDataFixture.run(new TaskGuideRawDataReferTask(data.view(), data.entity, null, TaxTaskGuideOpEnum.REFER), Collections.singletonList(file));

        DynamicObject[] taxData = rows("itc_taxdata", "taxdatabasic", basic);
        // A single category row results, even though the data came from two payroll tasks.
        assertEquals(1, taxData.length);
        DynamicObject category = taxData[0];
        assertEquals("15", category.getString("bizstatus"));
        assertEquals("C", category.getString("status"));
        assertEquals(data.task, category.getLong("taxtask"));
        assertEquals(data.category, category.getLong("taxcategory"));
        assertEquals(TaxTaskGuideOpEnum.REFER.getCode(), category.getString("refoprecord.optype"));
        DynamicObject item1 = category.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(data.item1, item1.getLong("taxitem"));
        // Values are summed per item: itemvalue is 100 + 50 = 150 and calvalue is 90 + 40 = 130.
        // compareTo is used so that the scale of the BigDecimal does not matter.
        assertEquals(0, new BigDecimal(150).compareTo(item1.getBigDecimal("itemvalue")));
        assertEquals(0, new BigDecimal(130).compareTo(item1.getBigDecimal("calvalue")));
        // Item2 comes from one source only and keeps its 7. It is the second entry, after item1.
        assertEquals(0, new BigDecimal(7).compareTo(category.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("itemvalue")));
        for (long raw : new long[]{raw1, raw2}) {
            // Every raw row points to the new category row, takes its bizstatus "15", and shares
            // its refer operation record.
            assertEquals(category.getLong("id"), load("itc_taxrawdata", raw).getLong("taxdata"));
            assertEquals("15", load("itc_taxrawdata", raw).getString("bizstatus"));
            assertEquals(category.getLong("refoprecord"), load("itc_taxrawdata", raw).getLong("refoprecord"));
        }
        // srcrefnum is "2", one for each raw data row referred.
        assertEquals("2", load("itc_taxdatabasic", basic).getString("srcrefnum"));
        assertEquals("1", load("itc_taxdatabasic", basic).getString("calstatus"));
        JSONObject page = data.pageData();
        assertEquals(Collections.singletonList(file), page.getJSONObject("statusIdMap").getJSONArray("0").toJavaList(Long.class));
        assertTrue(page.getJSONObject("idMsgMap").isEmpty());
    }

    @Test
    void createsTheTaxDataBasicOfAFileThatHasOnlyPayrollData() {
        data = new RawDataFixture("1", false);
        long file = data.file("F1");
        // This file has raw data but no tax data basic.
        long raw = data.rawData(data.rawBasic(file, data.calTask1, "k1"), file, new Object[][]{{data.item1, 100, 90, "1"}});

        RawDataFixture.run(new TaskGuideRawDataReferTask(data.view(), data.entity, null, TaxTaskGuideOpEnum.REFER), Collections.singletonList(file));

        DynamicObject[] basics = rows("itc_taxdatabasic", "taxfile", file);
        assertEquals(1, basics.length);
        // The refer creates the missing basic for the fixture's tax unit and links the raw data to
        // its tax data.
        assertEquals(data.unit, basics[0].getLong("taxunit"));
        assertEquals(rows("itc_taxdata", "taxdatabasic", basics[0].getLong("id"))[0].getLong("id"), load("itc_taxrawdata", raw).getLong("taxdata"));
        assertEquals(Collections.singletonList(file), data.pageData().getJSONObject("statusIdMap").getJSONArray("0").toJavaList(Long.class));
    }

    @Test
    void refusesFilesWhoseTaxDataEndedOrWereDeclaredOrNotReportedOrWhosePayrollDataAreLocked() {
        // Here the fixture is built with true as its second argument, and only this test does so.
        data = new RawDataFixture("1", true);
        long ended = data.file("F1");
        long declared = data.file("F2");
        long notReported = data.file("F3");
        long locked = data.file("F4");
        long endedBasic = data.basic(ended, "declarestatus", "1");
        // This tax data is marked as ended through an END operation record.
        data.taxData(endedBasic, ended, new Object[0][], "endoprecord", data.record(TaxTaskGuideOpEnum.END));
        long declaredBasic = data.basic(declared, "declarestatus", "1");
        // This tax data is marked as declared through a DECLARE operation record.
        data.taxData(declaredBasic, declared, new Object[0][], "reportoprecord", data.record(TaxTaskGuideOpEnum.DECLARE));
        // A declarestatus of "0" leads to the not-reported refusal.
        data.basic(notReported, "declarestatus", "0");
        data.basic(locked, "declarestatus", "1");
        long lockRecord = data.record(TaxTaskGuideOpEnum.LOCK);
        for (long file : new long[]{ended, declared, notReported, locked}) {
            // Every file gets raw data from calTask1, but only F4's raw data carries the lock
            // record.
            data.rawData(data.rawBasic(file, data.calTask1, "k" + file), file, new Object[][]{{data.item1, 1, 1, "1"}},
                    "lockoprecord", file == locked ? lockRecord : 0L);
        }

        RawDataFixture.run(new TaskGuideRawDataReferTask(data.view(), data.entity, null, TaxTaskGuideOpEnum.REFER),
                Arrays.asList(ended, declared, notReported, locked));

        JSONObject messages = data.pageData().getJSONObject("idMsgMap");
        // Each file gets its own refusal message. F4's message gives the tax data status "新增" and
        // not the lock.
        assertEquals("F1（PF1 NameF1）：个税数据状态为“已结束”，不能引用算薪数据。", messages.getString(String.valueOf(ended)));
        assertEquals("F2（PF2 NameF2）：个税数据状态为“申报中”，不能引用算薪数据。", messages.getString(String.valueOf(declared)));
        assertEquals("F3（PF3 NameF3）：人员未报送，不能引用算薪数据。", messages.getString(String.valueOf(notReported)));
        assertEquals("F4（PF4 NameF4）：个税数据状态为“新增”，不能引用算薪数据。", messages.getString(String.valueOf(locked)));
        // No file succeeds.
        assertTrue(data.pageData().getJSONObject("statusIdMap").getJSONArray("0").isEmpty());
        // An empty select and a null filter read every raw row. None was linked or given a refer
        // record.
        for (DynamicObject raw : new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("itc_taxrawdata").query("", null)) {
            assertEquals(0L, raw.getLong("taxdata"));
            assertNull(raw.get("refoprecord"));
        }
    }

    @Test
    void deletesTheTaxDataOfAFileWithoutPayrollDataAndGoesOnWithTheOthers() {
        data = new RawDataFixture("1", false);
        // The three files cover three cases: tax data without payroll data, fresh payroll data,
        // and tax data whose only payroll data has status E.
        long withoutPayroll = data.file("F1");
        long withPayroll = data.file("F2");
        long payrollDeleted = data.file("F3");
        long oldTaxData = data.taxData(data.basic(withoutPayroll), withoutPayroll, new Object[][]{{data.item1, 1, 1}});
        long basic = data.basic(withPayroll);
        data.rawData(data.rawBasic(withPayroll, data.calTask1, "k1"), withPayroll, new Object[][]{{data.item1, 100, 90, "1"}});
        long deletedBasic = data.basic(payrollDeleted);
        long staleTaxData = data.taxData(deletedBasic, payrollDeleted, new Object[][]{{data.item1, 1, 1}});
        // Raw data with status E does not count, so this file is treated as having no payroll
        // data.
        data.rawData(data.rawBasic(payrollDeleted, data.calTask1, "k3"), payrollDeleted, new Object[][]{{data.item1, 1, 1, "1"}}, "status", "E");

        RawDataFixture.run(new TaskGuideRawDataReferTask(data.view(), data.entity, null, TaxTaskGuideOpEnum.REFER), Arrays.asList(withoutPayroll, withPayroll, payrollDeleted));

        // Tax data with no live payroll behind it becomes E, and the basic's srcrefnum is reset to
        // "0".
        assertEquals("E", load("itc_taxdata", oldTaxData).getString("status"));
        assertEquals("E", load("itc_taxdata", staleTaxData).getString("status"));
        assertEquals("0", load("itc_taxdatabasic", deletedBasic).getString("srcrefnum"));
        assertEquals("C", rows("itc_taxdata", "taxdatabasic", basic)[0].getString("status"));
        // All three files are reported as succeeded, including those whose tax data was only
        // deleted. Sets are compared because the order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(withoutPayroll, withPayroll, payrollDeleted)),
                new HashSet<>(data.pageData().getJSONObject("statusIdMap").getJSONArray("0").toJavaList(Long.class)));
    }
}
