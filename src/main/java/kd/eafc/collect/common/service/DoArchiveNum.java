/*
 * Assigns archive numbers to the files of one inspection batch, then marks the numbered records,
 * their volumes and linked bills, bank receipts and invoices as registered.
 * doArchiveNum(InspectInfo) reads the batch's save records ten at a time in file-key order and
 * hands each page to the list overload. That overload builds each bill's number with writeNum,
 * sets its expiry time and writes one result record per bill. Numbered bills are grouped per
 * aggregation level, keyed by bill id for file filing and by volume id for volume filing. After
 * all pages, each group goes to updateFileArchiveNum or updateVolumeArchiveNum, which skip
 * anything with a status 2 result in this batch.
 */
package kd.eafc.collect.common.service;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件积累编目
 *
 */
public class DoArchiveNum {
    /**
     * Shared distributed cache; in this class it is touched only by isSetArhciveToZero, which
     * removes a key from it.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    private static final Log LOGGER = LogFactory.getLog(DoArchiveNum.class);
    private String recordType = "";
    /**
     * Volume objects cached by volume id. doArchiveNum fills it while numbering, and
     * updateVolumeArchiveNum reads the volume number back from it. Because it is an instance
     * field, entries persist across pages and across later calls on the same instance.
     */
    Map<Object, DynamicObject> volumeObjMap = new HashMap<>();
    /** 卷内件号计数（卷号 -> 已编件数） */
    private final Map<String, Integer> volumeArchiveMap = new HashMap<>();


    /**
     * 编目
     *
     * @param inspectInfo 检查信息
     */
    public void doArchiveNum(InspectInfo inspectInfo) {
        // Loads the archive manager type whose combo field is "1"; its number is read into
        // managerTypeNum.
        QFilter managerFilter = new QFilter("eafc_combofield", "=", "1");
        //管理方式判断
        DynamicObject managerType = BusinessDataServiceHelper.loadSingle("eafc_archive_manager_type", "id,number", new QFilter[]{managerFilter});
        String managerTypeNum = managerType.getString("number");
        QFilter qFilter = new QFilter("billno", "=", inspectInfo.getBatchNo());
        // i only counts pages for the log line; unit is the page size passed to every query in the
        // loop.
        int i = 1;
        // 每次处理10条
        int unit = 10;
        String orderByFieldName = "eafc_file.eafc_file_pkid";
        // First page: up to ten save records of this batch, ordered by file key so that the last
        // key of a page can act as the cursor for the next one.
        DynamicObjectCollection loadDetail = QueryServiceHelper.query("eafc_record_save", "id,eafc_file.id,eafc_file.eafc_file_pkid,eafc_file.eafc_file_business.id,eafc_file.eafc_file_business.number", new QFilter[]{qFilter}, orderByFieldName, unit);
        DynamicObject detailFirst = loadDetail.get(0);
        detailFirst.getLong("eafc_file.eafc_file_business.id");
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(null, null);
        //判断管理标准
        managerHelper.defaultScheme();

        // Filled by the list overload across all pages: aggregation level to a map from bill id
        // (file filing) or volume id (volume filing) to the numbered bill.
        Map<Integer, Map> detailArchiveNumMap = new HashMap<>();
        // 按文件主键分页处理
        while (!CollectionUtils.isEmpty(loadDetail)) {
            LOGGER.info("编目开始处理第{}个批次", i);
            DynamicObjectCollection detailCache = loadDetail;
            List<Object> fids = new ArrayList<>();
            for (DynamicObject dynamicObject : detailCache) {
                Object fid = dynamicObject.get("eafc_file.eafc_file_pkid");
                fids.add(fid);
            }
            // The largest file key of this page; the next query asks for keys strictly greater, so
            // no record is read twice.
            Object lastFid = detailCache.get(detailCache.size() - 1).get("eafc_file.eafc_file_pkid");
            doArchiveNum(fids, inspectInfo, detailArchiveNumMap);

            i++;
            QFilter qFilter2 = new QFilter("eafc_file.eafc_file_pkid", ">", lastFid);
            // The batch filter is repeated together with the cursor filter, so paging stays within
            // this batch.
            loadDetail = QueryServiceHelper.query("eafc_record_save", "id,eafc_file.id,eafc_file.eafc_file_pkid", new QFilter[]{qFilter, qFilter2}, orderByFieldName, unit);
        }

        // The update phase runs once per aggregation level, after every page is numbered, so it
        // sees all result records the batch produced. Levels other than file and volume are
        // numbered but not updated here.
        Set<Integer> aggregLevelSet = detailArchiveNumMap.keySet();
        for (Integer aggregLevelKey : aggregLevelSet) {
            Map<Long, DynamicObject> detailArchiveNum = detailArchiveNumMap.get(aggregLevelKey);
            if (ManagementStandard.AGGREG_LEVEL_BY_FILE.equals(aggregLevelKey)) {
                updateFileArchiveNum(detailArchiveNum, inspectInfo);
            } else if (ManagementStandard.AGGREG_LEVEL_BY_VOLUME.equals(aggregLevelKey)) {
                updateVolumeArchiveNum(detailArchiveNum, inspectInfo);
            }
        }
    }


    /**
     * 编目
     *
     * @param fids                文件主键
     * @param inspectInfo         检查信息
     * @param detailArchiveNumMap 按聚集级别存放的档号明细
     */
    public void doArchiveNum(List<Object> fids, InspectInfo inspectInfo, Map<Integer, Map> detailArchiveNumMap) {
        // Archive organization id to its general (fonds) number, used as the first segment of
        // every archive number.
        Map<Object, Object> allArchiveOrg = ArchiveUtil.getAllArchiveOrg();
        // The file keys from the save records are used directly as base bill ids.
        DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_uniqueid,eafc_file_code,eafc_file_sign,"
                + "eafc_arcorg,eafc_book_type,eafc_business,eafc_period,eafc_volume_relationid,eafc_archivenum,eafc_fexpire_time",
                new QFilter[]{new QFilter("id", "in", fids)});
        for (DynamicObject bill : bills) {
            // Each bill is handled in its own try block, so one bad bill yields a status 2 result
            // record and the remaining bills still get numbered.
            try {
                DynamicObject businessType = BusinessDataServiceHelper.loadSingle(bill.getLong("eafc_business.id"), "eafc_business_type");
                if (businessType == null) {
                    throw new KDBizException("billId:" + bill.getLong("id") + " 的三级门类为空");
                }
                String generalNum = (String) allArchiveOrg.get(bill.getLong("eafc_arcorg.id"));
                if (StringUtils.isEmpty(generalNum)) {
                    throw new KDBizException("档案机构未设置全宗号");
                }
                // The management standard is resolved per bill from its own organization, book
                // type and business type. It supplies the aggregation level, bill number and
                // file-number width used in writeNum.
                ManagementStandard standard = new CategoryManagerHelper(bill.getLong("eafc_arcorg.id"), bill.getLong("eafc_book_type.id"))
                        .defaultScheme().getManagementStandard(businessType.getLong("id"));
                Integer aggregLevel = standard.getAggregLevel();
                // volumeId is read for every bill but only used when filing by volume.
                Long volumeId = bill.getLong("eafc_volume_relationid");
                String volumeNum = null;
                Date periodDate = bill.getDate("eafc_period");
                if (ManagementStandard.AGGREG_LEVEL_BY_VOLUME.equals(aggregLevel)) {
                    // Each volume is loaded once per id and reused across pages.
                    // HashMap.computeIfAbsent stores nothing when the loader returns null, so a
                    // missing volume is looked up again for each of its bills and fails each time.
                    DynamicObject volume = volumeObjMap.computeIfAbsent(volumeId, k -> BusinessDataServiceHelper.loadSingle(k, "eafc_volume"));
                    if (volume == null) {
                        throw new KDBizException("billId:" + bill.getLong("id") + " 未组卷");
                    }
                    volumeNum = volume.getString("eafc_eafc_volume");
                    // For volume filing the volume's period replaces the bill's own, so every file
                    // in a volume gets the same year in its number.
                    periodDate = volume.getDate("eafc_eafc_period");
                }
                String period = DateUtils.format(periodDate, "yyyy-MM");
                bill.set("eafc_archivenum", writeNum(businessType, standard, generalNum, period, volumeNum, aggregLevel, volumeArchiveMap));
                String storagePeriod = businessType.getString("eafc_storage_period");
                // Expiry counts from the first day of the period month: storage code "1" adds 10
                // years, "2" adds 30, and any other code leaves it null. These are the same codes
                // writeNum turns into D10, D30 and Y.
                bill.set("eafc_fexpire_time", "1".equals(storagePeriod) ? getDateAfterYear(period + "-01", 10)
                        : "2".equals(storagePeriod) ? getDateAfterYear(period + "-01", 30) : null);
                // The business type is flagged as in use the first time a bill of that type is
                // numbered.
                if (!"1".equals(businessType.getString("eafc_fuseing"))) {
                    updateBusinessTypeToUse(businessType);
                }
                // 按卷的以卷为键（卷档号取件档号去掉件号），按件的以文件为键
                detailArchiveNumMap.computeIfAbsent(aggregLevel, k -> new HashMap<Long, DynamicObject>())
                        .put(ManagementStandard.AGGREG_LEVEL_BY_VOLUME.equals(aggregLevel) ? volumeId : bill.getLong("id"), bill);
                // A success result (status 1) is written only after every step above has passed.
                saveArchiveNumFail(inspectInfo, bill, null);
            } catch (Exception e) {
                LOGGER.info("编目失败，", e);
                saveArchiveNumFail(inspectInfo, bill, e);
            }
        }
        // All bills loaded for this page are synced here, including ones that threw partway,
        // together with whatever fields were set on them before the exception.
        VolumeUtil.syncBaseBillData(bills);
    }

    /**
     * Registers file-filed bills, then finds other records linked to them and registers those as
     * well. For each bill id, the voucher tables find linked base bills and bank receipts, and the
     * invoice tables find linked invoices.
     */
    private void updateFileArchiveNum(Map<Long, DynamicObject> fileDetailArchiveNum, InspectInfo inspectInfo) {
        String baseBillTable = "tk_eafc_base_bill";
        String dbKey = EafcBaseBillConstant.DT.getDBRouteKey();
        Set<Long> billAndBankIds = new HashSet<>();
        Set<Long> invoiceIds = new HashSet<>();
        //查找失败的记录.
        QFilter qFilter = new QFilter("eafc_batchno", "=", inspectInfo.getBatchNo()).and("eafc_result_status", "=", "2");
        DynamicObject[] archivenumFails = BusinessDataServiceHelper.load("eafc_archivenum_fail", "eafc_uniqueid,org.id", qFilter.toArray());
        Collection<DynamicObject> billObjs = fileDetailArchiveNum.values();
        if(archivenumFails.length > 0){
            List<String> failFiles = Arrays.stream(archivenumFails).map(voucher -> voucher.getString("eafc_uniqueid")).distinct().collect(Collectors.toList());
            // Failed bills are matched by unique id and dropped before anything is registered.
            billObjs = billObjs.stream().filter(item -> !failFiles.contains(item.getString("eafc_uniqueid"))).collect(Collectors.toList());
        }
        List<Long> billIds = billObjs.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        // Comma-separated id list, given as the list argument of FIND_IN_SET in both queries
        // below. A voucher id matches only if it appears as one whole element of this list.
        String billIdStr = StringUtils.join(billIds, ",");
        if (billObjs.size() > 0) {
            billObjs.forEach(item -> {
                // Registered bills get data status VAR_5, the current time and the current user.
                item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                item.set("eafc_register_time", new Date());
                item.set("eafc_register", RequestContext.get().getUserName());
            });
            VolumeUtil.syncBaseBillData(billObjs);
        }
        // 获取凭证单据
        StringBuffer querySql = new StringBuffer();
        StringBuffer bsbSql = new StringBuffer();
        // One select list serves both halves of the union; the rows are read back by the column
        // label bsr_fid.
        bsbSql.append("select ").append(EafcUtil.convertSqlFieldByStr("bsr.fid,bsr.fk_eafc_business,bsr.fk_eafc_data_stauts")).append("\n");
        // First half: bills linked through the voucher-bill table. Second half: bank receipts
        // linked through the voucher-bank table. Both join to the base bill table, so both kinds
        // end up as base bill ids.
        querySql.append(bsbSql).append(" from ").append("tk_eafc_voucher_bill")
                .append(" vb ").append("\n")
                .append(" left join ").append(baseBillTable)
                .append(" bsr on vb.fk_eafc_bill_id = bsr.fid ").append("\n")
                .append(" where FIND_IN_SET(vb.fk_eafc_voucher_id,?) ").append(" and bsr.fid is not null").append("\n");
        querySql.append(" union all ");
        querySql.append(bsbSql).append(" from ").append("tk_eafc_voucher_bank").append(" vb").append(" ").append("\n").append(" left join ").append(baseBillTable).append(" bsr on vb.fk_eafc_bank_receipt_id = bsr.fid ").append("\n").append(" where FIND_IN_SET(vb.fk_eafc_voucherid,?) ").append(" and bsr.fid is not null").append("\n");
        AtomicLong atomicLong = new AtomicLong(0);
        DB.query(new DBRoute(dbKey), querySql.toString(),
                new Object[]{billIdStr, billIdStr}, rs -> {
                    while (rs.next()) {
                        Long bsrFid = rs.getLong("bsr_fid");
                        // JDBC getLong returns 0 for a SQL NULL, so zero ids are skipped.
                        if (bsrFid != 0L) {
                            billAndBankIds.add(bsrFid);
                        }
                    }
                    return true;
                });
        if (!billAndBankIds.isEmpty()) {
        // Linked bills and bank receipts get the same status, time and user as the numbered bills
        // themselves.
        DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_data_stauts,eafc_register_time,eafc_register,eafc_business", new QFilter[]{new QFilter("id", "in", billAndBankIds)});
        Arrays.stream(billDyObjs).forEach(item->{
            item.set("eafc_data_stauts", EafcInvoiceConstant.DataStauts.VAR_5.getValue());
            item.set("eafc_register_time", new Date());
            item.set("eafc_register", RequestContext.get().getUserName());
        });
            VolumeUtil.syncBaseBillData(billDyObjs);
        }
        //获取发票信息
        querySql.setLength(0);
        StringBuffer bsvSql= new StringBuffer();
        bsvSql.append("select ").append(EafcUtil.convertSqlFieldByStr("vou.fid,vou.fk_eafc_data_stauts"))
                .append(" ").append("\n");
        querySql.append(bsvSql).append(" from ").append(" tk_eafc_voucher_bill ")
                .append(" vb ").append("\n");
        // Invoices are reached in two ways: bill to invoice through the bill-invoice table, or
        // directly through the voucher-invoice table.
        querySql.append(" left join ").append(" tk_eafc_bill_invoice ").append(" bi on vb.fk_eafc_bill_id = bi.fk_eafc_bill_id").append("\n");
        querySql.append(" left join ").append(" t_eafc_invoice ").append(" vou on bi.fk_eafc_invoice_id = vou.fid").append(" where FIND_IN_SET(vb.fk_eafc_voucher_id,?)").
                append(" and vou.fid is not null").append("\n");
        querySql.append(" union all ");
        querySql.append(bsvSql).append(" from ").append(" tk_eafc_voucher_invoice ").append(" vb ").append("\n")
                .append(" left join ").append(" t_eafc_invoice ").append(" vou on vb.fk_eafc_invoice_id = vou.fid")
                .append("\n")
                .append(" where FIND_IN_SET(vb.fk_eafc_voucher_id,?) ").append(" and vou.fid is not null")
                .append("\n");
        DB.query(new DBRoute(dbKey), querySql.toString(),
                new Object[]{billIdStr, billIdStr}, rs -> {
                    while (rs.next()) {
                        Long vouFid=rs.getLong("vou_fid");
                        if (vouFid!=0L) {
                            invoiceIds.add(vouFid);
                        }
                    }
                    return true;
                });
        if (!invoiceIds.isEmpty()) {
            DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_invoice", "eafc_data_stauts,eafc_register_time,eafc_register,eafc_business", new QFilter[]{new QFilter("id", "in", invoiceIds)});
            Arrays.stream(billDyObjs).forEach(item->{
                item.set("eafc_data_stauts", EafcInvoiceConstant.DataStauts.VAR_5.getValue());
                item.set("eafc_register_time", new Date());
                item.set("eafc_register", RequestContext.get().getUserName());
            });
            // Invoices are eafc_invoice records and are saved with SaveServiceHelper.update rather
            // than the base bill sync.
            SaveServiceHelper.update(billDyObjs);
        }
    }

    /**
     * Registers each numbered volume and every record attached to it, skipping volumes that hold
     * any bill with a status 2 result in this batch.
     */
    private void updateVolumeArchiveNum(Map<Long, DynamicObject> volumeDetailArchiveNum, InspectInfo inspectInfo) {
        //查找失败的记录.
        QFilter qFilter = new QFilter("eafc_batchno", "=", inspectInfo.getBatchNo()).and("eafc_result_status", "=", "2");
        DynamicObject[] archivenumFails = BusinessDataServiceHelper.load("eafc_archivenum_fail", "eafc_uniqueid,org.id", qFilter.toArray());
        List<Long> failVolumes = Lists.newArrayList();
        if(archivenumFails.length>0){
            // Failed unique ids are resolved back to base bills to find their volumes. Only the
            // organization of the first result record is used, so matches are limited to that one
            // organization.
            QFilter qFilter1 = new QFilter("eafc_uniqueid", "in", Arrays.stream(archivenumFails).map(fail -> fail.get("eafc_uniqueid")).toArray())
                    .and("org.id", "=", archivenumFails[0].get("org.id"));
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_volume_relationid", qFilter1.toArray());
             failVolumes = Arrays.stream(vouchers).map(voucher -> voucher.getLong("eafc_volume_relationid")).distinct().collect(Collectors.toList());

        }
        // 更新卷信息
        Iterator<Map.Entry<Long, DynamicObject>> volumeDetailArchiveNumIt = volumeDetailArchiveNum.entrySet().iterator();
        while (volumeDetailArchiveNumIt.hasNext()) {
            Map.Entry<Long, DynamicObject> volumeEntry = volumeDetailArchiveNumIt.next();
            Long volumeId = volumeEntry.getKey();
            // 如果失败 则不更新
            if(failVolumes.contains(volumeId)){
                continue;
            }
            // The volume's archive number is the file's number with the last "-" segment cut off;
            // for example, G1-K·C·B·yyyy·D10-V3-0007 becomes G1-K·C·B·yyyy·D10-V3.
            String volumeArchiveNum = volumeEntry.getValue().getString("eafc_archivenum").substring(0,volumeEntry.getValue().getString("eafc_archivenum").lastIndexOf("-"));
            // A new object is built with only the volume id and the fields to change, then written
            // back by id through update.
            DynamicObject volume = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
            volume.set("eafc_archivenum", volumeArchiveNum);
            // 保存档号
            DynamicObject volumeObj = volumeObjMap.get(volumeId);
            // The volume number comes from the cache filled during numbering and stays empty if
            // the volume was never cached. The final copy exists because the lambda below needs an
            // effectively final variable.
            String volumeNum = "";
            if (volumeObj != null) {
                volumeNum = volumeObj.getString("eafc_eafc_volume");
            }
            String finalVolumeNum = volumeNum;
            volume.set("id", volumeId);
            volume.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_8.getValue());
            volume.set("eafc_record_person", inspectInfo.getInspectUser());
            volume.set("eafc_record_time", new Date());
            volume.set("eafc_record_no", volumeArchiveNum);
            // 登记人设置
            volume.set("eafc_register_time", new Date());
            volume.set("eafc_register", RequestContext.get().getUserName());
            SaveServiceHelper.update(volume);
            // Attached records come in four id groups: vouchers or other files, bills, bank
            // receipts and invoices. Each non-empty group is registered in turn.
            ArchiveRelationFileDto archiveDto = VolumeUtil.getVolumeArchiveRelationFiles(volumeId);
            DynamicObject[] baseBillDyObjs = BusinessDataServiceHelper.load("eafc_base_bill","eafc_data_stauts,eafc_register_time,eafc_register,eafc_business,eafc_volume",new QFilter("id","in",archiveDto.getVoucherOrOtherIds()).toArray());
            if(baseBillDyObjs.length>0){
                Arrays.stream(baseBillDyObjs).forEach(item->{
                    item.set("eafc_data_stauts",EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                    item.set("eafc_register_time",new Date());
                    item.set("eafc_register",RequestContext.get().getUserName());
                    // Only the voucher or other-file group also gets the volume number written
                    // onto each record.
                    item.set("eafc_volume",finalVolumeNum);
                });
                VolumeUtil.syncBaseBillData(baseBillDyObjs);
            }
            if (!archiveDto.getBillIds().isEmpty()) {
                DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_data_stauts,eafc_register_time,eafc_register,eafc_business", new QFilter[]{new QFilter("id", "in", archiveDto.getBillIds())});
                Arrays.stream(billDyObjs).forEach(item->{
                    item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                    item.set("eafc_register_time", new Date());
                    item.set("eafc_register", RequestContext.get().getUserName());
                });
                VolumeUtil.syncBaseBillData(billDyObjs);
            }
            if (!archiveDto.getBankIds().isEmpty()) {
                DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_data_stauts,eafc_register_time,eafc_register,eafc_business", new QFilter[]{new QFilter("id", "in", archiveDto.getBankIds())});
                Arrays.stream(billDyObjs).forEach(item->{
                    item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                    item.set("eafc_register_time", new Date());
                    item.set("eafc_register", RequestContext.get().getUserName());
                });
                VolumeUtil.syncBaseBillData(billDyObjs);
            }if (!archiveDto.getInvoiceIds().isEmpty()) {
                DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_invoice", "eafc_data_stauts,eafc_register_time,eafc_register,eafc_business", new QFilter[]{new QFilter("id", "in", archiveDto.getInvoiceIds())});
                Arrays.stream(billDyObjs).forEach(item->{
                    item.set("eafc_data_stauts", EafcInvoiceConstant.DataStauts.VAR_5.getValue());
                    item.set("eafc_register_time", new Date());
                    item.set("eafc_register", RequestContext.get().getUserName());
                });
                SaveServiceHelper.update(billDyObjs);
            }
        }
    }

    /**
     * Writes one result record for each bill processed: status 1 with a success text when e is
     * null, otherwise status 2 with the exception text. The update methods rely on status 2 to
     * exclude failed bills.
     */
    private void saveArchiveNumFail(InspectInfo inspectInfo, DynamicObject dynamicObject, Exception e) {
        DynamicObject failObject = BusinessDataServiceHelper.newDynamicObject("eafc_archivenum_fail");
        failObject.set("eafc_uniqueid", dynamicObject.get("eafc_uniqueid"));
        failObject.set("eafc_batchno", inspectInfo.getBatchNo());
        if (null == e) {
            failObject.set("eafc_result_status", "1");
            failObject.set("eafc_result_desc", "编目成功");

        } else {
            failObject.set("eafc_result_status", "2");
            failObject.set("eafc_result_desc", e.toString());
        }
        // The archive number is copied as it stands on the bill at this point, which may be unset
        // for a failure.
        failObject.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        failObject.set("eafc_file_code", dynamicObject.get("eafc_file_code"));
        failObject.set("eafc_file_sign", dynamicObject.get("eafc_file_sign"));
        failObject.set("createtime", new Date());
        failObject.set("eafc_archive_user", inspectInfo.getInspectUser());
        failObject.set("org", inspectInfo.getOrg());
        SaveServiceHelper.save(new DynamicObject[]{failObject});
    }

    /**
     * The key is expected as orgId:bookTypeId:period:businessTypeId. If a base bill with data
     * status 9 matches all four parts, the key is removed from the cache.
     */
    private static void isSetArhciveToZero(String archiveNumKey) {
        String[] split = archiveNumKey.split(":");
        QFilter qFilter = new QFilter("eafc_data_stauts", "=", "9");
        QFilter qFilter1 = new QFilter("org", "=", Long.valueOf(split[0]));
        QFilter qFilter2 = new QFilter("eafc_book_type", "=", Long.valueOf(split[1]));
        QFilter qFilter3 = new QFilter("eafc_period", "=", DateUtils.parseDate(split[2]));
        QFilter qFilter4 = new QFilter("eafc_business", "=", Long.valueOf(split[3]));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "id",
                new QFilter[]{qFilter, qFilter1, qFilter2, qFilter3
                        , qFilter4});
        if (null != dynamicObject) {
            CACHE.remove(archiveNumKey);
        }
    }

    // 将业务类型的使用标志设为是
    private static void updateBusinessTypeToUse(DynamicObject businessType) {
        QFilter qFilter = new QFilter("id", "=", businessType.get("id"));
        DynamicObject updateBusinessType = BusinessDataServiceHelper.loadSingle("eafc_business_type", "id,eafc_fuseing", new QFilter[]{qFilter});
        updateBusinessType.set("eafc_fuseing", "1");
        SaveServiceHelper.save(new DynamicObject[]{updateBusinessType});
    }

    /**
     * @param businessType     业务类型
     * @param standard         管理标准
     * @param generalNum       档号前缀
     * @param period           期间，前4位为年度
     * @param volume           卷档号
     * @param aggregLevel      聚集级别
     * @param volumeArchiveMap 卷内件号
     * @return 档号
     */

    public String writeNum(DynamicObject businessType, ManagementStandard standard, String generalNum, String period,
                           String volume, Integer aggregLevel, Map<String, Integer> volumeArchiveMap) {

        // Builds general number, then "-" and archive type·category·business·year·storage code,
        // then either "-" and the standard's bill number, or "-" and the volume number, "-" and a
        // padded file number.
        StringBuilder archiveNum = new StringBuilder(generalNum);
        String storagePeriod = "";//存储期
        // Storage code "1" gives D10, "2" gives D30 and anything else gives Y. A null storage
        // period throws from toString and fails that bill.
        if ("1".equals(businessType.get("eafc_storage_period").toString())) {
            storagePeriod = "D10";
        } else if ("2".equals(businessType.get("eafc_storage_period").toString())) {
            storagePeriod = "D30";
        } else {
            storagePeriod = "Y";
        }
        String businessNum = businessType.getString("number");//业务类型代码
        String categoryNum = businessType.getString("eafc_category.number");//类别号
        String archiveTypeNum = businessType.getString("eafc_category.eafc_archivetype.number");//档案管理类别编码

        // The year is the first four characters of the period, which callers format as yyyy-MM.
        String year = period.substring(0,4);

        String arcNum = archiveTypeNum + "·" + categoryNum + "·" + businessNum;

        // Both aggregation levels append the same classification segment; for any other level the
        // number goes straight from the general number to the last segment.
        if(ManagementStandard.AGGREG_LEVEL_BY_VOLUME.equals(aggregLevel)){
            archiveNum.append("-").append(arcNum).append("·").append(year).append("·").append(storagePeriod);
        }else if(ManagementStandard.AGGREG_LEVEL_BY_FILE.equals(aggregLevel)){
            archiveNum.append("-").append(arcNum).append("·").append(year).append("·").append(storagePeriod);
        }
        // 没有卷档号时直接拼接单据号
        if (StringUtils.isEmpty(volume)) {
            archiveNum.append("-").append(standard.getBillNum());
        } else {
            Integer fileDigit=standard.getFileDigit();
            // Counters are keyed by volume number text and start at 1 for each volume number on
            // this instance. Each call advances the counter, even if the bill later fails.
            int fileNo = volumeArchiveMap.computeIfAbsent(volume, k -> 0) + 1;
            volumeArchiveMap.put(volume, fileNo);

            // Padding: 13 zeros are put before the count and the last fileDigit characters are
            // kept; with fileDigit 4 and count 7, "00000000000007" gives "0007". A count longer
            // than fileDigit keeps only its low digits, so count 12345 with fileDigit 3 gives
            // "345".
            String gen= "0000000000000"+fileNo;
            String billNum=gen.substring(gen.length()-fileDigit);

            archiveNum.append("-").append(volume).append("-").append(billNum);
        }
        return archiveNum.toString();
    }

    /**
     * Parses a yyyy-MM-dd text and moves it forward by the given number of years, keeping month
     * and day. Text that cannot be parsed is logged and gives null.
     */
    public static Date getDateAfterYear(String date, int year) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Calendar now = Calendar.getInstance();
            Date parse = sdf.parse(date);
            now.setTime(parse);
            now.set(Calendar.YEAR, now.get(Calendar.YEAR) + year);
            return now.getTime();
        } catch (ParseException e) {
            LOGGER.error("getDateAfterYear error", e);
        }
        return null;
    }


}
