// Stand-in for the platform scheduler's management service: jobs and schedules are rows in the
// store (sch_job, sch_schedule), and disabling one clears its enable flag there.
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ObjectStore;

public class ScheduleManager {

    public void disableJob(String jobId) {
        disable("sch_job", jobId);
    }

    public void disableSchedule(String scheduleId) {
        disable("sch_schedule", scheduleId);
    }

    private static void disable(String entity, String id) {
        DynamicObject row = ObjectStore.loadById(entity, Long.parseLong(id));
        if (row != null) {
            row.set("enable", Boolean.FALSE);
            ObjectStore.save(new DynamicObject[]{row});
        }
    }
}
