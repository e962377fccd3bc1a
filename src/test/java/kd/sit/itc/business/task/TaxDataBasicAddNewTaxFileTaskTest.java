/*
 * Runs the scheduled task that adds tax data basic records for active tax files not yet recorded
 * in unfinished tax tasks, using the task, file and record helpers of TaxDataBasicFixture. A task
 * that has ended, or whose tax end date lies in the future, is expected to get no records. Each
 * task is handled on its own, so a failure rolls back that task's records and the next task still
 * runs.
 */
package kd.sit.itc.business.task;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static kd.sit.itc.business.taxtask.TaxDataBasicFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.ObjectStore;
import kd.bos.schedule.executor.TaskLauncher;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;

class TaxDataBasicAddNewTaxFileTaskTest {

    private long schedule;
    private long unit;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        schedule = TestData.enabledSchedule();
        unit = insert("hbss_taxunit", "number", "U1");
    }

    private static void change(DynamicObject object, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        ObjectStore.save(new DynamicObject[]{object});
    }

    /**
     * Each record as boid followed by status, for example 5003E, sorted so that insertion order
     * does not matter.
     */
    private static List<String> boidsAndStatus(long taskId) {
        return Arrays.stream(basics(taskId)).map(dy -> dy.getLong("taxfileboid") + dy.getString("status")).sorted().collect(Collectors.toList());
    }

    private void run() throws Exception {
        TaskLauncher.run(TaxDataBasicAddNewTaxFileTask.class.getName(), schedule, Collections.emptyMap());
    }

    @Test
    void createsRecordsForFilesAddedToUnfinishedTasks() throws Exception {
        long open = task(unit);
        activeFile(5001L, unit);
        activeFile(5003L, unit);
        InitTaxDataBasicHelper.createNewTaxDataBasic(entity(open), List.of(5001L, 5003L));
        // The 5003 record moves to status E and no longer counts, so a new C record is expected
        // for 5003 next to it.
        Arrays.stream(basics(open)).filter(dy -> dy.getLong("taxfileboid") == 5003L).forEach(dy -> change(dy, "status", "E"));
        change(load("itc_taxtask", open), "taskstatus", "0");
        long ended = task(unit);
        change(load("itc_taxtask", ended), "endstatus", "1");
        long later = task(unit);
        // A tax end date two years ahead excludes this task, and its status is expected to stay 0.
        Date inTwoYears = Date.from(LocalDate.now().plusYears(2).atStartOfDay(ZoneId.systemDefault()).toInstant());
        change(load("itc_taxtask", later), "taxenddate", inTwoYears);
        // Added after the open task was filled, so the run is expected to add a record for it.
        activeFile(5002L, unit);

        run();

        assertEquals(List.of("5001C", "5002C", "5003C", "5003E"), boidsAndStatus(open));
        assertEquals("2", load("itc_taxtask", open).getString("taskstatus"));
        assertEquals(0, basics(ended).length);
        assertEquals(0, basics(later).length);
        assertEquals("0", load("itc_taxtask", later).getString("taskstatus"));
    }

    @Test
    void aTaskThatFailsIsRolledBackAndTheNextOneStillRuns() throws Exception {
        long failing = task(unit);
        long otherUnit = insert("hbss_taxunit", "number", "U2");
        long working = task(otherUnit);
        activeFile(5001L, unit);
        activeFile(5002L, unit);
        activeFile(5009L, otherUnit);
        // The check constraint rejects the 5002 record, so the first task fails. Its 5001 record
        // is expected to be rolled back as well, while the U2 task still gets 5009.
        Store.update("alter table t_itc_taxdatabasic add constraint no_5002 check (ftaxfileboid <> 5002)", null);

        run();

        assertEquals(0, basics(failing).length);
        assertEquals("0", load("itc_taxtask", failing).getString("taskstatus"));
        assertEquals(List.of("5009C"), boidsAndStatus(working));
        assertEquals("2", load("itc_taxtask", working).getString("taskstatus"));
    }
}
