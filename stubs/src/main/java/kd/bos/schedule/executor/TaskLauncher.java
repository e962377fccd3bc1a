// Stand-in for the platform's scheduler, the start of a scheduled task. It opens the store named
// by kd.db.url, records a task row (sch_task) for the given schedule and its job, creates the
// named task class, hands it the task id and a RequestContext for the user in kd.user.id, and calls
// execute with the name=value parameters. Each write commits as it is made; the task row ends as
// "S" (success) or "F" (failed).
// Usage: TaskLauncher <task class> <schedule id> [name=value ...]
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TaskLauncher {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: TaskLauncher <task class> <schedule id> [name=value ...]");
            System.exit(2);
        }
        Map<String, Object> params = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        String taskId = run(args[0], Long.parseLong(args[1]), params);
        System.out.println("task " + taskId + " of " + args[0] + " ended");
    }

    /** Runs the task class once for the schedule; returns the id of the task row. */
    public static String run(String taskClass, long scheduleId, Map<String, Object> params) throws Exception {
        DynamicObject schedule = new HRBaseServiceHelper("sch_schedule").queryOne("", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("id", "=", scheduleId)});
        if (schedule == null) {
            throw new KDBizException("No schedule " + scheduleId);
        }
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("sch_task");
        DynamicObject task = taskHelper.generateEmptyDynamicObject();
        task.set("schedule", scheduleId);
        task.set("job", schedule.getLong("job"));
        task.set("taskclassname", taskClass);
        task.set("status", "R");
        taskHelper.saveOne(task);
        RequestContext context = new RequestContext(System.getProperty("kd.user.id", "1"));
        RequestContext.set(context);
        AbstractTask instance = (AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        instance.setTaskId(String.valueOf(task.getLong("id")));
        try {
            instance.execute(context, params);
            task.set("status", "S");
        } catch (RuntimeException e) {
            task.set("status", "F");
            throw e;
        } finally {
            taskHelper.saveOne(task);
        }
        return String.valueOf(task.getLong("id"));
    }
}
