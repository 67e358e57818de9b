/*
 * Operation plugin for quick archiving of volumes and of files, plus an eafc_data_sync operation
 * that only passes its entities to VolumeUtil.syncBaseBillData. For quick_volume_archive, an
 * inspection runs before the transaction. Inside the transaction, createArchiveLog builds and
 * saves an eafc_record_save registration, marks the volumes and files, and returns a bill number
 * that is stored as the EAFC_BATCH_NUM operation variable. After the operation, that batch number
 * and the entity ids are handed to a real-time ArchiveRecordTask job, and no job is dispatched
 * when no batch number was stored. Volumes whose stored eafc_volume_stauts is "7" are dropped both
 * when the registration is built and when the job is created.
 */
package kd.eafc.collect.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.util.QuickArchiveUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArcRecordVolLogConstant;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.archive.QuickArchiveDto;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

public class QuickArchiveOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(QuickArchiveOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Which fields are loaded is left to EafcUtil.addFields, using this plugin's bill entity
        // type.
        EafcUtil.addFields(e, this.billEntityType);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QuickArchiveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // The operation key picks the branch, and any other key does nothing here.
        String optKey = e.getOperationKey();

        // 归档卷
        if ("quick_volume_archive".equals(optKey)) {
            DynamicObject[] volumes = e.getDataEntities();
            beforeArchiveVolume(volumes);
        }
        // 归档文件
        else if ("quick_file_archive".equals(optKey)) {
            DynamicObject[] files = e.getDataEntities();
            beforeArchiveFile(files);
        }
        else  if("eafc_data_sync".equals(optKey)){
            DynamicObject[] fileDyObjs = e.getDataEntities();
            // Data sync writes no registration and stores no batch number, so
            // afterExecuteOperationTransaction dispatches nothing for it.
            VolumeUtil.syncBaseBillData(fileDyObjs);
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        String optKey = e.getOperationKey();
        // 安全检查
        if ("quick_volume_archive".equals(optKey)) {
            DynamicObject[] volumes = e.getDataEntities();
            JSONObject param = new JSONObject();
            // Only volume archiving is inspected; the inspect items come from
            // InspectDealOperateEnum.GD3_4_0 and are passed under the key inspectIds.
            param.put("inspectIds", InspectDealOperateEnum.GD3_4_0.getInspectItem());
            AbstractFourInspect.startHandleInspectWithParam(volumes, param);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        String optKey = e.getOperationKey();

        // 归档卷
        if ("quick_volume_archive".equals(optKey)) {
            DynamicObject[] volumes = e.getDataEntities();
            afterArchiveVolume(volumes);
        }
        // 归档文件
        else if ("quick_file_archive".equals(optKey)) {
            DynamicObject[] files = e.getDataEntities();
            afterArchiveFile(files);
        }
    }

    protected void beforeArchiveFile(DynamicObject[] files) {
        RequestContext context = RequestContext.get();
        // Every submitted file goes into the registration; unlike volumes, files get no status
        // filter.
        String batchNum = createArchiveLog(context, files, "RECORD_TYPE_FILE");
        // The batch number is kept on the operation option so that afterArchiveFile can read it
        // back once the transaction has finished.
        getOption().setVariableValue("EAFC_BATCH_NUM", batchNum);
    }

    protected void afterArchiveFile(DynamicObject[] files) {
        // The empty default means no job is dispatched when the before-step did not store a batch
        // number.
        String batchNum = getOption().getVariableValue("EAFC_BATCH_NUM", "");
        if (StringUtil.isNotBlank(batchNum)) {
            // The ids come from the operation's own entities and are not reloaded.
            List<Long> fileIds = Arrays.stream(files).map(item -> item.getLong("id")).collect(Collectors.toList());
            createExportFileTask(batchNum, fileIds);
        }
    }

    protected void beforeArchiveVolume(DynamicObject[] volumes) {
        DynamicObject[] validVolumes = getValidVolumes(volumes);
        // Returning here leaves EAFC_BATCH_NUM unset, so afterArchiveVolume also skips job
        // dispatch.
        if (validVolumes == null || validVolumes.length == 0) {return;}

        String batchNum = createArchiveLog(RequestContext.get(), validVolumes, "RECORD_TYPE_VOLUME");
        getOption().setVariableValue("EAFC_BATCH_NUM", batchNum);
    }

    /**
     *
     * 获取已装盒的卷册
     * @param volumes 卷册
     * @return 卷状态不为7的卷册，未加载到卷册时为null
     */
    public DynamicObject[] getValidVolumes(DynamicObject[] volumes) {
        // The volumes are reloaded by id, so the status tested is the stored one and not the one
        // on the submitted objects.
        List<Long> ids = Arrays.stream(volumes).map(item -> item.getLong("id")).collect(Collectors.toList());
        DynamicObject[] validVolumes = BusinessDataServiceHelper.load(ids.toArray(),(DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (validVolumes != null && validVolumes.length > 0) {
            // For example, three volumes with statuses 7, 7 and 1 leave only the third.
            return Arrays.stream(validVolumes).filter(item ->!item.getString("eafc_volume_stauts").equals("7")).toArray(DynamicObject[]::new);
        }
        // afterArchiveVolume checks only for null, while beforeArchiveVolume also treats an empty
        // array as nothing to do.
        return null;
    }

    protected void afterArchiveVolume(DynamicObject[] volumes) {
        String batchNum = getOption().getVariableValue("EAFC_BATCH_NUM", "");
        if (StringUtil.isNotBlank(batchNum)) {
            // This reload runs after createArchiveLog has set the volumes to VAR_3, so the filter
            // sees the updated status.
            DynamicObject[] validVolumes = getValidVolumes(volumes);
            if(validVolumes == null) {
                return;
            }
            List<Long> volumeIds =  Arrays.stream(validVolumes).map(item -> item.getLong("id")).collect(Collectors.toList());
            createExportVolumeTask(batchNum, volumeIds);
        }
    }

    /***
     * 归档登记表生成
     * @param context 请求上下文
     * @param volumeOrFile 卷或文件
     * @param type 档案记录类型
     * @return 单号
     */
    private String createArchiveLog(RequestContext context, DynamicObject[] volumeOrFile, String type) {
        // The bill number created here is saved on the record and also returned to be used as the
        // batch number.
        QuickArchiveDto archiveDto = new QuickArchiveDto();
        // 单号
        archiveDto.setBillNo(QuickArchiveUtil.initBillNo());
        // 档案记录类型
        archiveDto.setRecordType(type);
        // 登记日期
        archiveDto.setRecordDate(new Date());

        // 创建归档登记
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eafc_record_save");
        // 单号
        record.set("billno", archiveDto.getBillNo());
        // 登记人
        RequestContext.get().getUserId();
        // The user id is parsed from the context string, while the org id is passed to the lookup
        // as it is.
        record.set("eafc_record_user", QueryUtil.getDynamicObjectOrId("bos_user", Long.parseLong(context.getUserId())));
        // 登记部门
        record.set("eafc_record_org", QueryUtil.getDynamicObjectOrId("bos_org", context.getOrgId()));

        // 卷
        if ("RECORD_TYPE_VOLUME".equals(archiveDto.getRecordType())) {
            // 卷ID列表
            archiveDto.setVolumeIds(Arrays.stream(volumeOrFile).filter(item -> item.getLong("id") != 0).map(item -> item.getLong("id")).collect(Collectors.toList()));
            //登记名称
            String recordName = String.format("%s%s%s卷%s件%s",volumeOrFile[0].getString("eafc_arcorg.name"),volumeOrFile[0].getString("eafc_eafc_basedatafield.name"),volumeOrFile.length,Arrays.stream(volumeOrFile).mapToInt(o1 -> o1.getInt("eafc_filecount")).sum(),DateUtils.format(new Date(),"yyyyMMdd"));
            // 卷下文件
            QFilter filterFile = new QFilter("eafc_volume_relationid", "in", archiveDto.getVolumeIds());
            // The name joins the first volume's archive-org name and category name, the volume
            // count, the sum of eafc_filecount and today's date as yyyyMMdd; for example, 3
            // volumes holding 4, 5 and 6 files yield 3卷15件 before the date. Volume ids equal to 0
            // are skipped.
            record.set("eafc_record_name",recordName);
            // Every eafc_base_bill key linked to one of the volumes is fetched, with no row limit
            // (-1); the file ids stay unset when no file is linked.
            List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", filterFile.toArray(), null, -1);
            if (!fileIds.isEmpty()) {
                // 文件ID列表
                archiveDto.setFileIds(CollectionUtil.convertToLongList(fileIds));
            }
        }
        // 文件
        else if ("RECORD_TYPE_FILE".equals(archiveDto.getRecordType())) {
            // 文件ID列表
            archiveDto.setFileIds(Arrays.stream(volumeOrFile).filter(item -> item.getLong("id") != 0).map(item -> item.getLong("id")).collect(Collectors.toList()));

            // Org, category and book type for the name are all taken from the first submitted
            // file.
            DynamicObject baseBillFirst = volumeOrFile[0];
            // 档案机构
            Object arcOrg = baseBillFirst.get("eafc_arcorg");
            // 基础资料
            Object basedataField =  baseBillFirst.get("eafc_basedatafield");

            DynamicObject arcOrgDy = QueryUtil.getDynamicObjectOrId("eafc_arc_org", arcOrg);
            DynamicObject basedataFieldDy = QueryUtil.getDynamicObjectOrId("eafc_category", basedataField);

            // 账簿类型
            Object eafcBookType = baseBillFirst.get("eafc_book_type");
            DynamicObject  bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type",eafcBookType);

            String orgName = arcOrgDy.getString("name");
            String bookTypeName = bookType.getString("name");
            Date startTime = null;
            Date endTime =  null;
            String timeRangeStr =null;

            StringBuffer sb = new StringBuffer();

            Integer voucherCount = volumeOrFile.length;
            // The range uses eafc_period of the lowest and highest voucher number, not the
            // earliest and latest period; a single file gives only its own date.
            if (voucherCount > 1) {
                // 按凭证号码进行排序
                List<DynamicObject> sortFiles = Arrays.stream(volumeOrFile).sorted(Comparator.comparing(VolumeUtil::getPzNum)).collect(Collectors.toList());
                DynamicObject firstPz = sortFiles.get(0);
                DynamicObject endPz = sortFiles.get(sortFiles.size() - 1);
                startTime = firstPz.getDate("eafc_period");
                endTime = endPz.getDate("eafc_period");
                timeRangeStr = DateUtils.format(startTime,"yyyy-MM-dd")+"-"+DateUtils.format(endTime,"yyyy-MM-dd");
            } else if (voucherCount == 1) {
                startTime = volumeOrFile[0].getDate("eafc_period");
                timeRangeStr = DateUtils.format(startTime,"yyyy-MM-dd");
            }

            // 构建name
             sb.append(orgName).append("_").append(bookTypeName).append("_").append(timeRangeStr);
            // The name has the form orgName_bookTypeName_range.
            record.set("eafc_record_name",sb.toString());
        }

        // 卷归档中
        if (!archiveDto.getVolumeIds().isEmpty()) {
            // Only id, status and modify time are loaded, and the volumes are set to VAR_3 with
            // the current time before the files are handled.
            DynamicObject[] volumesLoad = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_volume_stauts,modifytime", new QFilter("id", "in", archiveDto.getVolumeIds()).toArray());
            if (volumesLoad.length > 0) {
                Arrays.stream(volumesLoad).forEach(item -> {
                    item.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_3.getValue());
                    item.set("modifytime", new Date());
                });
                SaveServiceHelper.update(volumesLoad);
            }
        }

        /*
         * 设置表单／卷／件信息
         */
        Map<String, Object> execParams = new HashMap<>();
        // Filled from the files of the batch, or from the files of the volumes.
        Set<String> entityStatusSet = new HashSet<>();
        // Columns loaded for each file, both for the paged file updates and for the first-file
        // lookup.
        String selectFileClumn = "id,eafc_file_code,eafc_file_sign," + "eafc_basedatafield,eafc_book_type," + "org,eafc_arcorg,eafc_uniqueid,"+ "eafc_business,"+"eafc_entity_status,eafc_pagecount,eafc_data_stauts";
        // 卷归档
        if (!archiveDto.getFileIds().isEmpty()) {
            if ("RECORD_TYPE_FILE".equals(type)) {
                // File ids are passed with a page size of 1000. For each page the files are
                // loaded, their entity statuses are collected, their data status is set to VAR_4
                // and they are synced; execParams and entityStatusSet are shared across pages.
                DataPagerExecHelper<Long> execHelper = new DataPagerExecHelper<>(archiveDto.getFileIds(), 1000, execParams);
                execHelper.execProvidePager(new IDataPagerExec<Long>() {
                    @Override
                    public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                        // 登记设置卷／文件信息，同步档案待装订数据包
                        QFilter idQf = new QFilter("id", "in", pageList);
                        DynamicObject[] fileInfos = BusinessDataServiceHelper.load("eafc_base_bill", selectFileClumn, idQf.toArray());
                        if (fileInfos != null && fileInfos.length > 0) {
                            // 首条文件信息
                            execParams.putIfAbsent("first_file_obj", fileInfos[0]);
                            // 是否都是电子连接、实物连接
                            for (DynamicObject file : fileInfos) {
                                entityStatusSet.add(file.getString("eafc_entity_status"));
                                // 归档中
                                file.set("eafc_data_stauts",EafcBaseBillConstant.DataStauts.VAR_4.getValue());
                            }
                            VolumeUtil.syncBaseBillData(fileInfos);

                        }

                    }
                });
            } else {

                // For volumes, only the first file is loaded for header fields; the statuses are
                // queried through eafc_volume_relationid and the files themselves are not changed
                // here.
                execParams.putIfAbsent("first_file_obj", BusinessDataServiceHelper.loadSingle(archiveDto.getFileIds().get(0), "eafc_base_bill", selectFileClumn));
                // 卷下文件的实体状态
                QueryServiceHelper.query("eafc_base_bill", "eafc_entity_status", new QFilter("eafc_volume_relationid", "in", archiveDto.getVolumeIds()).toArray())
                        .forEach(item -> entityStatusSet.add(item.getString("eafc_entity_status")));
            }

        }
        DynamicObject fileDyObj = (DynamicObject) execParams.get("first_file_obj");

        // allMatch on an empty set is true, so a batch without collected statuses takes the
        // all-electronic branch below.
        boolean isAllDz = entityStatusSet.stream().allMatch(v -> EafcBaseBillConstant.EntityStatus.VAR_1.getValue().equals(v));
        boolean isAllSw = entityStatusSet.stream().allMatch(v -> EafcBaseBillConstant.EntityStatus.VAR_2.getValue().equals(v));
        // Mixed statuses fall to the last branch, which sets format 3 and both the online and the
        // outline flag.
        if (isAllDz) {
            // 载体形态
            record.set("eafc_format", "1");
            // 是否有电子件
            record.set("eafc_online", "1");
            // 连接属性
            record.set("eafc_line_type", "1");
        } else if (isAllSw) {
            record.set("eafc_format", "2");
            record.set("eafc_online", "1");
            record.set("eafc_line_type", "2");
        } else {
            // 否，实物形态
            record.set("eafc_online", "1");
            record.set("eafc_outline", "1");
            record.set("eafc_format", "3");
            record.set("eafc_line_type", "3");
        }

        // 卷／件信息
        if (fileDyObj != null) {
            // 档案类型
            DynamicObject basedataField = fileDyObj.getDynamicObject("eafc_basedatafield");
            // The archive type comes from the category's eafc_archivetype and stays unset when the
            // file has no category.
            if (basedataField != null) {
                record.set("eafc_archive_type", basedataField.getDynamicObject("eafc_archivetype"));
            }
            // 业务分类号
            record.set("eafc_business", fileDyObj.getDynamicObject("eafc_business"));
            // 账簿类型
            record.set("eafc_book_type", fileDyObj.getDynamicObject("eafc_book_type"));
            // 公司
            record.set("eafc_org", fileDyObj.getDynamicObject("org"));
            // 档案机构
            record.set("eafc_arcorg", fileDyObj.getDynamicObject("eafc_arcorg"));

            // 卷册总数
            if (archiveDto.getVolumeIds() != null) {
                // Only when volume ids exist are the volume count and dimension "1" set.
                record.set("eafc_volume_count", archiveDto.getVolumeIds().size());
                record.set("eafc_dimension","1");
            }
            // 件总数
            record.set("eafc_file_count", archiveDto.getFileIds().size());
            // 登记日期
            record.set("eafc_record_date", archiveDto.getRecordDate());
            // 数量
            record.set("eafc_count",archiveDto.getFileIds().size());
            // 登记状态 草稿
            record.set("eafc_status", EafcRecordSaveConstant.Status.VAR_1.getValue());
            // 页码数
            record.set("eafc_pagecount",1);
            // The record is saved first because its id is read back from it on the next line.
            SaveServiceHelper.save(new DynamicObject[] {record});
            // 登记主键
            archiveDto.setRecordId(record.getLong("id"));
            archiveDto.setRecord(record);
            // 设置卷／件信息,同步档案待装订库动态实体
            if ("RECORD_TYPE_VOLUME".equals(archiveDto.getRecordType())) {
                // The logs are keyed by the bill number and start with status VAR_1.
                ArchiveUtil.updateVolumeLog(archiveDto.getBillNo(), archiveDto.getVolumeIds(), EafcArcRecordVolLogConstant.Status.VAR_1.getValue());
            } else if ("RECORD_TYPE_FILE".equals(archiveDto.getRecordType())) {
                ArchiveUtil.updateFilesLog(archiveDto.getBillNo(), archiveDto.getFileIds(), EafcArcRecordVolLogConstant.Status.VAR_1.getValue());
            }

            return archiveDto.getBillNo();
        } else {
            // Without a first file no registration is saved, and the exception aborts the
            // operation.
            throw new KDBizException("登记归档失败,详情请查看日志");
        }
    }

    /** 
    * 
    * 异步处理文件登记文件
    * @param batchNum 批量号
    * @param rsIds 文件主键列表
    * @return 任务ID
    */ 
    private String createExportFileTask(String batchNum, List<Long> rsIds) {
        // The job gets the file ids under IDS, the batch number and the file record type, and it
        // runs as the current user and org.
        String taskId = "0";
        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("IDS", rsIds);
        taskParams.put("BATCH_NUM", batchNum);
        RequestContext context = RequestContext.get();
        taskParams.put("RECORD_TYPE", "RECORD_TYPE_FILE");
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByUserId(Long.parseLong(context.getUserId()));
        jobInfo.setRunByOrgId(context.getOrgId());
        jobInfo.setAppId("eafc_collect");
        jobInfo.setNumber("eafc_archive_file_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname("kd.eafc.collect.task.ArchiveRecordTask");
        // Concurrent runs are allowed, so several batches can be processed at once.
        jobInfo.setRunConcurrently(true);

        // The id returned by the scheduler replaces the initial "0".
        taskId = ScheduleServiceHelper.dispatch(jobInfo);
        return taskId;
    }

    /***
     *
     * 异步处理卷下档案登记及卷归档
     * @param batchNum 批量号
     * @param rsIds 卷主键列表
     * @return 任务ID
     */
    private String createExportVolumeTask(String batchNum, List<Long> rsIds) {
        String taskId = "0";
        Map<String, Object> taskParams = new HashMap<>();
        // The volume job uses the key VOLUME_IDS where the file job uses IDS; both run
        // ArchiveRecordTask, which tells them apart by RECORD_TYPE.
        taskParams.put("VOLUME_IDS", rsIds);
        // 当前登录人员ID
        RequestContext context = RequestContext.get();
        taskParams.put("RECORD_TYPE", "RECORD_TYPE_VOLUME");
        taskParams.put("BATCH_NUM", batchNum);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByUserId(Long.parseLong(context.getUserId()));
        jobInfo.setRunByOrgId(context.getOrgId());
        jobInfo.setAppId("eafc_collect");
        jobInfo.setNumber("eafc_archive_volume_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname("kd.eafc.collect.task.ArchiveRecordTask");
        jobInfo.setRunConcurrently(true);

        taskId = ScheduleServiceHelper.dispatch(jobInfo);
        return taskId;
    }




}
