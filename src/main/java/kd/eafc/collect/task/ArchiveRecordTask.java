/*
 * Runs one scheduled "one-click archive" batch. It reads the record type, volume or file ids and
 * batch number from the task map, then calls three steps in a fixed order: createBaseInfo fills
 * and saves the archive record, checkRecord runs four inspection aspects per object and stores the
 * combined result, and recordArchive generates archive numbers. A QuickArchiveDto carries the ids,
 * record id and success flag through every step, and a thread-local copy lets doInsect reach it.
 * The finally block writes the record status back from that flag and, on failure, asks
 * DoReverseArchiveService to stop the archiving.
 */
package kd.eafc.collect.task;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractDoInspect;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.collect.util.QuickArchiveUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArcRecordVolLogConstant;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.dto.archive.QuickArchiveDto;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.service.DoReverseArchiveService;
import kd.eafc.common.servicehelper.DetailListSaveHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;

public class ArchiveRecordTask extends AbstractTask {
    /**
     * Cache that holds the temporary PDF produced by the print service; recordTabArchive opens it
     * through the URL that createPdfUrl returns.
     */
    private static final TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();
    /**
     * Attachment file service that the generated cover PDF is uploaded to, giving the path saved
     * in eafc_recordtab_url.
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();
    private static final Log LOGGER = LogFactory.getLog(ArchiveRecordTask.class);
    /**
     *  执行人
     */
    public static final String PARAM_OPTUSERID = "PARAM_OPTUSERID";

    /**
     * Holds the current batch's DTO for the thread running execute, so doInsect can read it
     * without a parameter; execute removes it in finally so a reused worker thread never sees a
     * previous batch.
     */
    private final ThreadLocal<QuickArchiveDto> dtoLocal = new ThreadLocal<>();
    /**
     * Used only after a successful volume-type run, to build the archived detail lists for the
     * volumes.
     */
    DetailListSaveHelper detailListSaveHelper = new DetailListSaveHelper();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        QuickArchiveDto archiveDto = new QuickArchiveDto();
        // The flag starts true; only the catch below and recordArchive ever clear it.
        archiveDto.setSuccess(true);
        try {
            LOGGER.info("开始执行一键归档任务");

            Object volumeIdsObj = map.get("VOLUME_IDS");
            Object idsObj =  map.get("IDS");
            String recordType = (String) map.get("RECORD_TYPE");
            String batchNum = (String) map.get("BATCH_NUM");
            archiveDto.setBillNo(batchNum);
            // Looks up the archive record by batch number both to read its business number and as
            // an existence check; a throw here happens before createBaseInfo has set any record
            // id.
            QFilter qfRecord = new QFilter("billno", "=", archiveDto.getBillNo());
            DynamicObjectCollection recordDyCol = QueryServiceHelper.query("eafc_record_save", "eafc_business.number", qfRecord.toArray());
            if(recordDyCol == null || recordDyCol.isEmpty()){
                throw new KDBizException("找不到归档记录!");
            }
            // If several records share the batch number, only the first row's business number is
            // used.
            String busNum = recordDyCol.get(0).getString("eafc_business.number");
            archiveDto.setRecordBusNum(busNum);
            List<Long> volumeIds = null;
            List<Long> fileIds = null;
            // Picks the id list by type: RECORD_TYPE_VOLUME with VOLUME_IDS [5, 7] gives volumeIds
            // [5, 7] and fileIds null; RECORD_TYPE_FILE with IDS gives the reverse. An empty or
            // missing list falls to the else branch.
            if("RECORD_TYPE_VOLUME".equals(recordType) && volumeIdsObj instanceof List && !((List<?>) volumeIdsObj).isEmpty()){
                volumeIds = CollectionUtil.convertToLongList((List<Object>) volumeIdsObj);
            }else if("RECORD_TYPE_FILE".equals(recordType) && idsObj instanceof List && !((List<?>) idsObj).isEmpty()){
                fileIds = CollectionUtil.convertToLongList((List<Object>) idsObj);
            }else{
                LOGGER.info("传入类型不正确,无法归档");
                // This early return still runs finally with the flag still true, so the run is
                // logged as completed.
                return;
            }
            // At most one of the two lists is non-null here; for volume type createBaseInfo
            // replaces fileIds with the files found in those volumes.
            archiveDto.setVolumeIds(volumeIds);
            archiveDto.setFileIds(fileIds);
            archiveDto.setRecordType(recordType);

            // Set before the steps so doInsect on this thread sees this batch. The step order
            // matters: createBaseInfo saves the record and stores its id in the DTO, which
            // checkRecord loads and the finally block uses for the status writeback.
            dtoLocal.set(archiveDto);
            //创建单据基础信息
            createBaseInfo(archiveDto);
            // 质检记录生成
            checkRecord(archiveDto);
            // 档案号生成
            recordArchive(archiveDto);

            // This is reached whenever no exception escaped. It reads the success flag
            // that recordArchive may have cleared.
            if (archiveDto.isSuccess() && CollectionUtils.isNotEmpty(volumeIds)) {
                // Runs only for volume type, because volumeIds is null for file type.
                detailListSaveHelper.createArchivedDetailsList(volumeIds);
            }
        } catch (Exception e) {
            // Any exception from createBaseInfo or checkRecord ends here; the return does not skip
            // finally, which still writes the failure status.
            archiveDto.setSuccess(false);
            LOGGER.info("一键归档任务执行出现异常:" + EafcUtil.collectExceptionStackMsg(e));
            return;
        }finally {
            // Runs after normal completion, the early return and the catch alike.
            if(archiveDto.isSuccess()){
                LOGGER.info("一键归档任务执行完成,批次号:{}",archiveDto.getBillNo());
            }else{
                LOGGER.info("一键归档任务执行失败,批次号:{}",archiveDto.getBillNo());
            }
            //反写归档记录状态
            Long recordId = archiveDto.getRecordId();
            // Status writeback happens only once createBaseInfo has stored a record id.
            if(recordId != 0L){
                DynamicObject record = null;
                try {
                    String selectSql = "id,eafc_status,eafc_dimension,eafc_file.eafc_file_pkid";
                    // Reloads only the fields needed: status to update, dimension to pick the
                    // reverse service, and the file entry pkids for doStopArchive.
                    record = BusinessDataServiceHelper.loadSingle(recordId, "eafc_record_save", selectSql);
                    // VAR_2 on success and VAR_3 on failure; both replace the VAR_1 that
                    // createBaseInfo saved while the run was in progress.
                    String status = archiveDto.isSuccess() ? EafcRecordSaveConstant.Status.VAR_2.getValue() : EafcRecordSaveConstant.Status.VAR_3.getValue();
                    record.set("eafc_status",status);
                    SaveServiceHelper.update(new DynamicObject[]{record});
                }catch (Exception e) {
                    // Logged, not rethrown, so the stop-archive step below still gets its chance.
                    LOGGER.info("反写归档状态错误，批次：{}， 错误信息：{}", archiveDto.getBillNo(), e);
                }
                try {
                    // Skipped when the reload above failed and left record null.
                    if(!archiveDto.isSuccess() && record != null){
                        String dimensionVal = record.getString("eafc_dimension");
                        // The dimension selects how the reverse service stops archiving;
                        // createBaseInfo saves "1" for volume-type runs.
                        EafcRecordSaveConstant.Dimension dimension = EafcRecordSaveConstant.Dimension.getEnumByValue(dimensionVal);
                        DoReverseArchiveService service = new DoReverseArchiveService(dimension);
                        service.doStopArchive(record);
                    }
                }catch (Exception e) {
                    LOGGER.info("停止归档错误，批次：{}， 错误信息：{}", archiveDto.getBillNo(), e);
                }
            }
            dtoLocal.remove();
        }
    }

    /**
     * 归档卷皮生成
     * @param archiveDto
     */
    protected void recordTabArchive(QuickArchiveDto archiveDto){
        // Does nothing once an earlier step has cleared the success flag.
        if(!archiveDto.isSuccess()){
            return;
        }
        String selectSql = "id,eafc_recordtab_url";
        DynamicObject record = BusinessDataServiceHelper.loadSingle(archiveDto.getRecordId(),"eafc_record_save",selectSql);
        String src = record.getString("eafc_recordtab_url");
        // A cover is generated only when the record has no URL yet, so repeated calls keep the
        // first uploaded PDF.
        if (StringUtil.isEmpty(src)) {
            // Prints this single record as a sample through the form template
            // eafc_record_save_prt; createPdfUrl returns a temp-cache URL, not a stored file.
            PrintJob printJob = new PrintJob();
            String tplId = MetadataDao.getIdByNumber("eafc_record_save_prt", MetaCategory.Form);
            printJob.setTemplateId(tplId);
            printJob.setFormId("eafc_record_save");
            printJob.setBillIds(Arrays.asList(new Object[]{record.getLong("id")}));
            printJob.setSample(true);
            String tempUrl = PrintServiceHelper.createPdfUrl(Arrays.asList(new PrintJob[]{printJob}));
            InputStream inputStream = TEMP_FILE_CACHE.getInputStream(tempUrl);
            try {
                // The uploaded file is named after the batch number, e.g. batch B1 gives B1.pdf
                // under the "record" directory from getInvoiceDir.
                FileItem fileItem = new FileItem(archiveDto.getBillNo() + ".pdf",
                        EafcUtil.getInvoiceDir("record") + archiveDto.getBillNo() + ".pdf", inputStream);
                src = FILE_SERVICE.upload(fileItem);
            } finally {
                // Closes the temp stream even if the upload throws.
                IOUtils.closeQuietly(inputStream);
            }

            // Saving the uploaded path makes the empty check above skip generation next time.
            record.set("eafc_recordtab_url",src);
            SaveServiceHelper.update(new DynamicObject[]{record});
        }
    }

    /**
     * 档案号生成
     * @param archiveDto
     */
    protected void recordArchive(QuickArchiveDto archiveDto){
        String billno = archiveDto.getBillNo();
        LOGGER.info("开始生成 档案号，批次：{}",billno);
        try {
            // Exceptions are swallowed here and only clear the flag, so execute does not enter its
            // catch; the flag check after this call and the finally status both depend on this.
            QuickArchiveUtil quickArchive = new QuickArchiveUtil(archiveDto);
            quickArchive.doArchiveNum();
            LOGGER.info("生成档案号结束，批次：{}",billno);
        }catch (Exception e){
            archiveDto.setSuccess(false);
            LOGGER.info("生成档案号错误，批次：{}， 错误信息：{}", billno, e);
        }
    }

    /**
     * 质检
     * @param archiveDto
     */
    protected void checkRecord(QuickArchiveDto archiveDto){
        // Loads the record saved by createBaseInfo through the id it stored in the DTO.
        String selectSql = EafcUtil.getAllFieldSql("eafc_record_save", new String[0]);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(archiveDto.getRecordId(),"eafc_record_save",selectSql);
        // The check time is saved before any inspection runs, so it is kept even if an inspection
        // throws.
        record.set("eafc_checktime",new Date());
        SaveServiceHelper.update(new DynamicObject[]{record});

        // One result object is shared across all inspected objects, so an aspect failed by any
        // object stays failed in the saved record.
        InspectRet inspectRet = new InspectRet();
        List<Map<String, List<InspectResult>>> inspectList = new ArrayList<>();
        if("RECORD_TYPE_VOLUME".equals(archiveDto.getRecordType())){
            QFilter filterVolume = new QFilter("id", "in", archiveDto.getVolumeIds());
            DynamicObject[] volumeDyObjs = BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume", new String[0]),filterVolume.toArray());
            // Objects whose eafc_inspect_detail is 0 have no stored detail and are filtered out,
            // so they neither fail nor affect the aspect results.
            AbstractFourInspect.startHandleInspect(volumeDyObjs);
            inspectList.addAll(Arrays.stream(volumeDyObjs).filter(item -> item.getLong("eafc_inspect_detail") != 0)
                    .map(item -> {
                        long inspectDetailId = item.getLong("eafc_inspect_detail");
                        Map<String, List<InspectResult>> inspectResult = ArchiveUtil.getInspectResult(inspectDetailId);
                        // A throwaway InspectRet is used here only to decide whether this volume
                        // joins the fail list; the aggregate is built in the second pass below.
                        // getFailVolumeIds must return a mutable list.
                        boolean tmpFourRet = getFourInspectRet(inspectResult, new InspectRet());
                        if(!tmpFourRet){
                            archiveDto.getFailVolumeIds().add(item.getLong("id"));
                        }
                        return inspectResult;
                    })
                    .collect(Collectors.toList()));
        }else if("RECORD_TYPE_FILE".equals(archiveDto.getRecordType())){
            String baseSql = EafcUtil.getAllFieldSql("eafc_base_bill", new String[]{"eafc_base_bill", "eafc_entryfile"});
            Map<String, Object> execParams = new HashMap<>();
            // The file ids are handed to pageProvideList one page (pageList) at a time; each page
            // is loaded, inspected and appended to inspectList, which the callback shares with
            // this method.
            DataPagerExecHelper<Long> execHelper = new DataPagerExecHelper(archiveDto.getFileIds(),1000,execParams);
            execHelper.execProvidePager(new IDataPagerExec<Long>(){
                @Override
                public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                    QFilter idqf = new QFilter("id", "in", pageList);
                    DynamicObject[] fileInfos = BusinessDataServiceHelper.load("eafc_base_bill", baseSql,idqf.toArray());
                    AbstractFourInspect.startHandleInspect(fileInfos);
                    inspectList.addAll(Arrays.stream(fileInfos).filter(item -> item.getLong("eafc_inspect_detail") != 0)
                            .map(item -> {
                                long inspectDetailId = item.getLong("eafc_inspect_detail");
                                Map<String, List<InspectResult>> inspectResult = ArchiveUtil.getInspectResult(inspectDetailId);
                                boolean tmpFourRet = getFourInspectRet(inspectResult, new InspectRet());
                                if(!tmpFourRet){
                                    // Same per-object check as for volumes; failing base bills are
                                    // collected in the DTO's fail file list, which must be
                                    // mutable.
                                    archiveDto.getFailFileIds().add(item.getLong("id"));
                                }
                                return inspectResult;
                            })
                            .collect(Collectors.toList()));
                }
            });
        }
        // AtomicBoolean is used because the lambda below cannot assign a local variable.
        AtomicBoolean fourBoolean = new AtomicBoolean(true);
        if(!inspectList.isEmpty()){
            // Second pass over all result maps against the shared inspectRet. Example: volume A
            // fails only realInspect and volume B fails only usableInspect, so trust and usability
            // become VAR_2, completeness and safety stay VAR_1, and eafc_inspect is VAR_2. With an
            // empty list every aspect and the overall result stay VAR_1.
            inspectList.forEach(map -> {
                boolean fourInspectRet = getFourInspectRet(map, inspectRet);
                if(!fourInspectRet){
                    fourBoolean.set(false);
                }
            });
        }
        // Form and virus results are always written as VAR_1; nothing in this method computes
        // them.
        record.set("eafc_inspect_form", EafcRecordSaveConstant.InspectForm.VAR_1.getValue());
        record.set("eafc_inspect_virus",EafcRecordSaveConstant.InspectVirus.VAR_1.getValue());
        record.set("eafc_inspect_trust",inspectRet.getInspectTrust());
        record.set("eafc_inspect_completeness",inspectRet.getInspectCompleteness());
        record.set("eafc_inspect_safety",inspectRet.getInspectSafety());
        record.set("eafc_inspect_usability",inspectRet.getInspectUsability());
        record.set("eafc_inspect",fourBoolean.get() ? EafcRecordSaveConstant.Inspect.VAR_1.getValue() : EafcRecordSaveConstant.Inspect.VAR_2.getValue());
        SaveServiceHelper.update(new DynamicObject[]{record});
    }

    /**
     * An aspect fails when any of its results has level 1 and isAccess false; results of other
     * levels never fail it, and a missing key or an empty list passes. All four aspects are
     * checked even after one fails, so every failing aspect is flagged. The setters are only ever
     * called with VAR_2, so a shared InspectRet never loses an earlier failure. Returns false when
     * at least one aspect failed.
     */
    private static boolean getFourInspectRet(Map<String, List<InspectResult>> map,InspectRet inspectRet) {
        AtomicBoolean fourBoolean = new AtomicBoolean(true);
        List<InspectResult> realInspect = map.get("realInspect");
        if(realInspect != null && !realInspect.isEmpty()
                && realInspect.stream().anyMatch(item -> 1 == item.getLevel() && !item.isAccess())){
            inspectRet.setInspectTrust(EafcRecordSaveConstant.InspectTrust.VAR_2.getValue());
            fourBoolean.set(false);
        }
        List<InspectResult> completeInspect = map.get("completeInspect");
        if(completeInspect != null && !completeInspect.isEmpty()
                && completeInspect.stream().anyMatch(item -> 1 == item.getLevel() && !item.isAccess())){
            inspectRet.setInspectCompleteness(EafcRecordSaveConstant.InspectCompleteness.VAR_2.getValue());
            fourBoolean.set(false);
        }
        List<InspectResult> usableInspect = map.get("usableInspect");
        if(usableInspect != null && !usableInspect.isEmpty()
                && usableInspect.stream().anyMatch(item -> 1 == item.getLevel() && !item.isAccess())){
            inspectRet.setInspectUsability(EafcRecordSaveConstant.InspectUsability.VAR_2.getValue());
            fourBoolean.set(false);
        }
        List<InspectResult> safeInspect = map.get("safeInspect");
        if(safeInspect != null && !safeInspect.isEmpty()
                && safeInspect.stream().anyMatch(item -> 1 == item.getLevel() && !item.isAccess())){
            inspectRet.setInspectSafety(EafcRecordSaveConstant.InspectSafety.VAR_2.getValue());
            fourBoolean.set(false);
        }
        return fourBoolean.get();
    }


    /**
     * 创建归档单
     * @param archiveDto
     */
    protected void createBaseInfo(QuickArchiveDto archiveDto){
        // Captured before the type branch; it stays null for file type and later decides whether
        // volume count and dimension are written.
        List<Long> volumeIds = archiveDto.getVolumeIds();
        QFilter qfRecord = new QFilter("billno", "=", archiveDto.getBillNo());
        // The record is looked up by batch number; its eafc_file entry collection receives one row
        // per base bill further down.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("eafc_record_save", EafcUtil.getAllFieldSql("eafc_record_save", new String[]{"eafc_file"}),qfRecord.toArray());
        if(record == null){
            throw new KDBizException("找不到归档记录!");
        }
        // The record date is copied to the DTO and written back unchanged before the save below.
        archiveDto.setRecordDate(record.getDate("eafc_record_date"));
        if("RECORD_TYPE_VOLUME".equals(archiveDto.getRecordType())){
            // For volume type the files are the base bills whose eafc_volume_relationid points at
            // one of the volumes; if none match, fileIds stays null.
            QFilter filterFile = new QFilter("eafc_volume_relationid", "in", volumeIds);
            List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", filterFile.toArray(), null, -1);
            if(!fileIds.isEmpty()){
                archiveDto.setFileIds(CollectionUtil.convertToLongList(fileIds));
            }
        }else if("RECORD_TYPE_FILE".equals(archiveDto.getRecordType())){
            List<Long> fileIds = archiveDto.getFileIds();
            QFilter qFilter = new QFilter("id", "in", fileIds);
            String basebillField = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status";
            DynamicObjectCollection baseBillCol = QueryServiceHelper.query("eafc_base_bill", basebillField, qFilter.toArray());
            // Takes the first row without a size check, so the file ids passed in must match at
            // least one base bill.
            DynamicObject baseBillFirst = baseBillCol.get(0);
            // Org and book type for the record name come from the first returned bill only.
            DynamicObject bosOrg = QueryUtil.getDynamicObjectOrId("eafc_arc_org", baseBillFirst.get("eafc_arcorg"));
            DynamicObject bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type", baseBillFirst.get("eafc_book_type"));

            String orgName = bosOrg.getString("name");
            String bookTypeName = bookType.getString("name");

            Date startTime = null;
            Date endTime = null;
            String timeRangeStr = null;
            StringBuffer sb = new StringBuffer();
            Integer voucherCount = baseBillCol.size();
            // The range runs from the period of the bill with the lowest voucher number to that of
            // the highest, not from the earliest to the latest period. Example: voucher numbers 3,
            // 1, 2 give the periods of bills 1 and 3, so the name looks like
            // <org>_<book>_yyyy-MM-dd-yyyy-MM-dd; a single bill gives one date.
            if (voucherCount > 1) {
                // 按照凭证号升序
                List<DynamicObject> sortFiles = baseBillCol.stream().sorted(Comparator.comparing(dynamicObject -> VolumeUtil.getPzNum(dynamicObject))).collect(Collectors.toList());
                DynamicObject firstPz = sortFiles.get(0);
                DynamicObject endPz = sortFiles.get(sortFiles.size() - 1);

                startTime = firstPz.getDate("eafc_period");
                endTime = endPz.getDate("eafc_period");

                timeRangeStr = DateUtils.format(startTime, "yyyy-MM-dd") + "-" + DateUtils.format(endTime, "yyyy-MM-dd");
            } else if (voucherCount == 1) {
                startTime = baseBillCol.get(0).getDate("eafc_period");
                timeRangeStr =  DateUtils.format(startTime, "yyyy-MM-dd");
            }
            // 组织_账套_时间范围
            sb.append(orgName).append("_").append(bookTypeName).append("_").append(timeRangeStr);
            record.set("eafc_record_name",sb.toString());
        }
        // Sets every listed volume to status VAR_3 with the current modify time and saves them
        // before the files are processed.
        if(archiveDto.getVolumeIds() != null && !archiveDto.getVolumeIds().isEmpty()){
            String selectVolume="id,eafc_volume_stauts,modifytime";
            DynamicObject[] volumesLoad = BusinessDataServiceHelper.load("eafc_volume", selectVolume, new QFilter("id", "in", archiveDto.getVolumeIds()).toArray());
            if(volumesLoad.length > 0){
                Arrays.stream(volumesLoad).forEach(item -> {
                    item.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_3.getValue());
                    item.set("modifytime", new Date());
                });
                SaveServiceHelper.update(volumesLoad);
            }
        }
        // Shared with the pager callback: first_file_obj holds the first bill of the first
        // non-empty page (putIfAbsent keeps the earliest), and the two sets collect entity
        // statuses and source systems across all pages.
        Map<String, Object> execParams = new HashMap<>();
        Set<String> entityStatusSet = new HashSet<>();
        Set<String> lineTypeSet = new HashSet<>();
        DataPagerExecHelper<Long> execHelper = new DataPagerExecHelper(archiveDto.getFileIds(),1000,execParams);
        execHelper.execProvidePager(new IDataPagerExec<Long>(){
            @Override
            public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                String selectClumn = "id,eafc_file_code,eafc_file_sign,eafc_basedatafield,eafc_book_type,org,eafc_arcorg,eafc_uniqueid,eafc_business,eafc_entity_status,eafc_pagecount,eafc_data_stauts,eafc_source_system";
                QFilter idqf = new QFilter("id", "in", pageList);
                // Only the fields needed for the entry rows, the status and source summaries and
                // the record header are loaded.
                DynamicObject[] fileInfos = BusinessDataServiceHelper.load("eafc_base_bill", selectClumn,idqf.toArray());
                if(fileInfos != null && fileInfos.length > 0){
                    execParams.putIfAbsent("first_file_obj",fileInfos[0]);
                    DynamicObjectCollection fileEntrys = record.getDynamicObjectCollection("eafc_file");
                    // Adds one eafc_file entry per bill with its id as a string pkid; the rows are
                    // saved later with the record.
                    for (DynamicObject file: fileInfos){
                        DynamicObject dyObj = new DynamicObject(fileEntrys.getDynamicObjectType());
                        entityStatusSet.add(file.getString("eafc_entity_status"));
                        lineTypeSet.add(file.getString("eafc_source_system"));
                        dyObj.set("eafc_file_pkid", file.getLong("id") + "");
                        fileEntrys.add(dyObj);
                        //更新凭证为已归档
                        file.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_4.getValue());
                    }
                    // The bills, now marked with data status VAR_4 in memory, are handed to
                    // syncBaseBillData page by page.
                    VolumeUtil.syncBaseBillData(fileInfos);
                }

            }
        });

        DynamicObject fileDyObj = (DynamicObject) execParams.get("first_file_obj");
        // allMatch on an empty set is true, so a run with no loaded bills gets format "1" and line
        // type VAR_1. A null status in the set fails both checks and leads to the mixed branch.
        boolean isAllDz = entityStatusSet.stream().allMatch(v -> EafcBaseBillConstant.EntityStatus.VAR_1.getValue().equals(v));
        boolean isAllSw = entityStatusSet.stream().allMatch(v -> EafcBaseBillConstant.EntityStatus.VAR_2.getValue().equals(v));
        // Compares source systems with the literal "手工": all equal gives VAR_2, none equal gives
        // VAR_1, a mix gives VAR_3; onlineType is tested first, so an empty set gives VAR_1.
        boolean offlineType = lineTypeSet.stream().allMatch(v -> "手工".equals(v));
        boolean onlineType = lineTypeSet.stream().allMatch(v -> !"手工".equals(v));
        if (onlineType) {
            record.set("eafc_line_type", EafcRecordSaveConstant.LineType.VAR_1.getValue());
        }else if(offlineType){
            record.set("eafc_line_type", EafcRecordSaveConstant.LineType.VAR_2.getValue());
        }else{
            record.set("eafc_line_type", EafcRecordSaveConstant.LineType.VAR_3.getValue());
        }
        // Example: statuses {VAR_1} give format "1", {VAR_2} give "2", and {VAR_1, VAR_2} give "3"
        // and also set eafc_outline.
        if (isAllDz) {
            record.set("eafc_format","1");
            record.set("eafc_online","1");
        }else if (isAllSw){
            record.set("eafc_format","2");
            record.set("eafc_online","1");
        }else {
            record.set("eafc_online","1");
            record.set("eafc_outline","1");
            record.set("eafc_format","3");
        }
        // The header fields and the save below run only when at least one bill was loaded;
        // otherwise the record is not saved and no record id is stored in the DTO.
        if(fileDyObj != null){
            DynamicObject basedataField = fileDyObj.getDynamicObject("eafc_basedatafield");
            // Archive type, business, book type, org and archive org are copied from the first
            // bill only when its eafc_basedatafield is set.
            if(basedataField != null){
                record.set("eafc_archive_type",basedataField.getDynamicObject("eafc_archivetype"));
                record.set("eafc_business",fileDyObj.getDynamicObject("eafc_business"));
                record.set("eafc_book_type",fileDyObj.getDynamicObject("eafc_book_type"));
                record.set("eafc_org",fileDyObj.getDynamicObject("org"));
                record.set("eafc_arcorg",fileDyObj.getDynamicObject("eafc_arcorg"));
            }
            // volumeIds is non-null only for volume type, so file-type records keep the dimension
            // they were loaded with.
            if(volumeIds != null){
                record.set("eafc_volume_count",volumeIds.size());
                record.set("eafc_dimension","1");
            }
            record.set("eafc_file_count",archiveDto.getFileIds().size());
            record.set("eafc_record_date",archiveDto.getRecordDate());
            record.set("eafc_count",archiveDto.getFileIds().size());
            // VAR_1 marks the run as in progress; execute's finally later replaces it with VAR_2
            // or VAR_3.
            record.set("eafc_status",EafcRecordSaveConstant.Status.VAR_1.getValue());
            record.set("eafc_pagecount", 1);
            OperationServiceHelper.executeOperate("save", "eafc_record_save", new DynamicObject[]{record}, OperateOption.create());
            // The saved id is what checkRecord loads and what execute's finally uses for the
            // status writeback.
            archiveDto.setRecordId(record.getLong("id"));
            archiveDto.setRecord(record);
            // Writes the per-volume or per-file log rows for this batch with status VAR_1.
            if ("RECORD_TYPE_VOLUME".equals(archiveDto.getRecordType())) {
                ArchiveUtil.updateVolumeLog(archiveDto.getBillNo(), archiveDto.getVolumeIds(), EafcArcRecordVolLogConstant.Status.VAR_1.getValue());
            } else if ("RECORD_TYPE_FILE".equals(archiveDto.getRecordType())) {
                ArchiveUtil.updateFilesLog(archiveDto.getBillNo(), archiveDto.getFileIds(), EafcArcRecordVolLogConstant.Status.VAR_1.getValue());
            }
        }
    }


    /**
     * 质检
     */
    private void doInsect() {
        // Reads the DTO that execute placed in dtoLocal, so this only sees a batch when called on
        // the same thread during execute.
        QuickArchiveDto archiveDto = dtoLocal.get();
        InspectInfo isInfo = QuickArchiveUtil.getInspectInfo(archiveDto);
        if(isInfo == null){
            return;
        }
        String billno = isInfo.getBatchNo();
        LOGGER.info("开始质检，批次：{}，isInfo：{}",billno, isInfo);
        // Inspection errors are logged but not rethrown, so the end message is logged in every
        // case.
        try {
            AbstractDoInspect.startInspect(isInfo);
        }catch(Exception e){
            LOGGER.info("质检错误，批次：{}， 错误信息：{}", billno, e);
        }
        LOGGER.info("质检结束，批次：{}",billno);
    }

    /**
     * Per-aspect results, each starting at VAR_1; getFourInspectRet only moves an aspect to VAR_2,
     * never back.
     */
    class InspectRet{
        String inspectTrust = EafcRecordSaveConstant.InspectTrust.VAR_1.getValue();
        String inspectCompleteness = EafcRecordSaveConstant.InspectCompleteness.VAR_1.getValue();
        String inspectSafety = EafcRecordSaveConstant.InspectSafety.VAR_1.getValue();
        String inspectUsability = EafcRecordSaveConstant.InspectUsability.VAR_1.getValue();

        public String getInspectTrust() {
            return inspectTrust;
        }

        public void setInspectTrust(String inspectTrust) {
            this.inspectTrust = inspectTrust;
        }

        public String getInspectCompleteness() {
            return inspectCompleteness;
        }

        public void setInspectCompleteness(String inspectCompleteness) {
            this.inspectCompleteness = inspectCompleteness;
        }

        public String getInspectSafety() {
            return inspectSafety;
        }

        public void setInspectSafety(String inspectSafety) {
            this.inspectSafety = inspectSafety;
        }

        public String getInspectUsability() {
            return inspectUsability;
        }

        public void setInspectUsability(String inspectUsability) {
            this.inspectUsability = inspectUsability;
        }
    }
}
