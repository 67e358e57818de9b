/*
 * Rebuilds the association tree for one archive registration batch as it was recorded.
 * BusRelationHelper.buildHistoryTree is given loadQueryObjects as its loader, and the loader lays
 * this batch's file-log snapshots over the current data. The constructor's batch number is used as
 * billno, the same value ArchiveUtil.updateFilesLog writes, and it filters every log lookup.
 */
package kd.eafc.common.util.archive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.EafcUtil;

/**
 * 归档历史：按归档登记批次（文件日志 eafc_arc_record_bil_log）展示当时的关联树
 */
public class VolumeBackLogHelper {

    private static final String BIL_LOG = "eafc_arc_record_bil_log";

    private final String batchNum;

    public VolumeBackLogHelper(String batchNum) {
        this.batchNum = batchNum;
    }

    /**
     * 关联树；节点的查询对象优先取本批次的文件日志，没有日志的取当前数据
     */
    public ArcCollectionDataDto getArcCollectionData(List<Long> voucherIds, String busNum, boolean light) {
        // A null voucher list becomes an empty list, copied into a List<Object> as
        // buildHistoryTree expects.
        return BusRelationHelper.buildHistoryTree(new ArrayList<Object>(voucherIds == null ? new ArrayList<>() : voucherIds),
                busNum, light, this::loadQueryObjects);
    }

    private Map<Long, DynamicObject> loadQueryObjects(String type, Collection<Long> ids) {
        // 没有日志的节点：当前文件编号 eafc_file_code 以日志的列名 eafc_code 给出，发票另补日志有的列
        Map<Long, DynamicObject> current = BusRelationHelper.loadQueryObjects(type, ids, "BASE".equals(type) ? ",eafc_file_code as eafc_code"
                : ",eafc_file_code as eafc_code,eafc_period,eafc_storage_period,eafc_encrypt_type,eafc_filecount,eafc_pagecount,"
                + "eafc_duty_user,eafc_open_log,eafc_business.number");
        if (ids == null || ids.isEmpty()) {
            return current;
        }
        // A log row replaces the current object with the same id, matched through eafc_pkid; ids
        // without a log keep their current object.
        Map<Long, DynamicObject> result = new HashMap<>(current);
        DynamicObject[] logs = BusinessDataServiceHelper.load(BIL_LOG, EafcUtil.getAllFieldSql(BIL_LOG),
                new QFilter[]{new QFilter("billno", "=", batchNum), new QFilter("eafc_pkid", "in", ids)});
        for (DynamicObject log : logs) {
            result.put(log.getLong("eafc_pkid"), log);
        }
        return result;
    }
}
