// Stand-in for the host platform's schedule service: dispatch runs the job's task class on a background
// thread, under a context for the job's run-by user and org.
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import stubs.host.Work;

public class ScheduleServiceHelper {

    private static final Log LOG = LogFactory.getLog(ScheduleServiceHelper.class);

    /** Starts the job and returns its task id. */
    public static String dispatch(JobInfo jobInfo) {
        final String taskId = UUID.randomUUID().toString().replace("-", "");
        final AbstractTask task;
        try {
            Class<?> clazz = Class.forName(jobInfo.getTaskClassname(), true, Thread.currentThread().getContextClassLoader());
            task = (AbstractTask) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("任务类不存在:" + jobInfo.getTaskClassname(), e);
        }
        task.setTaskId(taskId);
        final RequestContext ctx = RequestContext.get().copy();
        if (jobInfo.getRunByUserId() != 0) {
            ctx.setUserId(String.valueOf(jobInfo.getRunByUserId()));
        }
        if (jobInfo.getRunByOrgId() != 0) {
            ctx.setOrgId(jobInfo.getRunByOrgId());
        }
        final Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams();
        Work.begin();
        // Unlike the platform's schedule service, which hands the job to its scheduler, this stub
        // runs the task at once on a daemon thread in this process, and a failure is only logged.
        Thread t = new Thread(() -> {
            RequestContext.set(ctx);
            try {
                task.execute(ctx, params);
            } catch (Throwable e) {
                LOG.error("任务执行失败:" + jobInfo.getTaskClassname(), e);
            } finally {
                RequestContext.set(null);
                Work.end();
            }
        }, "job-" + jobInfo.getNumber());
        t.setDaemon(true);
        t.start();
        return taskId;
    }
}
