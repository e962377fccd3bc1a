/*
 * Checks the scheduled upgrade task that fills `taxdeductusestatus` on tax data basic rows.
 * `setUp` gives each test a fresh store and an enabled schedule. Each test seeds tax tasks, basics
 * and tax data, runs the task by class name through `TaskLauncher` with that schedule id and no
 * parameters, and reads the rows back. The cases cover which rows become "1" or "0", a run spread
 * over more than one batch, and a failed update that must roll its batch back and leave the
 * schedule enabled.
 */
package kd.sit.itc.business.task;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.TaskLauncher;
import kd.sit.itc.business.TestData;

class TaxTaskTaxDeductUseStatusUpgradeTaskTest {

    /**
     * Category id used by the in-use row; a tax data row with category 1L instead leaves its basic
     * at "0".
     */
    private static final long CATEGORY = 1103448745745409024L;

    /**
     * Schedule created fresh for each test; it is passed to the launcher and checked for its
     * enabled state afterwards.
     */
    private long schedule;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        schedule = TestData.enabledSchedule();
    }

    @Test
    void setsInUseRecordsToOneAndOthersToZeroAndDisablesItsSchedule() throws Exception {
        // Only basics of type "1" tasks are updated; basics of the type "2" task keep their blank
        // value, as the `otherType` assertion shows.
        long task = insert("itc_taxtask", "taxtasktype", "1", "status", "C");
        long otherTypeTask = insert("itc_taxtask", "taxtasktype", "2", "status", "C");
        long inUse = insert("itc_taxdatabasic", "taxtask", task);
        long notInUse = insert("itc_taxdatabasic", "taxtask", task);
        long wrongCategory = insert("itc_taxdatabasic", "taxtask", task);
        long draftData = insert("itc_taxdatabasic", "taxtask", task);
        long otherType = insert("itc_taxdatabasic", "taxtask", otherTypeTask);
        // `inUse` gets category, `bizstatus` "15" and status "C". Each later row differs from it
        // in one way (`bizstatus` "10", category 1L, or status "A"), and each of those basics ends
        // at "0".
        insert("itc_taxdata", "taxdatabasic", inUse, "taxcategory", CATEGORY, "bizstatus", "15", "status", "C");
        insert("itc_taxdata", "taxdatabasic", notInUse, "taxcategory", CATEGORY, "bizstatus", "10", "status", "C");
        insert("itc_taxdata", "taxdatabasic", wrongCategory, "taxcategory", 1L, "bizstatus", "20", "status", "C");
        insert("itc_taxdata", "taxdatabasic", draftData, "taxcategory", CATEGORY, "bizstatus", "20", "status", "A");

        TaskLauncher.run(TaxTaskTaxDeductUseStatusUpgradeTask.class.getName(), schedule, Collections.emptyMap());

        assertEquals("1", load("itc_taxdatabasic", inUse).getString("taxdeductusestatus"));
        assertEquals("0", load("itc_taxdatabasic", notInUse).getString("taxdeductusestatus"));
        assertEquals("0", load("itc_taxdatabasic", wrongCategory).getString("taxdeductusestatus"));
        assertEquals("0", load("itc_taxdatabasic", draftData).getString("taxdeductusestatus"));
        // Empty, not "0": the row under the type "2" task is not written at all.
        assertEquals("", load("itc_taxdatabasic", otherType).getString("taxdeductusestatus"));
        // A successful run disables both its schedule and job, unlike the failing case below.
        assertTrue(TestData.scheduleAndJobDisabled(schedule));
    }

    @Test
    void worksThroughMoreThanOneBatch() throws Exception {
        long task = insert("itc_taxtask", "taxtasktype", "1", "status", "C");
        List<Object[]> rows = new ArrayList<>();
        // 3005 basics are enough to need more than one batch. Only id 3005, the last one, gets
        // qualifying tax data, so the single "1" falls outside the first batch.
        for (long id = 1; id <= 3005; id++) {
            rows.add(new Object[]{id, task});
        }
        // Raw batch SQL sets only `fid` and `ftaxtaskid`, so every row starts without a deduct-use
        // status.
        Store.executeBatch("insert into t_itc_taxdatabasic (fid, ftaxtaskid) values (?, ?)", rows);
        insert("itc_taxdata", "taxdatabasic", 3005L, "taxcategory", CATEGORY, "bizstatus", "15", "status", "C");

        TaskLauncher.run(TaxTaskTaxDeductUseStatusUpgradeTask.class.getName(), schedule, Collections.emptyMap());

        // Groups are sorted by status value, so index 1 must be the 3004 rows set to "0" and index
        // 2 the single "1"; the first group is not checked.
        List<Object[]> counts = Store.query("select ftaxdeductusestatus, count(*) from t_itc_taxdatabasic group by ftaxdeductusestatus order by 1", null);
        assertEquals(3, counts.size());
        assertEquals(3004L, ((Number) counts.get(1)[1]).longValue());
        assertEquals("1", counts.get(2)[0]);
        assertEquals(1L, ((Number) counts.get(2)[1]).longValue());
    }

    @Test
    void rollsBackTheBatchAndKeepsItsScheduleWhenAnUpdateFails() {
        long task = insert("itc_taxtask", "taxtasktype", "1", "status", "C");
        long updatable = insert("itc_taxdatabasic", "taxtask", task);
        long failing = insert("itc_taxdatabasic", "taxtask", task);
        // The check constraint lets the `failing` row hold only a blank status, so the task's
        // write to it is refused by the database.
        Store.update("alter table t_itc_taxdatabasic add constraint stays_blank check (fid <> " + failing + " or ftaxdeductusestatus = ' ')", null);

        // The database error must come out of the launcher as a `KDBizException`.
        assertThrows(KDBizException.class, () -> TaskLauncher.run(TaxTaskTaxDeductUseStatusUpgradeTask.class.getName(), schedule, Collections.emptyMap()));

        // `updatable` shares the batch with the refused row, so its blank value shows the whole
        // batch was rolled back, not just the failing row.
        assertEquals("", load("itc_taxdatabasic", updatable).getString("taxdeductusestatus"));
        assertEquals("", load("itc_taxdatabasic", failing).getString("taxdeductusestatus"));
        // After a failed run the schedule and job stay enabled.
        assertTrue(TestData.scheduleAndJobEnabled(schedule));
    }
}
