/*
 * Scheduled job that deletes eafc_upload_attachment and eafc_upload_xml rows created before a
 * cutoff SAVE_DAYS days ago. SAVE_DAYS comes from the archive_file_save_days setting, defaults to
 * 30 and is read once when the class loads; a non-numeric setting makes Integer.valueOf throw at
 * that point.
 */
package kd.eafc.collect.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.DateUtils;

/**
 * @description: 归档文件上传数据清理
 */
public class ArchiveUploadFileCleanTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(ArchiveUploadFileCleanTask.class);
    //保留天数
    private final static int SAVE_DAYS = Integer.valueOf(ConfigHelper.getValueIfEmpty("archive_file_save_days", "30"));

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("开始删除{}天前归档文件上传数据", SAVE_DAYS);
         // With 30 days the cutoff is the current time minus 30 days; only rows created strictly
         // earlier match, and the same filter is reused for both entities.
         QFilter qFilter = new QFilter("eafc_createtime", "<", DateUtils.addDay(new Date(), -SAVE_DAYS));
        //关联附件上传记录
        int attachmentCount = DeleteServiceHelper.delete("eafc_upload_attachment", qFilter.toArray());
        //关联元数据上传记录
        int xmlCount = DeleteServiceHelper.delete("eafc_upload_xml", qFilter.toArray());
        // Logs the sum of both delete counts as one total.
        logger.info("结束删除{}天前归档文件上传数据,共删除{}条",SAVE_DAYS, attachmentCount+xmlCount);

    }
}
