// Stand-in for the platform's scheduler look-ups: task records are sch_task rows in the store.
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ObjectStore;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        DynamicObject task = ObjectStore.loadById("sch_task", Long.parseLong(taskId));
        return task == null ? null : new TaskInfo(taskId, String.valueOf(task.getLong("job")), String.valueOf(task.getLong("schedule")));
    }
}
