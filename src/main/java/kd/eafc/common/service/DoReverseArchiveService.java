/*
 * Puts archived volumes, files and their related records back into their state before archiving.
 * This is done either for a given set of objects or for the files listed on an archive
 * registration. The constructor's dimension chooses the path. By volume, volumes are reset and
 * updated, and VolumeUtil supplies each volume's related vouchers, bills, bank records, custom
 * business records and invoices, which are then reset. By file, only the given ids are reset.
 * Files and invoices are only changed while their data status is archiving or archived, and their
 * behavior logs of type VAR_6 are deleted.
 */
package kd.eafc.common.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcArcRecordVolLogConstant;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * 反归档 / 停止归档：把案卷、卷内文件及其关联单据恢复到归档前的状态
 */
public class DoReverseArchiveService {

    private static final Log logger = LogFactory.getLog(DoReverseArchiveService.class);

    private static final String VOLUME = "eafc_volume";

    private static final String BASE_BILL = "eafc_base_bill";

    /**
     * 案卷状态：已整理
     */
    private static final String VOLUME_NORMAL = "2";

    /**
     * 数据状态：已录入、在卷、归档中、已归档
     */
    private static final String DATA_ENTERED = "2";

    private static final String DATA_IN_VOLUME = "3";

    private static final String DATA_ARCHIVING = "4";

    private static final String DATA_ARCHIVED = "5";

    private final EafcRecordSaveConstant.Dimension dimension;

    /**
     * A null dimension is treated as the volume dimension by isVolumeDimension.
     */
    public DoReverseArchiveService(EafcRecordSaveConstant.Dimension dimension) {
        this.dimension = dimension;
    }

    /**
     * 反归档案卷（按卷）或文件（按件）
     */
    public void doReverse(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            // Every object must be non-null and carry an "id". By volume these are volume ids; by
            // file they are file ids.
            ids.add(obj.getLong("id"));
        }
        if (isVolumeDimension()) {
            reverseVolumes(objs, ids);
        } else {
            reverseFiles(ids);
        }
    }

    /**
     * 停止归档登记：登记单中的案卷/文件退回归档前状态，登记单状态置为已停止（由调用方保存登记单）
     */
    public void doStopArchive(DynamicObject recordSave) {
        if (recordSave == null) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection files = recordSave.getDynamicObjectCollection("eafc_file");
        for (DynamicObject file : files) {
            // Registration lines with a zero file pk are left out, so an empty or all-zero list
            // skips every reset.
            long pk = file.getLong("eafc_file_pkid");
            if (pk != 0L) {
                ids.add(pk);
            }
        }
        if (!ids.isEmpty()) {
            // 登记明细记的是文件；按卷登记时退回这些文件所在的案卷
            List<Long> volumeIds = new ArrayList<>();
            if (isVolumeDimension()) {
                // Only files that point to a volume are returned here. Each volume id is kept
                // once, in first-seen order.
                for (DynamicObject file : QueryServiceHelper.query(BASE_BILL, "eafc_volume_relationid",
                        new QFilter[]{new QFilter("id", "in", ids), new QFilter("eafc_volume_relationid", "!=", 0L)})) {
                    if (!volumeIds.contains(file.getLong("eafc_volume_relationid"))) {
                        volumeIds.add(file.getLong("eafc_volume_relationid"));
                    }
                }
            }
            if (!volumeIds.isEmpty()) {
                reverseVolumes(BusinessDataServiceHelper.load(VOLUME, EafcUtil.getAllFieldSql(VOLUME),
                        new QFilter[]{new QFilter("id", "in", volumeIds)}), volumeIds);
            }
            // This pass only finds files still at status archiving or archived. Files just reset
            // through their volumes are no longer in those states.
            reverseFiles(ids);
            String billNo = recordSave.getDataEntityType().getProperties().containsKey("billno") ? recordSave.getString("billno") : null;
            if (StringUtil.isNotBlank(billNo)) {
                // The volume log is updated when volumes were reversed; otherwise the file log is
                // updated. Both are set to status VAR_3.
                if (!volumeIds.isEmpty()) {
                    ArchiveUtil.updateVolumeLog(billNo, volumeIds, EafcArcRecordVolLogConstant.Status.VAR_3.getValue());
                } else {
                    ArchiveUtil.updateFilesLog(billNo, ids, EafcArcRecordVolLogConstant.Status.VAR_3.getValue());
                }
            }
        }
        // The status is set even when no file ids were found.
        recordSave.set("eafc_status", EafcRecordSaveConstant.Status.VAR_5.getValue());
        logger.info("停止归档:" + recordSave.getPkValue() + ",数量:" + ids.size());
    }

    private boolean isVolumeDimension() {
        // Any dimension other than VAR_1 is handled file by file.
        return dimension == null || dimension == EafcRecordSaveConstant.Dimension.VAR_1;
    }

    private void reverseVolumes(DynamicObject[] volumes, List<Long> volumeIds) {
        for (DynamicObject volume : volumes) {
            // Each volume goes back to status "2", and its archive number, recorder, record time
            // and expiry time are cleared. SaveServiceHelper.update then writes all of them at
            // once.
            volume.set("eafc_volume_stauts", VOLUME_NORMAL);
            volume.set("eafc_archivenum", "");
            volume.set("eafc_record_person", null);
            volume.set("eafc_record_time", null);
            volume.set("eafc_expire_time", null);
        }
        SaveServiceHelper.update(volumes);
        Set<Long> fileIds = new LinkedHashSet<>();
        Set<Long> relIds = new LinkedHashSet<>();
        List<Long> invoiceIds = new ArrayList<>();
        for (Long volumeId : volumeIds) {
            // Set insertion keeps each related id once, in first-seen order. Invoice ids go into a
            // list, so duplicates are kept there.
            ArchiveRelationFileDto relation = VolumeUtil.getVolumeArchiveRelationFiles(volumeId);
            fileIds.addAll(CollectionUtil.convertToLongList(relation.getVoucherOrOtherIds()));
            relIds.addAll(CollectionUtil.convertToLongList(relation.getBillIds()));
            relIds.addAll(CollectionUtil.convertToLongList(relation.getBankIds()));
            relIds.addAll(CollectionUtil.convertToLongList(relation.getCusBusIds()));
            invoiceIds.addAll(CollectionUtil.convertToLongList(relation.getInvoiceIds()));
        }
        // Voucher-or-other files are forced back to "in volume". Bills, bank and custom business
        // records go back to "in volume" only if they point to a volume, and to "entered"
        // otherwise.
        resetFiles(new ArrayList<>(fileIds), true);
        resetFiles(new ArrayList<>(relIds), false);
        resetInvoices(invoiceIds);
    }

    private void reverseFiles(List<Long> fileIds) {
        resetFiles(fileIds, false);
    }

    /**
     * 已归档/归档中的文件退回：在卷的回到“在卷”，否则回到“已录入”，并清空档号与归档信息
     */
    private void resetFiles(List<Long> fileIds, boolean inVolume) {
        // An empty id list returns before any query is made.
        if (fileIds.isEmpty()) {
            return;
        }
        DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL),
                new QFilter[]{new QFilter("id", "in", fileIds), new QFilter("eafc_data_stauts", "in", Arrays.asList(DATA_ARCHIVING, DATA_ARCHIVED))});
        if (files.length == 0) {
            return;
        }
        for (DynamicObject file : files) {
            // For example, a file with eafc_volume_relationid 0 reset with inVolume false becomes
            // "2"; the same file with a non-zero volume id becomes "3".
            boolean volumeFile = inVolume || file.getLong("eafc_volume_relationid") != 0L;
            file.set("eafc_data_stauts", volumeFile ? DATA_IN_VOLUME : DATA_ENTERED);
            file.set("eafc_archivenum", "");
            file.set("eafc_fexpire_time", null);
            file.set("eafc_register_time", null);
            file.set("eafc_register", null);
        }
        // The changed files are handed to VolumeUtil.syncBaseBillData, and then their behavior
        // logs of type VAR_6 are removed.
        VolumeUtil.syncBaseBillData(files);
        BehaviorSaveService.deleteBehavior(files, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
    }

    private void resetInvoices(List<Long> invoiceIds) {
        if (invoiceIds.isEmpty()) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice", EafcUtil.getAllFieldSql("eafc_invoice"),
                new QFilter[]{new QFilter("id", "in", invoiceIds), new QFilter("eafc_data_stauts", "in", Arrays.asList(DATA_ARCHIVING, DATA_ARCHIVED))});
        for (DynamicObject invoice : invoices) {
            // Invoices always go back to "entered", whatever volume they belong to, and have no
            // expiry field to clear here.
            invoice.set("eafc_data_stauts", DATA_ENTERED);
            invoice.set("eafc_archivenum", "");
            invoice.set("eafc_register_time", null);
            invoice.set("eafc_register", null);
        }
        // Saving and log deletion only happen when at least one invoice was at status archiving or
        // archived.
        if (invoices.length > 0) {
            SaveServiceHelper.save(invoices);
            BehaviorSaveService.deleteBehavior(invoices, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
        }
    }
}
