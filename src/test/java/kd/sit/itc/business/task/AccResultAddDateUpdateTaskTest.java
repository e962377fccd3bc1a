/*
 * Runs, through TaskLauncher, the scheduled task that fills the actual start and end dates of
 * accumulated results from their detail rows, on a fresh store with an enabled schedule and job. A
 * result with details is expected to get the earliest detail start and the latest detail end.
 * Results without details, and results that already carry dates, keep their values. Whether the
 * update succeeds or fails, the schedule and its job are expected to end disabled.
 */
package kd.sit.itc.business.task;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.schedule.executor.TaskLauncher;
import kd.sit.itc.business.TestData;

class AccResultAddDateUpdateTaskTest {

    private long schedule;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        schedule = TestData.enabledSchedule();
    }

    /**
     * Local midnight of a yyyy-MM-dd string, so it compares equal to the dates read back from the
     * store.
     */
    private static Date day(String day) {
        return new Date(Timestamp.valueOf(day + " 00:00:00").getTime());
    }

    @Test
    void fillsDatesOfResultsWithDetailsAndDisablesItsSchedule() throws Exception {
        long twoDetails = insert("itc_accresult");
        long oneDetail = insert("itc_accresult");
        long noDetail = insert("itc_accresult");
        // This result already has dates and also has a detail; its own start date is expected to
        // stay.
        long alreadyDated = insert("itc_accresult", "actualstartdate", day("2020-01-01"), "actualenddate", day("2020-12-31"));
        // The later month is inserted first, so the expected minimum start and maximum end cannot
        // come from insert order.
        insert("itc_accresultdetail", "accresult", twoDetails, "startdate", day("2024-03-01"), "enddate", day("2024-03-31"));
        insert("itc_accresultdetail", "accresult", twoDetails, "startdate", day("2024-01-01"), "enddate", day("2024-01-31"));
        insert("itc_accresultdetail", "accresult", oneDetail, "startdate", day("2024-05-01"), "enddate", day("2024-05-31"));
        insert("itc_accresultdetail", "accresult", alreadyDated, "startdate", day("2024-05-01"), "enddate", day("2024-05-31"));

        TaskLauncher.run(AccResultAddDateUpdateTask.class.getName(), schedule, Collections.emptyMap());

        DynamicObject first = load("itc_accresult", twoDetails);
        assertEquals(day("2024-01-01"), first.getDate("actualstartdate"));
        assertEquals(day("2024-03-31"), first.getDate("actualenddate"));
        assertEquals(day("2024-05-01"), load("itc_accresult", oneDetail).getDate("actualstartdate"));
        assertNull(load("itc_accresult", noDetail).getDate("actualstartdate"));
        assertNull(load("itc_accresult", noDetail).getDate("actualenddate"));
        assertEquals(day("2020-01-01"), load("itc_accresult", alreadyDated).getDate("actualstartdate"));
        assertTrue(TestData.scheduleAndJobDisabled(schedule));
    }

    @Test
    void disablesItsScheduleAlsoWhenTheUpdateFails() throws Exception {
        long result = insert("itc_accresult");
        // Dropping the detail table makes the update fail, which exercises the disabling on the
        // failure path.
        Store.update("drop table t_itc_accresultdetail", null);

        TaskLauncher.run(AccResultAddDateUpdateTask.class.getName(), schedule, Collections.emptyMap());

        assertNull(load("itc_accresult", result).getDate("actualstartdate"));
        assertTrue(TestData.scheduleAndJobDisabled(schedule));
    }
}
