/*
 * Scheduled task that reads archive record ids from its parameters and loads each record with only
 * its status, bill number and file entry. For each successful record it gathers the numeric file
 * ids, loads those base bills with their entry rows in one query, and hands them to
 * VolumeUtil.syncBaseBillData as one batch. Records are handled one after another, and nothing is
 * kept from one record to the next.
 */
package kd.eafc.aruse.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 归档成功后同步凭证：for every archive record (eafc_record_save) named in PARAM_RSIDS that
 * finished successfully, the files it archived (eafc_base_bill rows of its eafc_file entry) are
 * synced to their business entities (voucher, bill, ...) through VolumeUtil.syncBaseBillData, so
 * the archived state shows on the vouchers. Records that are missing or not successful are skipped.
 */
public class VoucherSyncTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(VoucherSyncTask.class);

    /**
     * Key of the task parameter. Its value may be one id, an array of ids or a collection of ids,
     * as toList accepts.
     */
    public static final String PARAM_RSIDS = "PARAM_RSIDS";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A null parameter map or a missing key gives an empty list, so the task then only logs
        // and returns.
        List<Object> recordIds = toList(map == null ? null : map.get(PARAM_RSIDS));
        LOGGER.info("开始同步归档凭证，归档记录：{}", recordIds);
        for (Object recordId : recordIds) {
            if (recordId == null) {
                continue;
            }
            // Only the fields read below are loaded: the status, the bill number for the log lines
            // and the pkid column of the file entry.
            DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "eafc_record_save",
                    "id,billno,eafc_status,eafc_file.eafc_file_pkid");
            if (record == null) {
                LOGGER.info("归档记录不存在：{}", recordId);
                continue;
            }
            // The constant's value is the receiver of equals, so a null status counts as not
            // successful instead of throwing.
            if (!EafcRecordSaveConstant.Status.VAR_2.getValue().equals(record.getString("eafc_status"))) {
                LOGGER.info("归档记录{}未归档成功，不同步凭证", record.getString("billno"));
                continue;
            }
            List<Long> fileIds = new ArrayList<>();
            DynamicObjectCollection files = record.getDynamicObjectCollection("eafc_file");
            for (DynamicObject file : files) {
                String pkId = file.getString("eafc_file_pkid");
                if (pkId != null && !pkId.trim().isEmpty()) {
                    // Ids are trimmed first. Text that is not a whole number throws
                    // NumberFormatException out of execute, and the records after it are not
                    // handled.
                    fileIds.add(Long.valueOf(pkId.trim()));
                }
            }
            // A successful record with no file ids runs no query and writes no count log.
            if (fileIds.isEmpty()) {
                continue;
            }
            // Loads all base bills of this record in one query. Ids with no row are simply absent,
            // so the logged count can be lower than fileIds.size().
            DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                    EafcUtil.getAllFieldSql("eafc_base_bill", "eafc_entryfile"),
                    new QFilter[]{new QFilter("id", "in", fileIds)});
            if (baseBills.length > 0) {
                VolumeUtil.syncBaseBillData(baseBills);
            }
            LOGGER.info("归档记录{}同步凭证{}条", record.getString("billno"), baseBills.length);
        }
    }

    /**
     * Normalises the parameter. An Object[] is copied element by element, a Collection is added
     * whole, any other non-null value becomes a one-element list and null gives an empty list. A
     * primitive array such as long[] is not an Object[], so it becomes a single element.
     */
    private static List<Object> toList(Object value) {
        List<Object> result = new ArrayList<>();
        if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                result.add(item);
            }
        } else if (value instanceof Collection) {
            result.addAll((Collection<?>) value);
        } else if (value != null) {
            result.add(value);
        }
        return result;
    }
}
