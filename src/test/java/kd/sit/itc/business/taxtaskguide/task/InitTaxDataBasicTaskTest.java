/*
 * Tests InitTaxDataBasicTask, which creates the tax data basics of a task from its qualifying tax
 * files. setUp starts a fresh store with one unit and a task of that unit. Each test shapes tax
 * files, versions, employments and locks, runs the task, then checks the basics by tax file boid,
 * the task status and the rows of t_sitbs_taxcalmutex.
 */
package kd.sit.itc.business.taxtaskguide.task;

import static kd.sit.itc.business.TestData.insert;
import static kd.sit.itc.business.TestData.load;
import static kd.sit.itc.business.taxtask.TaxDataBasicFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.dlock.DLock;
import kd.sit.itc.business.TestData;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.api.WatchDogService;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

class InitTaxDataBasicTaskTest {

    private long unit;
    private long taskId;

    @BeforeEach
    void setUp() {
        TestData.freshStore();
        unit = insert("hbss_taxunit", "number", "U1");
        taskId = task(unit);
    }

    /** As TaxFileServiceHelper.initTaxDataBasicData runs it: the qualifying versions, batches of 500, no view. */
    private void runInit() {
        // versions holds the tax file version ids that getInitedTaxFileIdMap picks for the task;
        // only its values are split into batches of 500, and the task gets a null view.
        TaxTaskEntity entity = entity(taskId);
        Map<Long, Long> versions = InitTaxDataBasicHelper.getInitedTaxFileIdMap(entity);
        InitTaxDataBasicTask task = new InitTaxDataBasicTask(entity, null);
        task.addData(500, Lists.newArrayList(versions.values()));
        MultiThreadTaskExecutor.execute(task, false, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
    }

    /**
     * Keys each basic by its taxfileboid; two basics of one boid would make toMap throw, so these
     * checks also prove there is at most one basic per file.
     */
    private Map<Long, DynamicObject> basicsByBoid() {
        return Arrays.stream(basics(taskId)).collect(Collectors.toMap(dy -> dy.getLong("taxfileboid"), dy -> dy));
    }

    /**
     * Of the six files, only 1001 and 1002 get a basic: 1003 is in another unit, 1004's only
     * version has status E, and 1005's version is marked "0" and declared. 1001 takes its second
     * version, the one open from 2024-02-16, together with its employment. 1002 has no employment,
     * and its basic is saved with status E. The task then moves to status "2".
     */
    @Test
    void createsOneRecordPerQualifyingFileFromItsLatestVersionAndFinishesTheTask() {
        long employment = employment(1001L, LONG_AGO);
        version(1001L, unit, "1", LONG_AGO, day("2024-02-15"));
        long latest = version(1001L, unit, "1", day("2024-02-16"), FOREVER);
        long withoutEmployment = version(1002L, unit, "1", LONG_AGO, FOREVER);
        activeFile(1003L, insert("hbss_taxunit", "number", "U2"));
        version(1004L, unit, "1", LONG_AGO, FOREVER, "status", "E");
        employment(1005L, LONG_AGO);
        long leftDeclared = version(1005L, unit, "0", LONG_AGO, FOREVER);
        declared(1005L, leftDeclared, 0L, 3, day("2024-02-01"));

        runInit();

        Map<Long, DynamicObject> basics = basicsByBoid();
        assertEquals(List.of(1001L, 1002L), Lists.newArrayList(basics.keySet()).stream().sorted().collect(Collectors.toList()));
        DynamicObject first = basics.get(1001L);
        assertEquals(latest, first.getLong("taxfile"));
        assertEquals(employment, first.getLong("employment"));
        assertEquals(unit, first.getLong("taxunit"));
        assertEquals("C", first.getString("status"));
        assertEquals(202403, first.getInt("yearmonth"));
        assertEquals("1", first.getString("changetype"));
        assertEquals("0", first.getString("declarestatus"));
        assertEquals("0", first.getString("srcrefnum"));
        assertEquals("0", first.getString("taxdeductusestatus"));
        assertEquals(withoutEmployment, basics.get(1002L).getLong("taxfile"));
        assertEquals("E", basics.get(1002L).getString("status"));
        assertEquals("2", load("itc_taxtask", taskId).getString("taskstatus"));
        assertEquals(1, Store.query("select fid from t_sitbs_taxcalmutex", null).size());
    }

    /**
     * A mutex row for file 1001 under operation other, tied to the current watchdog flag, makes
     * the run skip 1001 and save a basic for 1002 only; the other run's row is still there
     * afterwards.
     */
    @Test
    void leavesAFileHeldByAnotherRunAlone() {
        activeFile(1001L, unit);
        activeFile(1002L, unit);
        long flag = BizServiceFactory.lookupV2(WatchDogService.class, "sitWatchDogService").flag();
        insert("sitbs_taxcalmutex", "taxfile", 1001L, "taxtask", taskId, "operatekey", "other", "lockbatchkey", "other_0", "watchdog", flag);

        runInit();

        assertEquals(List.of(1002L), Lists.newArrayList(basicsByBoid().keySet()));
        List<Object[]> mutex = Store.query("select ftaxfile, flockbatchkey from t_sitbs_taxcalmutex", null);
        assertEquals(2, mutex.size());
        assertEquals("other_0", mutex.get(1)[1]);
    }

    /**
     * Two runs that both leave the task at status "0". In the first, every file is held by another
     * run's mutex row. In the second, the rows are removed but the test itself holds the
     * sitcs_tax_cal lock, which the try block releases after the run, and no basic is saved.
     */
    @Test
    void aBatchWhoseFilesAreAllHeldOrWhoseLockTimesOutFailsAndLeavesTheTaskUninitialised() {
        activeFile(1001L, unit);
        long flag = BizServiceFactory.lookupV2(WatchDogService.class, "sitWatchDogService").flag();
        insert("sitbs_taxcalmutex", "taxfile", 1001L, "taxtask", taskId, "operatekey", "other", "lockbatchkey", "other_0", "watchdog", flag);
        runInit();
        assertEquals("0", load("itc_taxtask", taskId).getString("taskstatus"));

        Store.update("delete from t_sitbs_taxcalmutex", null);
        try (DLock lock = DLock.create("sitcs_tax_cal")) {
            lock.tryLock(100);
            runInit();
        }
        assertEquals(0, basics(taskId).length);
        assertEquals("0", load("itc_taxtask", taskId).getString("taskstatus"));
    }

    /**
     * A check constraint makes the database refuse any basic of boid 1001, so the save inside the
     * run fails; the task stays at "0" and one mutex row remains.
     */
    @Test
    void aFailedSaveKeepsTheTaskStatusAndReleasesTheFiles() {
        activeFile(1001L, unit);
        Store.update("alter table t_itc_taxdatabasic add constraint no_1001 check (ftaxfileboid <> 1001)", null);

        runInit();

        assertEquals(0, basics(taskId).length);
        assertEquals("0", load("itc_taxtask", taskId).getString("taskstatus"));
        assertEquals(1, Store.query("select fid from t_sitbs_taxcalmutex", null).size());
    }
}
