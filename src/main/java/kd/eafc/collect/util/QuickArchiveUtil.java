/*
 * Moves a quick-archive batch, described by a QuickArchiveDto, into archived status, either as
 * loose files or as whole volumes. The constructor keeps the batch, builds an InspectInfo from its
 * record and loads the archive-org map. doArchiveNum() then picks the file or the volume path by
 * record type and ends with returnArchive, which rolls failed items back. Both paths work in pages
 * of 1000 ids and number bills through the three-argument doArchiveNum. They skip bills listed in
 * numberFailIds and stamp the rest archived before syncing them and saving behavior records.
 * numberFailIds and businessAllMap keep growing for the life of the instance.
 */
package kd.eafc.collect.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBankReceiptConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcBillConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.collect.EafcArcRecordVolLogConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.collect.InspectConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.archive.QuickArchiveDto;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.lang3.StringUtils;

public class QuickArchiveUtil {
    /**
     * Passed by initBillNo to UUID.getNumber together with the prefix, the entity eafc_record_save
     * and its billno field. Being protected, it is also visible to subclasses and classes in the
     * same package.
     */
    protected static final String BASEINFO_CACHE_KEY = "BaseinfoFormPluginNumber";
    /**
     * Distributed sessionless cache region named eafc, obtained once when the class loads. In this
     * class only isSetArhciveToZero touches it, and only to remove a key.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    private static final Log logger = LogFactory.getLog(QuickArchiveUtil.class);
    private String recordType = "";
    /**
     * The batch being processed. It supplies the record type, the ids to archive, the failure
     * lists, the bill number and the record date, and it receives setSuccess(false) when any bill
     * fails numbering. volumeArchive declares a local of the same name, so that method reaches
     * this field only through this or QuickArchiveUtil.this.
     */
    private QuickArchiveDto archiveDto;
    /**
     * Built once in the constructor and passed down the private paths. The register user written
     * by doArchiveNum and the record person written on volumes both come from its inspect user,
     * which is the record user's name.
     */
    private InspectInfo inspectInfo;
    /**
     * Per-instance memo for getBusinessById, keyed by business-type id. It is never cleared, so
     * each business type is read from the platform cache at most once per instance, unless that
     * read returned null.
     */
    private Map<Long, DynamicObject> businessAllMap = new HashMap<>();
    /**
     * Ids of bills whose numbering failed in doArchiveNum; callers skip them when archiving.
     */
    private Set<Long> numberFailIds = new HashSet<>();

    /**
     * Separator placed between segments of the archive numbers built by writeNumOld and
     * generatorArchiveNum: after the general number, and around the volume number before the
     * in-volume serial.
     */
    public static final String VOLUME_ARCHIVE_DEX = "-";
    /**
     * Loaded once in the constructor. doArchiveNum looks up a bill's eafc_arcorg.id in it as a
     * boxed Long and casts the value to String, so a key of any other type simply misses and
     * yields null.
     */
    private Map<Object, Object> allArchiveOrg;

    /**
     * Builds the prefix DJ followed by today's date as yyyyMMdd in the default time zone, ten
     * characters in all. It hands this prefix to UUID.getNumber with the cache key and the billno
     * field of eafc_record_save to get the final number.
     */
    public static String initBillNo() {
        String pre = "DJ";
        // 日期部分
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String date = sdf.format(new Date());
        return UUID.getNumber(pre + date, BASEINFO_CACHE_KEY, "eafc_record_save", "billno");
    }

    /**
     * Copies identifying data from the batch record into a new InspectInfo. The record's billno
     * becomes the batch number, the inspection link is fixed to the archive link, and the org and
     * book type come from the referenced ids. The record and its eafc_record_user must both be
     * set, because the user's localized name is dereferenced without a check.
     */
    public static InspectInfo getInspectInfo(QuickArchiveDto archiveDto) {
        DynamicObject baseInfo = archiveDto.getRecord();
        String billno = baseInfo.getString("billno");
        DynamicObject eafcRecordUser = baseInfo.getDynamicObject("eafc_record_user");
        InspectInfo isInfo = new InspectInfo();
        isInfo.setBatchNo(billno);
        isInfo.setInspectLink(InspectConstant.INSPECT_LINK_ARCHIVE);
        isInfo.setInspectUser(eafcRecordUser.getLocaleString("name").toString());
        isInfo.setOrg(baseInfo.getLong("eafc_arcorg.id"));
        isInfo.setBookTypeId(baseInfo.getLong("eafc_book_type.id"));
        return isInfo;
    }

    /**
     * Order matters here. The record must already be on the DTO because getInspectInfo reads it at
     * once. The archive-org map is loaded eagerly, so every numbering call made by this instance
     * sees one snapshot.
     */
    public QuickArchiveUtil(QuickArchiveDto archiveDto) {
        this.archiveDto = archiveDto;
        inspectInfo = getInspectInfo(archiveDto);
        allArchiveOrg = ArchiveUtil.getAllArchiveOrg();
    }

    /**
     * Entry point for a whole batch. Only the exact strings RECORD_TYPE_FILE and
     * RECORD_TYPE_VOLUME select a path. Any other record type archives nothing, but returnArchive
     * still runs. Each path logs per-item status through ArchiveUtil as it goes.
     */
    public void doArchiveNum() {
        QFilter managerFilter = new QFilter("eafc_combofield", "=", "1");
        DynamicObject managerType = BusinessDataServiceHelper.loadSingle("eafc_archive_manager_type",
                "id,number", new QFilter[] { managerFilter });
        String categoryManagerTypeNumber = managerType.getString("number");
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(null, null);
        managerHelper.defaultScheme();

        if("RECORD_TYPE_FILE".equals(archiveDto.getRecordType())){
            updateFileArchiveNum(inspectInfo);
        }else if("RECORD_TYPE_VOLUME".equals(archiveDto.getRecordType())){
            updateVolumeArchiveNum(inspectInfo);
        }
        // Runs after either path, so volumes and files already marked as failed in the DTO are
        // rolled back even when every other item archived.
        returnArchive();
    }

    /**
     * Rolls failed items back out of the archiving state. When volumes failed, the files related
     * to them become the list to roll back. The DTO's failed file ids are used only when that list
     * comes out empty, either because there are no failed volumes or because they have no related
     * files. The two lists are never merged.
     */
    private void returnArchive() {
        List<Long> failFileIds = new ArrayList<>();
        if(archiveDto.getFailVolumeIds()!=null && !archiveDto.getFailVolumeIds().isEmpty()){
            //资料编制失败 退回备案
            DynamicObject[] volumesLoad = BusinessDataServiceHelper.load("eafc_volume",
                    "id,eafc_volume_stauts,modifytime",
                    new QFilter("id", "in", archiveDto.getVolumeIds()).toArray());
            // The load covers every volume id of the batch, not just the failed ones. Each loaded
            // volume still at status VAR_3 goes back to VAR_2 with a fresh modifytime. All loaded
            // volumes, changed or not, go out in one update call.
            if(volumesLoad.length>0){
                Arrays.stream(volumesLoad).forEach(item->{
                    if(EafcVolumeConstant.VolumeStauts.VAR_3.getValue().equals(item.get("eafc_volume_stauts"))){
                        item.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
                        item.set("modifytime", new Date());
                    }
                });
                SaveServiceHelper.update(volumesLoad);
                // Files are tied to a failed volume through their eafc_volume_relationid. Only
                // their primary keys are fetched here; the full rows are loaded page by page
                // below.
                QFilter filterFile = new QFilter("eafc_volume_relationid",
                        "in", archiveDto.getFailVolumeIds());
                failFileIds = CollectionUtil.convertToLongList(QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", filterFile.toArray(), null, -1));
            }
        }
        if(failFileIds.isEmpty()){
            failFileIds = archiveDto.getFailFileIds();
        }

        Map<String, Object> execParams = new HashMap<>();
        // Failed ids are paged in blocks of 1000 so that each id-in filter stays bounded.
        // execParams is shared by all pages, and putIfAbsent keeps the first file of the first
        // non-empty page under first_file_obj.
        DataPagerExecHelper<Long> execHelper = new DataPagerExecHelper<>(failFileIds, 1000, execParams);
        execHelper.execProvidePager(new IDataPagerExec<Long>(){
            @Override
            public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                String selectClumn = "id,eafc_file_code,eafc_volume_relationid,eafc_file_sign,eafc_basedatafield,eafc_book_type,org" +
                        ",eafc_uniqueid,eafc_business,eafc_entity_status,eafc_pagecount,eafc_data_stauts";
                QFilter idQf = new QFilter("id", "in", pageList);
                DynamicObject[] fileInfos = BusinessDataServiceHelper.load("eafc_base_bill",
                        selectClumn, idQf.toArray());
                if(fileInfos!=null && fileInfos.length>0){
                    execParams.putIfAbsent("first_file_obj", fileInfos[0]);
                    for(DynamicObject file:fileInfos){
                        long relVolumeId = file.getLong("eafc_volume_relationid");
                        // Only files at status VAR_4 are changed. A relation id other than 0 sends
                        // the file back to VAR_3; 0 sends it to VAR_2. Files in any other status
                        // are synced as loaded.
                        if(EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(file.get("eafc_data_stauts"))){
                            if(relVolumeId!=0){
                                //已在卷
                                file.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
                            }else{
                                //已入库
                                file.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                            }
                        }
                    }
                    // Every loaded file of the page is synced, changed or not. The VAR_6 behavior
                    // records are then deleted for these files; those are the same records the
                    // archiving paths write with saveBehavior.
                    VolumeUtil.syncBaseBillData(fileInfos);
                    BehaviorSaveService.deleteBehavior(fileInfos, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
                }
            }
        });
    }

    /**
     * Assigns archive numbers to a set of bills and, when a volume is given, to that volume. Bills
     * are grouped by arcorg, book type and business type, and each group's business type is
     * flagged in use once. Each bill is then numbered inside its own try, so one failure does not
     * stop the rest. The failing id goes into numberFailIds and the DTO is marked unsuccessful, so
     * callers must filter on numberFailIds afterwards.
     */
    public void doArchiveNum(InspectInfo inspectInfo,DynamicObject volume,DynamicObject[] archiveObjs) {
        Map<String, List<DynamicObject>> busMap = new HashMap<>();
        Map<String, Long> maxIdMap = new HashMap<>();
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        // The volume's number is regenerated on every call, and volumeArchive calls this once per
        // page, so the number kept is the last one generated. It is only set in memory here;
        // volumeArchive persists it when it updates the volume.
        if(volume!=null){
            String volumeArchiveNum = metaGen.generateArchiveNumVolume(volume);
            volume.set("eafc_archivenum", volumeArchiveNum);
        }
        //按组织、账簿、门类分组
        for (DynamicObject dynamicObject : archiveObjs) {
            // The grouping key joins the three ids with colons; for example org 11, book 22 and
            // business 33 give 11:22:33. These reads sit outside any try, so a bill that lacks
            // arcorg, book type or business stops the whole call with an exception.
            String orgId = ((DynamicObject) dynamicObject.get("eafc_arcorg")).getString("id");
            String bookId = ((DynamicObject) dynamicObject.get("eafc_book_type")).getString("id");
            DynamicObject businessType = (DynamicObject) dynamicObject.get("eafc_business");
            StringBuilder archiveNumKey = new StringBuilder();
            archiveNumKey.append(orgId).append(":").append(bookId).append(":").append(businessType.get("id"));
            List<DynamicObject> dynamicObjects = busMap.get(archiveNumKey.toString());
            // Only the first bill seen for a key triggers updateBusinessTypeToUse. One business
            // type used under two orgs or two books is therefore saved once per key, and saved
            // again on each later call or page.
            if (null == dynamicObjects) {
                dynamicObjects = new ArrayList<>();
                dynamicObjects.add(dynamicObject);
                busMap.put(archiveNumKey.toString(), dynamicObjects);
                // 更新为启用
                updateBusinessTypeToUse(businessType);
            }else {
                dynamicObjects.add(dynamicObject);
            }
        }

        //编目
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : busMap.entrySet()) {
            List<DynamicObject> value = stringListEntry.getValue();
            DynamicObject firstValue = value.get(0);

            Long orgId = Long.valueOf(((DynamicObject) firstValue.get("eafc_arcorg")).getLong("id"));
            Long bookId = Long.valueOf(((DynamicObject) firstValue.get("eafc_book_type")).getLong("id"));
            Long businessId = Long.valueOf(((DynamicObject) firstValue.get("eafc_business")).getLong("id"));

            //获取档案号
            for (DynamicObject billObj : value) {
                Map<String, Object> map = new HashMap<>();
                // Everything from the org lookup to setting the register user runs inside this
                // try. Any exception here marks only this bill as failed, whether it comes from a
                // missing storage period, a null business type or a null number from writeNum.
                try {
                    String generalNum = (String) allArchiveOrg.get(billObj.getLong("eafc_arcorg.id"));
                    Long billId = billObj.getLong("id");

                    // 获取期间
                    String period = null;
                    // A volume's eafc_eafc_period governs every bill in it, while loose files use
                    // their own eafc_period. Either date is formatted as yyyy-MM, for example
                    // month 05 of year Y becomes Y-05.
                    if (volume!=null){
                        period = DateUtils.format(volume.getDate("eafc_eafc_period"), "yyyy-MM");
                    }else {
                        period = DateUtils.format(billObj.getDate("eafc_period"), "yyyy-MM");
                    }

                    // 获取档案门类
                    DynamicObject businessType = (DynamicObject) billObj.get("eafc_business");
                    if (businessType == null) {
                        throw new KDBizException("billId:" + billId + " 的三级门类为空");
                    }
                    // The business type is re-fetched through getBusinessById so that
                    // eafc_storage_period is read from the full record. An id of 0 returns null
                    // there, and the storage-period read below then throws, which fails this bill.
                    businessType = getBusinessById(businessType.getLong("id"));

                    // In the file case writeNum has already written the number onto the bill.
                    // Setting it again here covers the volume case, where writeNum only returns
                    // the number.
                    String archiveNum = writeNum(volume,billObj,metaGen);
                    billObj.set("eafc_archivenum", archiveNum);

                    // 到期时间：期间首日加保管年限
                    Date fexpireTime = null;
                    // Storage code 1 adds 10 years and code 2 adds 30 years to the first day of
                    // the period. For example Y-05 becomes Y-05-01, and then Y+10-05-01 for code
                    // 1. Any other code leaves the expiry null. Both callers later overwrite this
                    // expiry and eafc_register on bills that numbered successfully.
                    if ("1".equals(businessType.get("eafc_storage_period").toString())) {
                        fexpireTime = getDateAfterYear(period + "-01", 10);
                    } else if ("2".equals(businessType.get("eafc_storage_period").toString())) {
                        fexpireTime = getDateAfterYear(period + "-01", 30);
                    }
                    billObj.set("eafc_fexpire_time", fexpireTime);
                    billObj.set("eafc_register", inspectInfo.getInspectUser());

                } catch (Exception e) {
                    // The failure is logged at info level with its stack trace. The bill stays in
                    // its group and is still synced below, carrying whatever fields were set
                    // before the exception.
                    logger.info("编目失败，", e);
                    archiveDto.setSuccess(false);
                    numberFailIds.add(billObj.getLong("id"));
                }
            }
            // Sync runs once per group, after all of its bills are numbered. Numbers reach storage
            // before the caller applies the archived status in a second sync.
            VolumeUtil.syncBaseBillData(value);
        }
    }



    /**
     * File path. Each page of the batch's file ids is loaded as the entity configured for the
     * record business number. Ids already marked failed are logged and dropped, the rest are
     * numbered, numbering failures are logged and dropped, and the survivors are marked archived.
     * Then, for PZ it archives related DY bills, HD bank receipts and FP invoices, and for DY only
     * related FP invoices. Relations are resolved page by page.
     */
    private void updateFileArchiveNum(InspectInfo inspectInfo) {
        final String baseBillTable = "tk_eafc_base_bill";
        DynamicObjectType dt = EafcBaseBillConstant.DT;
        dt.getDBRouteKey();

        String recordBusNum = archiveDto.getRecordBusNum();
        // The record business number must resolve to a configuration here, because its form id
        // names the entity that every page loads.
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(recordBusNum);
        final String recordEntity = businessTypeDto.getFormId();
        // Field list covering every field of that entity. It is built once and reused by each page
        // load.
        String allFieldSql = EafcUtil.getAllFieldSql(recordEntity,new String[0]);
        Map<String, Object> paramMap = new HashMap<>();
        // Pages of 1000 file ids. The three relation sets are declared inside the page handler, so
        // related documents are collected, loaded and saved separately for each page.
        DataPagerExecHelper<Long> execHelper = new DataPagerExecHelper<>(archiveDto.getFileIds(), 1000, paramMap);
        execHelper.execProvidePager(new IDataPagerExec<Long>(){
            @Override
            public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                DynamicObject[] billObjArr = BusinessDataServiceHelper.load(recordEntity, allFieldSql, new QFilter("id", "in", pageList).toArray());
                List<DynamicObject> billObjs = Arrays.asList(billObjArr);
                if (!billObjs.isEmpty()){
                    Set<Long> relBillIds = new HashSet<>();
                    Set<Long> relBankIds = new HashSet<>();
                    Set<Long> relInvoiceIds = new HashSet<>();
                    //更新资料流水记录状态
                    ArchiveUtil.updateFilesLog(archiveDto.getBillNo(),archiveDto.getFailFileIds()
                            ,EafcArcRecordVolLogConstant.Status.VAR_3.getValue());
                    // The whole failed-file list is logged VAR_3 on every page, not just the ids
                    // in this page. The page's bills are then filtered against that list, so files
                    // that failed earlier are neither numbered nor archived.
                    if(!archiveDto.getFailFileIds().isEmpty()){
                        billObjs = billObjs.stream()
                                .filter(item -> !archiveDto.getFailFileIds().contains(item.getLong("id")))
                                .collect(Collectors.toList());
                    }
                    // billIds is taken before numbering, so it still contains bills that fail
                    // numbering below. It feeds both the VAR_2 log call and the relation lookups.
                    Long[] billIds = billObjs.stream().map(item -> item.getLong("id"))
                            .toArray(Long[]::new);
                    // VAR_2 is logged first, and numbering failures are re-logged as VAR_3
                    // afterwards, so each failed bill ends at VAR_3. Swapping the two calls would
                    // leave failures at VAR_2.
                    ArchiveUtil.updateFilesLog(archiveDto.getBillNo(),
                            CollectionUtil.convertToLongList(billIds)
                            ,EafcArcRecordVolLogConstant.Status.VAR_2.getValue());
                    //档案编目
                    if(!billObjs.isEmpty()){
                        doArchiveNum(inspectInfo, null, billObjs.toArray(new DynamicObject[0]));
                        // numberFailIds spans the whole instance. This page's failures are
                        // therefore picked out by intersecting it with the page's own ids before
                        // they are logged and removed.
                        List<Long> pageFailIds = billObjs.stream().map(item -> item.getLong("id"))
                                .filter(numberFailIds::contains).collect(Collectors.toList());
                        if(!pageFailIds.isEmpty()){
                            ArchiveUtil.updateFilesLog(archiveDto.getBillNo(), pageFailIds
                                    ,EafcArcRecordVolLogConstant.Status.VAR_3.getValue());
                            billObjs = billObjs.stream()
                                    .filter(item -> !pageFailIds.contains(item.getLong("id")))
                                    .collect(Collectors.toList());
                        }
                        //档案状态已归档
                        billObjs.forEach(item -> {
                            item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                            item.set("eafc_register_time", archiveDto.getRecordDate());
                            // The register user here is the session user from RequestContext. It
                            // replaces the record user that doArchiveNum wrote.
                            item.set("eafc_register", RequestContext.get().getUserName());

                            //所属实体
                            if(item.getDynamicObjectType().getProperty("fpy_rel_archiveent")!=null){
                                item.set("fpy_rel_archiveent", recordEntity);
                            }
                            // The expiry is recomputed from the record date and the bill's own
                            // storage period, replacing the period-based value set by
                            // doArchiveNum.
                            String storagePeriod = item.getString("eafc_storage_period");
                            item.set("eafc_fexpire_time", ArchiveUtil.getExpireTimeByStoragePeriod(archiveDto.getRecordDate(), storagePeriod));
                        });
                        VolumeUtil.syncBaseBillData(billObjs);
                        // These VAR_6 behavior records are the ones returnArchive deletes when a
                        // file is rolled back.
                        BehaviorSaveService.saveBehavior(billObjs.toArray(new DynamicObject[0]), FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
                    }

                    //跟随单据已归档
                    if("PZ".equals(recordBusNum)){
                        ArcCollectionDataDto dataDto = BusRelationHelper.getArcCollectionDataBatchView(Arrays.asList(billIds), "PZ", true, false);
                        List<ArcBaseDto> flagBaseDtoList = dataDto.getFlagBaseDtoList();
                        relBillIds.addAll(flagBaseDtoList.stream()
                                .filter(item->"DY".equals(item.getBusinessType()))
                                .map(item->item.getId())
                                .collect(Collectors.toSet()));
                        relBankIds.addAll(flagBaseDtoList.stream()
                                .filter(item->"HD".equals(item.getBusinessType()))
                                .map(item->item.getId())
                                .collect(Collectors.toSet()));
                        relInvoiceIds.addAll(flagBaseDtoList.stream()
                                .filter(item->"FP".equals(item.getBusinessType()))
                                .map(item->item.getId())
                                .collect(Collectors.toSet()));
                    }else if("DY".equals(recordBusNum)){
                        ArcCollectionDataDto dataDto = BusRelationHelper.getArcCollectionDataBatchView(Arrays.asList(billIds), "DY", true, false);
                        List<ArcBaseDto> flagBaseDtoList = dataDto.getFlagBaseDtoList();
                        relInvoiceIds.addAll(flagBaseDtoList.stream()
                                .filter(item->"FP".equals(item.getBusinessType()))
                                .map(item->item.getId())
                                .collect(Collectors.toSet()));
                    }
                    // Related bills get the archived status, register time and user, an expiry
                    // from their own storage period and the record entity. They then go through
                    // the same sync and behavior save as the main files.
                    if(!relBillIds.isEmpty()){
                        DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_bill",
                                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status,eafc_billno,eafc_billname,eafc_scanbillno,eafc_amount,eafc_voucherorgnumber,eafc_voucherorgname,eafc_creater,eafc_settlementno,eafc_billtime,eafc_isrel_voucher,fpy_rel_archiveent",
                                new QFilter[] { new QFilter("id", "in", relBillIds) });
                        Arrays.stream(billDyObjs).forEach(
                                item -> {
                                    item.set("eafc_data_stauts", EafcBillConstant.DataStauts.VAR_5.getValue());
                                    item.set("eafc_register_time", archiveDto.getRecordDate());
                                    item.set("eafc_register", RequestContext.get().getUserName());
                                    String storagePeriod = item.getString("eafc_storage_period");
                                    item.set("eafc_fexpire_time", ArchiveUtil.getExpireTimeByStoragePeriod(archiveDto.getRecordDate(), storagePeriod));
                                    item.set("fpy_rel_archiveent", recordEntity);
                                });
                        VolumeUtil.syncBaseBillData(billDyObjs);
                        BehaviorSaveService.saveBehavior(billDyObjs, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
                    }
                    // Bank receipts follow the same steps as related bills but use their own
                    // status constant.
                    if(!relBankIds.isEmpty()){
                        DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_bank_receipt",
                                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status,eafc_bank_no,eafc_payeename,eafc_payeeaccount,eafc_payeebank,eafc_paymentname,eafc_paymentaccount,eafc_paymentbank,eafc_tradedate,eafc_tradetype,eafc_currencyfield,eafc_amount,eafc_abstract,eafc_tradeid,eafc_creditcode,eafc_delete,eafc_eafc_import_format,eafc_tradedate_date,fpy_recognition_type,eafc_isrel_voucher,fpy_rel_archiveent",
                                new QFilter[] { new QFilter("id", "in", relBankIds) });
                        Arrays.stream(billDyObjs).forEach(
                                item -> {
                                    item.set("eafc_data_stauts", EafcBankReceiptConstant.DataStauts.VAR_5.getValue());
                                    item.set("eafc_register_time", archiveDto.getRecordDate());
                                    item.set("eafc_register", RequestContext.get().getUserName());
                                    String storagePeriod = item.getString("eafc_storage_period");
                                    item.set("eafc_fexpire_time", ArchiveUtil.getExpireTimeByStoragePeriod(archiveDto.getRecordDate(), storagePeriod));
                                    item.set("fpy_rel_archiveent", recordEntity);
                                });
                        VolumeUtil.syncBaseBillData(billDyObjs);
                        BehaviorSaveService.saveBehavior(billDyObjs,FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
                    }
                    // Invoices are written with SaveServiceHelper.update instead of
                    // VolumeUtil.syncBaseBillData and get no expiry. Only their status, register
                    // data and record entity change.
                    if(!relInvoiceIds.isEmpty()){
                        DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_invoice",
                                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,serial_no,invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,total_tax_amount,total_amount,saler_name,saler_tax_no,buyer_name,buyer_tax_no,authenticate_flag,authenticate_time,select_time,tax_period,effective_tax_amount,deduction_purpose,transport_deduction,deduction_flag,manage_status,check_status,check_time,check_result,check_times,expense_status,expense_num,vouch_no,original_state,original_time,tenant_no,resource,invoice_info,invoice_type,tax_org,org,main_goods_name,company_seal,source_area,dest_area,remark,preset_deduction_purpose,receiver,project,cancel_select_type,not_deductible_type,international_flag,audit_result,file_name,download_url,snapshot_url,eafc_org,eafc_book_type,eafc_file_sign,eafc_file_code,eafc_doc_filefd,open_xbrl,receive_xbrl,eafc_basedatafield,eafc_business,eafc_delete,eafc_open_log,eafc_storage_period,eafc_encrypt_type,eafc_entity_status,eafc_pagecount,eafc_subjectword,eafc_duty_user,eafc_rotation_angle,eafc_region,eafc_pixel,eafc_import_format,eafc_archive_user,eafc_archive_time,eafc_register_time,eafc_register,eafc_data_stauts,eafc_check_result,eafc_check_status,eafc_inspect_detail,eafc_inspect_status,eafc_remove_symbol,eafc_remove_reason,eafc_source_system,eafc_sign_status,eafc_box,eafc_box_no,eafc_box_status,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,eafc_source_in_out,eafc_tax_pdf_url,eafc_tax_ofd_url,eafc_tax_xml_url,eafc_isrel_voucher,eafc_file_source,fpy_file_label,fpy_rel_archiveent,eafc_archivenum",
                                new QFilter[] { new QFilter("id", "in", relInvoiceIds) });
                        Arrays.stream(billDyObjs).forEach(
                                item -> {
                                    item.set("eafc_data_stauts", EafcInvoiceConstant.DataStauts.VAR_5.getValue());
                                    item.set("eafc_register_time", archiveDto.getRecordDate());
                                    item.set("eafc_register", RequestContext.get().getUserName());
                                    item.set("fpy_rel_archiveent", recordEntity);
                                });
                        SaveServiceHelper.update(billDyObjs);
                        BehaviorSaveService.saveBehavior(billDyObjs,FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
                    }
                }
            }
        });
    }

    /**
     * Volume path. The DTO's failed volumes are logged VAR_3 once. Every other volume is then
     * archived in list order and logged VAR_2 as soon as volumeArchive returns. An exception from
     * volumeArchive stops the loop, so later volumes stay unlogged. A volume id that loads nothing
     * returns normally and is still logged VAR_2.
     */
    private void updateVolumeArchiveNum(InspectInfo inspectInfo) {
        List<Long> successList = new ArrayList<>();
        //更新资料流水记录状态
        ArchiveUtil.updateVolumeLog(archiveDto.getBillNo(),archiveDto.getFailVolumeIds()
                ,EafcArcRecordVolLogConstant.Status.VAR_3.getValue());
        for(Long volumeId:archiveDto.getVolumeIds()){
            if(!archiveDto.getFailVolumeIds().contains(volumeId)){
                volumeArchive(inspectInfo, volumeId);
                successList.add(volumeId);

                //更新资料流水记录状态
                ArchiveUtil.updateVolumeLog(archiveDto.getBillNo(),Collections.singletonList(volumeId)
                        ,EafcArcRecordVolLogConstant.Status.VAR_2.getValue());
            }
        }
    }

    /**
     * Archives one volume. It stamps the volume archived with the record person, date and bill
     * number and an expiry from the volume's storage period. It then numbers and archives the
     * related base bills page by page, saves the volume, and archives the tax bills, bank
     * receipts, custom business documents and invoices listed by VolumeUtil. Related documents
     * take the volume's expiry, except invoices, which get none.
     */
    private void volumeArchive(InspectInfo inspectInfo,Long volumeId) {

        DynamicObject[] volumeLoad = BusinessDataServiceHelper.load("eafc_volume",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_org,eafc_eafc_book_type,eafc_volume_name,eafc_eafc_period,eafc_eafc_basedatafield,eafc_eafc_business,eafc_volume_user,eafc_volume_time,eafc_eafc_update_time,eafc_archivenum,eafc_eafc_data_stauts,eafc_eafc_storage_period,eafc_eafc_eafc_entity_status,eafc_source_system,eafc_eafc_check_status,eafc_eafc_volume,eafc_eafc_encrypt_type,eafc_catalogue,eafc_boxcount,eafc_eafc_open_log,eafc_eafc_desc,eafc_filecount,eafc_pagecount,eafc_duty_user,eafc_save_location,eafc_reviewer,eafc_register,eafc_register_time,eafc_year,eafc_month,eafc_billdatestart,eafc_billdateend,eafc_billnumrange,eafc_attachmentcount,eafc_maskmsg,eafc_boxnumber,eafc_boxwidth,eafc_boxcapacity,eafc_volume_stauts,eafc_errmsg,eafc_halfyear,eafc_quarter,eafc_showperiod,eafc_record_pk,eafc_book_show,eafc_book_total_show,eafc_book,eafc_book_total,eafc_box,eafc_record_person,eafc_record_time,eafc_record_no,eafc_expire_time,eafc_check_result,eafc_inspect_detail,eafc_voucher_type,eafc_arch_detail,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,fpy_volume_mode",
                new QFilter("id", "=", volumeId).toArray());
        // An id that loads no volume is skipped without logging or failure.
        if(volumeLoad==null || volumeLoad.length==0){
            return;
        }
        // volume, finalVolumeNum and expireTime are captured by the anonymous pager class below,
        // so they must stay effectively final.
        final DynamicObject volume = volumeLoad[0];
        //卷宗编号
        final String finalVolumeNum = volume.getString("eafc_eafc_volume");
        //保管期限
        final String storagePeriod = volume.getString("eafc_eafc_storage_period");
        //业务门类
        DynamicObject	business = volume.getDynamicObject("eafc_eafc_business");

        DynamicObject volumeBookType = volume.getDynamicObject("eafc_eafc_book_type");
        DynamicObject volumeOrg = volume.getDynamicObject("eafc_arcorg");
        String recordBusNum = archiveDto.getRecordBusNum();
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(recordBusNum);
        // Unlike the file path, a missing configuration for the record business number does not
        // throw here; it falls back to the literal given.
        String recordEntity = businessTypeDto == null ? "":businessTypeDto.getFormId();

        //到期时间
        final Date expireTime = ArchiveUtil.getExpireTimeByStoragePeriod(archiveDto.getRecordDate(), storagePeriod);

        //更新为已归档
        volume.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_8.getValue());
        // These fields are set only in memory. The update after paging persists them, together
        // with the archive number that doArchiveNum writes onto the volume.
        volume.set("eafc_record_person", inspectInfo.getInspectUser());
        volume.set("eafc_record_time", archiveDto.getRecordDate());
        volume.set("eafc_expire_time", expireTime);
        volume.set("eafc_record_no", archiveDto.getBillNo());
        volume.set("eafc_register_time", archiveDto.getRecordDate());
        volume.set("eafc_register", RequestContext.get().getUserName());

        Date eafcPeriod = volume.getDate("eafc_eafc_period");

        //获取关联的凭证、单据
        ArchiveRelationFileDto archiveDto = VolumeUtil.getVolumeArchiveRelationFiles(volumeId);

        String allFieldSql = EafcUtil.getAllFieldSql(recordEntity,new String[0]);
        // From here on, archiveDto names the local ArchiveRelationFileDto declared above, which
        // hides the field. The batch DTO is reached through QuickArchiveUtil.this.archiveDto
        // inside the anonymous class and through this.archiveDto inside lambdas, because a lambda
        // shares the enclosing this.
        List<Object> voucherOrOtherIds = new ArrayList<>(archiveDto.getVoucherOrOtherIds());
        Map<String, Object> paramMap = new HashMap<>();
        // Related base bills are paged 1000 at a time, and each page is loaded with every field of
        // eafc_base_bill.
        DataPagerExecHelper<Object> execHelper = new DataPagerExecHelper<>(voucherOrOtherIds, 1000, paramMap);
        execHelper.execProvidePager(new IDataPagerExec<Object>(){
            @Override
            public void pageProvideList(List<Object> pageList, Map<String, Object> params, int start, int end) {
                //--更新关联档案
                DynamicObject[] baseBillDyObjs = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill", new String[0]),
                        new QFilter("id", "in", pageList).toArray());
                if(baseBillDyObjs.length>0){
                    //编目
                    doArchiveNum(inspectInfo, volume, baseBillDyObjs);
                    // Each page replaces the previous page's entry under key first, because put is
                    // used here rather than putIfAbsent.
                    params.put("first", baseBillDyObjs[0]);
                    // Bills listed in numberFailIds were already synced by doArchiveNum but are
                    // left out here. They keep their earlier data status and get no behavior
                    // record.
                    DynamicObject[] numberedObjs = Arrays.stream(baseBillDyObjs)
                            .filter(item -> !numberFailIds.contains(item.getLong("id")))
                            .toArray(DynamicObject[]::new);
                    //档案状态已归档
                    Arrays.stream(numberedObjs).forEach(
                            item -> {
                                item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                                item.set("eafc_register_time", QuickArchiveUtil.this.archiveDto.getRecordDate());
                                // Every bill in the volume takes the volume's expiry, replacing
                                // the period-based value that doArchiveNum computed.
                                item.set("eafc_fexpire_time", expireTime);
                                item.set("eafc_register", RequestContext.get().getUserName());
                                //所属卷宗
                                item.set("eafc_volume", finalVolumeNum);
                            });
                    VolumeUtil.syncBaseBillData(numberedObjs);
                    BehaviorSaveService.saveBehavior(numberedObjs,FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
                }
            }
        });
        // The volume is saved after paging so that its archive number is stored along with the
        // status fields. If the volume has no related base bills, doArchiveNum never runs, and the
        // volume keeps its previous archive number.
        SaveServiceHelper.update(volume);

        //--更新税务单据
        if(!archiveDto.getBillIds().isEmpty()){
            DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_bill",
                    "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status,eafc_billno,eafc_billname,eafc_scanbillno,eafc_amount,eafc_voucherorgnumber,eafc_voucherorgname,eafc_creater,eafc_settlementno,eafc_billtime,eafc_isrel_voucher,fpy_rel_archiveent",
                    new QFilter[] { new QFilter("id", "in", archiveDto.getBillIds()) });

            //档案字段赋值
            Arrays.stream(billDyObjs).forEach(
                item -> {
                    // Tax bills take the base-bill VAR_5 status and the volume's expiry. Inside
                    // this lambda, this.archiveDto is the batch DTO, while the id list comes from
                    // the local relation DTO.
                    item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                    item.set("eafc_register_time", this.archiveDto.getRecordDate());
                    item.set("eafc_fexpire_time", expireTime);
                    item.set("eafc_register", RequestContext.get().getUserName());

                    //所属实体
                    item.set("fpy_rel_archiveent", recordEntity);
                });
            VolumeUtil.syncBaseBillData(billDyObjs);
            BehaviorSaveService.saveBehavior(billDyObjs,FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
        }
        //--更新银行回单
        if(!archiveDto.getBankIds().isEmpty()){
            DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_bank_receipt",
                    "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status,eafc_bank_no,eafc_payeename,eafc_payeeaccount,eafc_payeebank,eafc_paymentname,eafc_paymentaccount,eafc_paymentbank,eafc_tradedate,eafc_tradetype,eafc_currencyfield,eafc_amount,eafc_abstract,eafc_tradeid,eafc_creditcode,eafc_delete,eafc_eafc_import_format,eafc_tradedate_date,fpy_recognition_type,eafc_isrel_voucher,fpy_rel_archiveent",
                    new QFilter[] { new QFilter("id", "in", archiveDto.getBankIds()) });

            //档案字段赋值
            Arrays.stream(billDyObjs).forEach(
                    item -> {
                        // Bank receipts get the same status, register data, expiry and record
                        // entity as tax bills.
                        item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                        item.set("eafc_register_time", this.archiveDto.getRecordDate());
                        item.set("eafc_fexpire_time", expireTime);
                        item.set("eafc_register", RequestContext.get().getUserName());

                        //所属实体
                        item.set("fpy_rel_archiveent", recordEntity);
                    });
            VolumeUtil.syncBaseBillData(billDyObjs);
            BehaviorSaveService.saveBehavior(billDyObjs,FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
        }
        //--更新预制业务类单据
        if(!archiveDto.getCusBusIds().isEmpty()){
            DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("fpy_custom_catebus",
                    "fpy_rel_archiveentid,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,"
                                    + "eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status,eafc_currency,eafc_amount,eafc_billno,eafc_billname",
                            new QFilter[] { new QFilter("id", "in", archiveDto.getCusBusIds()) });

            //档案字段赋值
            Arrays.stream(billDyObjs).forEach(
                    item -> {
                        // Custom business documents of fpy_custom_catebus get the same archived
                        // fields as tax bills and are synced the same way.
                        item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
                        item.set("eafc_register_time", this.archiveDto.getRecordDate());
                        item.set("eafc_fexpire_time", expireTime);
                        item.set("eafc_register", RequestContext.get().getUserName());

                        //所属实体
                        item.set("fpy_rel_archiveent", recordEntity);
                    });
            VolumeUtil.syncBaseBillData(billDyObjs);
            BehaviorSaveService.saveBehavior(billDyObjs,FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
        }
        //--更新进项发票
        if(!archiveDto.getInvoiceIds().isEmpty()){
            DynamicObject[] billDyObjs = BusinessDataServiceHelper.load("eafc_invoice",
                    "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,serial_no,invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,total_tax_amount,total_amount,saler_name,saler_tax_no,buyer_name,buyer_tax_no,authenticate_flag,authenticate_time,select_time,tax_period,effective_tax_amount,deduction_purpose,transport_deduction,deduction_flag,manage_status,check_status,check_time,check_result,check_times,expense_status,expense_num,vouch_no,original_state,original_time,tenant_no,resource,invoice_info,invoice_type,tax_org,org,main_goods_name,company_seal,source_area,dest_area,remark,preset_deduction_purpose,receiver,project,cancel_select_type,not_deductible_type,international_flag,audit_result,file_name,download_url,snapshot_url,eafc_org,eafc_book_type,eafc_file_sign,eafc_file_code,eafc_doc_filefd,open_xbrl,receive_xbrl,eafc_basedatafield,eafc_business,eafc_delete,eafc_open_log,eafc_storage_period,eafc_encrypt_type,eafc_entity_status,eafc_pagecount,eafc_subjectword,eafc_duty_user,eafc_rotation_angle,eafc_region,eafc_pixel,eafc_import_format,eafc_archive_user,eafc_archive_time,eafc_register_time,eafc_register,eafc_data_stauts,eafc_check_result,eafc_check_status,eafc_inspect_detail,eafc_inspect_status,eafc_remove_symbol,eafc_remove_reason,eafc_source_system,eafc_sign_status,eafc_box,eafc_box_no,eafc_box_status,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,eafc_source_in_out,eafc_tax_pdf_url,eafc_tax_ofd_url,eafc_tax_xml_url,eafc_isrel_voucher,eafc_file_source,fpy_file_label,fpy_rel_archiveent,eafc_archivenum",
                    new QFilter[] { new QFilter("id", "in", archiveDto.getInvoiceIds()) });

            //档案字段赋值
            Arrays.stream(billDyObjs).forEach(
                    item -> {
                        // As in the file path, invoices are written with SaveServiceHelper.update
                        // and receive no expiry.
                        item.set("eafc_data_stauts", EafcInvoiceConstant.DataStauts.VAR_5.getValue());
                        item.set("eafc_register_time", this.archiveDto.getRecordDate());
                        item.set("eafc_register", RequestContext.get().getUserName());
                        //所属实体
                        item.set("fpy_rel_archiveent", recordEntity);
                    });
            SaveServiceHelper.update(billDyObjs);
            BehaviorSaveService.saveBehavior(billDyObjs,FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
        }
    }

    /**
     * Writes one eafc_archivenum_fail row per call. The row links the document's unique id,
     * archive number, file code and sign to the inspection batch and org. A null exception records
     * status 1 with a success text; otherwise the row gets status 2 and the exception's toString
     * as its description. Each call saves on its own.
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
        failObject.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        failObject.set("eafc_file_code", dynamicObject.get("eafc_file_code"));
        failObject.set("eafc_file_sign", dynamicObject.get("eafc_file_sign"));
        failObject.set("createtime", new Date());
        failObject.set("org", inspectInfo.getOrg());
        SaveServiceHelper.save(new DynamicObject[] { failObject });
    }

    /**
     * Marks a business type in use by setting eafc_fuseing to 1 on a freshly loaded copy that
     * holds only id and that field, then saving it. The object passed in is not modified.
     */
    private static void updateBusinessTypeToUse(DynamicObject businessType) {
        QFilter qFilter = new QFilter("id", "=", businessType.get("id"));
        DynamicObject updateBusinessType = BusinessDataServiceHelper.loadSingle("eafc_business_type",
                "id,eafc_fuseing", new QFilter[] { qFilter });
        updateBusinessType.set("eafc_fuseing", "1"); // 启用时该字段设置为是
        SaveServiceHelper.save(new DynamicObject[] { updateBusinessType });
    }

    /**
     * Builds a number from the storage-coded prefix of generatorArchiveNum plus either -billNum
     * from the standard, for loose files, or -volume-serial for volume members. The serial is
     * padded by prepending thirteen zeros and keeping the last fileDigit characters: serial 7 with
     * fileDigit 4 gives 0007, and serial 12345 gives 2345. A fileDigit longer than the padded
     * string makes substring throw.
     */
    public String writeNumOld(DynamicObject billObj, DynamicObject businessType,
                              ManagementStandard standard, String generalNum, String period, String volume){
        // 保管期限
        String storagePeriod = billObj.getString("eafc_storage_period");
        // 档号生成逻辑
        StringBuilder archiveNum = generatorArchiveNum(storagePeriod, businessType, generalNum, period);

        if(StringUtils.isEmpty(volume)) {
            archiveNum.append(VOLUME_ARCHIVE_DEX).append(standard.getBillNum());
        } else {
            // 后缀格式:卷宗编号-卷内顺序号
            Integer fileDigit = standard.getFileDigit();
            String gen = "0000000000000" + billObj.getInt("eafc_volume_serial_no");
            String billNum = gen.substring(gen.length() - fileDigit);
            archiveNum.append(VOLUME_ARCHIVE_DEX).append(volume).append(VOLUME_ARCHIVE_DEX).append(billNum);
        }
        return archiveNum.toString();
    }

    /**
     * With no volume, the number comes from the file generator for the bill's entity name. It is
     * set on the bill and stored through saveArchiveNumFile before returning. With a volume, the
     * volume-file generator is used and nothing is saved here. A null number makes toString throw,
     * which doArchiveNum counts as a numbering failure.
     */
    public String writeNum(DynamicObject volumeObj ,DynamicObject billObj, ICustomArcMetaGen metaGen){
        // 档号生成逻辑
        String archiveNum = null;
        if (volumeObj == null){
            String entityId = billObj.getDataEntityType().getName();
            archiveNum = metaGen.generateArchiveNumFile(entityId, billObj);
            // Set before saveArchiveNumFile, so the bill already carries the new number when that
            // call receives it.
            billObj.set("eafc_archivenum", archiveNum);
            metaGen.saveArchiveNumFile(entityId, billObj); // 保存档号
        }
        else {
            archiveNum = metaGen.generateArchiveNumVolumeFile(volumeObj, billObj);
        }
        return archiveNum.toString();
    }

    /**
     * Composes generalNum-type·category·business·year·code. Storage code 1 maps to D10, code 2 to
     * D30, and anything else, null included, to Y. For example general number G, type T, category
     * C, business B, period YYYY-05 and code 2 give G-T·C·B·YYYY·D30. The year is the first four
     * characters of the period, so a shorter period throws.
     */
    private static StringBuilder generatorArchiveNum(String storagePeriod, DynamicObject businessType, String generalNum,
                                                     String period) {
        StringBuilder archiveNum = new StringBuilder(generalNum);
        if ("1".equals(storagePeriod)) {
            storagePeriod = "D10";
        } else if ("2".equals(storagePeriod)) {
            storagePeriod = "D30";
        } else {
            storagePeriod = "Y";
        }
        String businessNum = businessType.getString("number");
        String categoryNum = businessType.getString("eafc_category.number");
        String archiveTypeNum = businessType.getString("eafc_category.eafc_archivetype.number");

        // 年份取期间前四位
        String year = period.substring(0, 4);

        // The type and category numbers come through the business type's category and archive-type
        // references, and the three numbers are joined by middle dots.
        String arcNum = archiveTypeNum + '·' + categoryNum + '·' + businessNum;
        archiveNum.append(VOLUME_ARCHIVE_DEX).append(arcNum).append('·').append(year).append('·').append(storagePeriod);
        return archiveNum;
    }

    /**
     * Parses the date as yyyy-MM-dd in the default time zone, adds the given number of years to
     * the calendar year and returns midnight of that day. For example Y-05-01 with 10 gives
     * Y+10-05-01. An unparsable string is logged and yields null. A February 29 moved into a
     * non-leap year rolls to March 1, because the calendar is lenient.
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
            logger.error("getDateAfterYear error", e);
        }
        return null;
    }



    /**
     * Expects a key of four colon-separated parts: org id, book type id, a period string for
     * DateUtils.parseDate, and business type id. If a base bill matching all four exists with
     * eafc_data_stauts 9, the key is removed from the distributed cache; otherwise the entry
     * stays. Non-numeric id parts or fewer than four parts throw.
     */
    private static void isSetArhciveToZero(String archiveNumKey) {
        String[] split = archiveNumKey.split(":");
        //清零逻辑
        QFilter qFilter = new QFilter("eafc_data_stauts", "=", "9");
        QFilter qFilter1 = new QFilter("org", "=", Long.valueOf(split[0]));
        QFilter qFilter2 = new QFilter("eafc_book_type", "=", Long.valueOf(split[1]));
        QFilter qFilter3 = new QFilter("eafc_period", "=", DateUtils.parseDate(split[2]));
        QFilter qFilter4 = new QFilter("eafc_business", "=", Long.valueOf(split[3]));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "id",
                new QFilter[] { qFilter, qFilter1, qFilter2, qFilter3, qFilter4 });
        if (null != dynamicObject) {
            CACHE.remove(archiveNumKey);
        }
    }

    /**
     * Returns null for id 0 without touching the memo. Otherwise it loads the business type from
     * the platform cache on first request and keeps it in businessAllMap. A null id fails on
     * unboxing. computeIfAbsent stores nothing when the load returns null, so such an id is loaded
     * again on its next request.
     */
    protected DynamicObject getBusinessById(Long id){
        if (id == 0){
            return null;
        }
        return businessAllMap.computeIfAbsent(id,k -> BusinessDataServiceHelper.loadSingleFromCache(id, "eafc_business_type"));
    }
}
