/*
 * For each archived volume, finds its newest archive registration log row and writes a file log
 * for the volume's files through ArchiveUtil.updateFilesLog, passing that log's bill number and
 * status.
 */
package kd.eafc.common.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * 归档清单：案卷归档后，按案卷最近一次归档登记，为卷内文件写文件日志（归档时的卷内目录）
 */
public class DetailListSaveHelper {

    /**
     * Each volume is handled on its own with separate queries. A volume with no log row, or with
     * no files, is skipped.
     */
    public void createArchivedDetailsList(List<Long> volumeIds) {
        if (volumeIds == null || volumeIds.isEmpty()) {
            return;
        }
        for (Long volumeId : volumeIds) {
            DynamicObjectCollection logs = QueryServiceHelper.query("eafc_arc_record_vol_log", "id,billno,eafc_status",
                    new QFilter[]{new QFilter("eafc_pkid", "=", volumeId)});
            DynamicObject latest = null;
            for (DynamicObject log : logs) {
                // The newest row is the one with the largest id; no date field is compared.
                if (latest == null || log.getLong("id") > latest.getLong("id")) {
                    latest = log;
                }
            }
            if (latest == null) {
                continue;
            }
            // Files whose eafc_data_stauts is "9" are not logged.
            List<Long> fileIds = CollectionUtil.convertToLongList(QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId), new QFilter("eafc_data_stauts", "!=", "9")}, null, -1));
            if (!fileIds.isEmpty()) {
                ArchiveUtil.updateFilesLog(latest.getString("billno"), new ArrayList<>(fileIds), latest.getString("eafc_status"));
            }
        }
    }
}
