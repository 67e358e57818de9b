/*
 * Dispatches a realtime scheduled job for the batch in the rsId custom parameter each time the
 * page binds data. The job runs the named task class as the current user within this form's
 * service app, and receives rsId wrapped in a one-element PARAM_RSIDS array together with the
 * operator id in PARAM_OPTUSERID.
 */
package kd.eafc.collect.formplugin.rs;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class SuccessSyncFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object rsId = this.getView().getFormShowParameter().getCustomParam("rsId");
        createExportFileTask(rsId);
    }

    private String createExportFileTask(Object rsId) {
        String taskId = "0";
        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("PARAM_RSIDS", new Object[]{rsId});
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID",context.getUserId());

        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
        JobInfo jobInfo = new JobInfo();
        // The request context's user id string is parsed to a long for the run-as user; the same
        // id string is also passed as PARAM_OPTUSERID.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("eafr_poilt_download_task");
        jobInfo.setJobType(JobType.REALTIME);// 即时任务
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname("kd.eafc.aruse.task.VoucherSyncTask");
        // Concurrent runs are allowed, so binding the page again dispatches another job that may
        // overlap one still running.
        jobInfo.setRunConcurrently(true);// 允许并发执行
        taskId = ScheduleServiceHelper.dispatch(jobInfo);

        return taskId;
    }

}
