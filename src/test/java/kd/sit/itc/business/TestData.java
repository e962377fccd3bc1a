package kd.sit.itc.business;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ObjectStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Test helper: a fresh in-memory store per test, rows made from name/value pairs, and a schedule. */
public final class TestData {

    private TestData() {
    }

    public static void freshStore() {
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    /** Saves a new row of the entity; nameValues alternate property names and values. */
    public static long insert(String entity, Object... nameValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        helper.saveOne(object);
        return object.getLong("id");
    }

    public static DynamicObject load(String entity, long id) {
        return ObjectStore.loadById(entity, id);
    }

    /** A job with one schedule, both enabled; returns the schedule id. */
    public static long enabledSchedule() {
        long job = insert("sch_job", "number", "job", "enable", true);
        return insert("sch_schedule", "number", "schedule", "job", job, "enable", true);
    }

    /** Whether the schedule and its job are both still enabled. */
    public static boolean scheduleAndJobEnabled(long scheduleId) {
        DynamicObject schedule = load("sch_schedule", scheduleId);
        return schedule.getBoolean("enable") && schedule.getBoolean("job.enable");
    }

    /** Whether both the schedule and its job were disabled. */
    public static boolean scheduleAndJobDisabled(long scheduleId) {
        DynamicObject schedule = load("sch_schedule", scheduleId);
        return !schedule.getBoolean("enable") && !schedule.getBoolean("job.enable");
    }
}
