/*
 * Checks how referred payroll data is returned. Each test first runs TaskGuideRawDataReferTask to
 * link raw payroll rows into itc_taxdata, then runs TaskGuideRawDataReferRollbackTask and inspects
 * the rows and page data. The rollback needs that earlier refer, because it works on the links the
 * refer created. A payroll task id selects which raw data to return, and 0L returns all of it.
 */
package kd.sit.itc.business.taxtaskguide;

import static kd.sit.itc.business.RawDataFixture.rows;
import static kd.sit.itc.business.TestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.sit.itc.business.RawDataFixture;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideRawDataReferRollbackTask;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideRawDataReferTask;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;

class TaskGuideRawDataReferRollbackTaskTest {

    private RawDataFixture data;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        data = new RawDataFixture("1", false);
    }

    private void refer(List<Long> files) {
        // This is the same refer task the refer tests use. Here it only sets up the linked state
        // that the rollback then undoes.
        RawDataFixture.run(new TaskGuideRawDataReferTask(data.view(), data.entity, null, TaxTaskGuideOpEnum.REFER), files);
    }

    private void rollback(long rawCalTaskId, List<Long> files) {
        // rawCalTaskId is the last constructor argument. The tests pass a fixture payroll task id
        // to return only that task's data, or 0L to return everything.
        RawDataFixture.run(new TaskGuideRawDataReferRollbackTask(data.view(), data.entity, null, TaxTaskGuideOpEnum.ROLLBACK_REFER, rawCalTaskId), files);
    }

    @Test
    void returnsThePayrollDataOfOnePayrollTaskThenTheRest() {
        long file = data.file("F1");
        long basic = data.basic(file);
        // One file gets raw data from two payroll tasks. On item1, calTask1 contributes 100 and
        // calTask2 contributes 50, so the merged item value after refer is 150.
        long rawBasic1 = data.rawBasic(file, data.calTask1, "k1");
        long raw1 = data.rawData(rawBasic1, file, new Object[][]{{data.item1, 100, 90, "1"}});
        long raw2 = data.rawData(data.rawBasic(file, data.calTask2, "k2"), file, new Object[][]{{data.item1, 50, 40, "1"}});
        refer(Collections.singletonList(file));
        // After the refer, the basic has a single itc_taxdata row, and its id is kept for the
        // later checks.
        long category = rows("itc_taxdata", "taxdatabasic", basic)[0].getLong("id");

        rollback(data.calTask1, Collections.singletonList(file));

        DynamicObject taxData = load("itc_taxdata", category);
        assertEquals("C", taxData.getString("status"));
        // The tax data stays live, and its item value is rebuilt from what remains: 150 minus the
        // 100 returned from calTask1 gives 50.
        assertEquals("15", taxData.getString("bizstatus"));
        assertEquals(0, new BigDecimal(50).compareTo(taxData.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("itemvalue")));
        // The raw basic of the returned data is marked E.
        assertEquals("E", load("itc_taxrawdatabasic", rawBasic1).getString("status"));
        DynamicObject returned = load("itc_taxrawdata", raw1);
        // The returned raw data is unlinked (taxdata 0), its bizstatus goes back to "10", and it
        // records the rollback operation.
        assertEquals(0L, returned.getLong("taxdata"));
        assertEquals("10", returned.getString("bizstatus"));
        assertEquals(TaxTaskGuideOpEnum.ROLLBACK_REFER.getCode(), returned.getString("refoprecord.optype"));
        assertEquals(category, load("itc_taxrawdata", raw2).getLong("taxdata"));
        // srcrefnum drops from 2 to 1, one for each raw data row returned.
        assertEquals("1", load("itc_taxdatabasic", basic).getString("srcrefnum"));
        assertEquals(TaxTaskGuideOpEnum.ROLLBACK_REFER.getCode(), data.pageData().getString("opType"));

        // With 0L the remaining calTask2 data is returned too. With no source left, the tax data
        // row becomes E and srcrefnum drops to "0".
        rollback(0L, Collections.singletonList(file));

        assertEquals("E", load("itc_taxdata", category).getString("status"));
        assertEquals(0L, load("itc_taxrawdata", raw2).getLong("taxdata"));
        assertEquals("0", load("itc_taxdatabasic", basic).getString("srcrefnum"));
    }

    @Test
    void keepsLockedPayrollDataAndFilesWithoutDataOfTheChosenPayrollTask() {
        long locked = data.file("F1");
        long otherTask = data.file("F2");
        long lockedBasic = data.basic(locked);
        long otherBasic = data.basic(otherTask);
        // F1 has data only from calTask1 and F2 has data only from calTask2, so rolling back
        // calTask1 puts each file on a different refusal path.
        long lockedRaw = data.rawData(data.rawBasic(locked, data.calTask1, "k1"), locked, new Object[][]{{data.item1, 100, 90, "1"}});
        long otherRaw = data.rawData(data.rawBasic(otherTask, data.calTask2, "k2"), otherTask, new Object[][]{{data.item1, 50, 40, "1"}});
        refer(Arrays.asList(locked, otherTask));
        // The lock is written directly to the raw data row after the refer, so the file already
        // counts as referred.
        Store.update("update t_itc_taxrawdata set flockoprecordid = ? where fid = ?", new Object[]{data.record(TaxTaskGuideOpEnum.LOCK), lockedRaw});
        long lockedCategory = rows("itc_taxdata", "taxdatabasic", lockedBasic)[0].getLong("id");
        long otherCategory = rows("itc_taxdata", "taxdatabasic", otherBasic)[0].getLong("id");

        rollback(data.calTask1, Arrays.asList(locked, otherTask));

        JSONObject messages = data.pageData().getJSONObject("idMsgMap");
        // Each refused file is reported under its own id. Both files' raw data stay linked, and
        // the locked file's tax data stays live.
        assertEquals("F1（PF1 NameF1）：算薪数据已锁定，不能退回。", messages.getString(String.valueOf(locked)));
        assertEquals("F2（PF2 NameF2）：没有所选算薪任务的算薪数据。", messages.getString(String.valueOf(otherTask)));
        assertEquals(lockedCategory, load("itc_taxrawdata", lockedRaw).getLong("taxdata"));
        assertEquals(otherCategory, load("itc_taxrawdata", otherRaw).getLong("taxdata"));
        assertEquals("C", load("itc_taxdata", lockedCategory).getString("status"));
    }

    @Test
    void returnsThePayrollDataOfAFileBesideAFileWithPayrollDataOnly() {
        // F1 is referred normally. F2 gets raw data but no basic and is never referred.
        long referred = data.file("F1");
        data.basic(referred);
        long returned = data.rawData(data.rawBasic(referred, data.calTask1, "k1"), referred, new Object[][]{{data.item1, 100, 90, "1"}});
        refer(Collections.singletonList(referred));
        long payrollOnly = data.file("F2");
        data.rawData(data.rawBasic(payrollOnly, data.calTask1, "k2"), payrollOnly, new Object[][]{{data.item1, 50, 40, "1"}});

        // Returning everything for both files succeeds for F1 and creates no tax data basic for
        // F2.
        rollback(0L, Arrays.asList(referred, payrollOnly));

        assertEquals(0L, load("itc_taxrawdata", returned).getLong("taxdata"));
        assertEquals(0, rows("itc_taxdatabasic", "taxfile", payrollOnly).length);
    }

    @Test
    void keepsAllPayrollDataOfAFileWhoseSecondPayrollDataIsLocked() {
        long file = data.file("F1");
        long basic = data.basic(file);
        // The free raw basic gets a create time one minute later than the locked one. Even so, the
        // whole file is expected to stay referred.
        long freeBasic = data.rawBasic(file, data.calTask1, "k1", "createtime", new java.util.Date(System.currentTimeMillis() + 60000));
        long free = data.rawData(freeBasic, file, new Object[][]{{data.item1, 100, 90, "1"}});
        long locked = data.rawData(data.rawBasic(file, data.calTask2, "k2"), file, new Object[][]{{data.item1, 50, 40, "1"}});
        refer(Collections.singletonList(file));
        // The lock falls on the calTask2 raw data after the refer, so the file holds one free row
        // and one locked row.
        Store.update("update t_itc_taxrawdata set flockoprecordid = ? where fid = ?", new Object[]{data.record(TaxTaskGuideOpEnum.LOCK), locked});
        long category = rows("itc_taxdata", "taxdatabasic", basic)[0].getLong("id");

        rollback(0L, Collections.singletonList(file));

        assertEquals("F1（PF1 NameF1）：算薪数据已锁定，不能退回。", data.pageData().getJSONObject("idMsgMap").getString(String.valueOf(file)));
        // Nothing is returned in part. The free row stays linked, its raw basic stays C, and
        // srcrefnum stays 2.
        assertEquals(category, load("itc_taxrawdata", free).getLong("taxdata"));
        assertEquals("C", load("itc_taxrawdatabasic", freeBasic).getString("status"));
        assertEquals("2", load("itc_taxdatabasic", basic).getString("srcrefnum"));
    }
}
