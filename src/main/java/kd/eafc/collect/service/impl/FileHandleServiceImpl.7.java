package kd.eafc.collect.service.impl;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

public class FileHandleServiceImpl implements FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * 自动组卷
     */
    private synchronized static void autoVolumeOld(Map<String, Object> paramMap) {
        //是否启用自动组卷
        String autoVolumeWl = ConfigHelper.getValue("PARAMS_AUTO_VOLUME_WL");
        String batchNumber = (String) paramMap.get("batchNumber");
        LOGGER.info("判断是否自动组卷 批次号:{}", batchNumber);
        Long orgId = (Long) paramMap.get("orgId");
        Long arcorgId = (Long) paramMap.get("arcorgId");
        Long bookTypeId = (Long) paramMap.get("bookType");
        String inputPeriod = (String) paramMap.get("period");
        // Auto-volume runs only when the config value equals "true", ignoring case. Any other
        // value, including a missing one, returns at once.
        if (!"true".equalsIgnoreCase(autoVolumeWl)) {
            return;
        }
        AtomicBoolean havAutoVolume = new AtomicBoolean(false);
        LOGGER.info("进入组卷方法 批次号:{}", batchNumber);
        String[] filterBusinessList = {"PZ"};
        List<String> filterDataStatus = Collections.singletonList(EafcBaseBillConstant.DataStauts.VAR_12.getValue());
        //按批次号、组织、账簿类型查询尚未组卷的凭证
        QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber)
                .and("eafc_business", "is not null", null)
                .and("eafc_business.number", "in", filterBusinessList)
                .and("org.id", "=", orgId)
                .and("eafc_book_type.id", "=", bookTypeId)
                .and("eafc_data_stauts", "in", filterDataStatus)
                .and(new QFilter("eafc_volume_relationid", "=", 0L).or("eafc_volume_relationid", "is null", 0L));
        // Only PZ vouchers of this batch, org and book type are selected, with data status VAR_12
        // and a volume link of 0 or null. If none match, nothing is logged or changed.
        List<DynamicObject> periodList = QueryServiceHelper.query("eafc_voucher", "id,eafc_period,eafc_business.id,eafc_data_stauts,eafc_voucher_type,eafc_source_system", fileFilter.toArray());
        if (periodList.isEmpty()) {
            return;
        }
        List<Long> voucherIds = periodList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());

        // 更新日志回填进度
        DataPagerExecHelper<Long> vouDataHelper = new DataPagerExecHelper<>(voucherIds, 1000, new HashMap<>());
        // Archive log progress is reset to "0%" in pages of 1000 voucher ids before any volume is
        // built.
        vouDataHelper.execProvidePager(new IDataPagerExec<Long>() {
            @Override
            public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                //更新归档日志状态
                ArchiveUtil.taskUpdate("0%", EafcArchiveLogConstant.Status.VAR_8.getValue(), batchNumber, pageList);
            }
        });

        //获取业务标识为记账凭证的业务类型
        DynamicObject[] businessTypes = BusinessDataServiceHelper.load("eafc_business_type", "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,eafc_category,eafc_fcategory_code,eafc_businessname,eafc_storage_period,eafc_frecords_code,eafc_fuseing,eafc_fis_system,eafc_billid,eafc_businesstype,eafc_identification,eafc_businesscode,eafc_radiogroupfield,eafc_archive,fpy_layout_pre,fpy_layout_file,fpy_layout_report,fpy_layout_cateview,fpy_im_template,fpy_layout_volume", new QFilter[]{new QFilter("number", "=", "PZ")});
        //根据凭证类型、来源系统、期间分组
        Long busId = (Long) businessTypes[0].getPkValue();
        // The group key is voucher type, source system and period as yyyy-MM, joined by ':'. Each
        // key gets one volume. A voucher type or source system holding ':' would shift the parts
        // read by the split below.
        Map<String, List<DynamicObject>> groupTypeMap = periodList.stream().collect(Collectors.groupingBy(item -> item.getString("eafc_voucher_type") + ":" + item.getString("eafc_source_system") + ":" + DateUtils.format(item.getDate("eafc_period"), "yyyy-MM")));
        //进行组卷
        Set<String> typeSrcGroup = groupTypeMap.keySet();
        for (String typeSrc : typeSrcGroup) {
            String[] voucherTypeSrc = typeSrc.split(":");
            String voucherType = voucherTypeSrc[0];
            String system = voucherTypeSrc[1];
            String periodStr = inputPeriod;
            // String.split drops trailing empty parts, so a key like "V:S:" with a blank period
            // gives only two parts. In that case, or when the third part is blank, the period
            // passed in paramMap is used instead.
            if (voucherTypeSrc.length > 2 && StringUtil.isNotBlank(voucherTypeSrc[2])) {
                periodStr = voucherTypeSrc[2];
            }
            String[] splitDate = periodStr.split("-");
            List<DynamicObject> typeList = groupTypeMap.get(typeSrc);
            Map<String, Object> paramsMap = new HashMap<>();
            //通过组织、账簿类型获取档案方案
            CategoryManagerHelper helper = new CategoryManagerHelper(orgId, bookTypeId);
            CategoryScheme categoryScheme = helper.defaultScheme();
            DynamicObject volumeObj = createVolumeOld(splitDate, categoryScheme, busId, orgId, arcorgId, bookTypeId, voucherType, system);
            havAutoVolume.set(true);
            //修改单据的案卷关联关系、文件状态、数据状态
            DataPagerExecHelper<DynamicObject> dataHelper = new DataPagerExecHelper<>(typeList, 1000, paramsMap);
            dataHelper.execProvidePager(new IDataPagerExec<DynamicObject>() {
                @Override
                public void pageProvideList(List<DynamicObject> pageList, Map<String, Object> params, int start, int end) {
                    List<Long> billIds = pageList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                    // The query rows carry only a few fields, so each page of bills is loaded
                    // again with every field written here.
                    DynamicObject[] baseBillArr = BusinessDataServiceHelper.load("eafc_base_bill",
                            "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status," + "eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status", new QFilter[]{new QFilter("id", "in", billIds)});
                    Arrays.stream(baseBillArr).forEach(item -> {
                        item.set("eafc_volume_relationid", volumeObj.getPkValue());
                        item.set("eafc_volume", volumeObj.getString("eafc_eafc_volume"));
                        item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());

                        // These config flags are read again for every bill.
                        boolean autoSign = ConfigHelper.getSysConfig("eafc_auto_sign");
                        boolean openSign = ConfigHelper.getSysConfig("eafc_open_sign");

                        // Sign status is set only when auto-sign is on or signing is off. Entity
                        // status "2" always becomes sign status "1". Entity status "1" becomes "2"
                        // only when no sign status is set yet, so an existing one is kept.
                        if (autoSign || !openSign) {
                            if ("2".equals(item.getString("eafc_entity_status"))) {
                                item.set("eafc_sign_status", "1");
                            }
                            if ("1".equals(item.getString("eafc_entity_status")) && StringUtils.isEmpty(item.getString("eafc_sign_status"))) {
                                item.set("eafc_sign_status", "2");
                            }
                        }
                    });
                    VolumeUtil.syncBaseBillData(baseBillArr);
                    BehaviorSaveService.saveBehavior(baseBillArr, FpyBehaviorLogConstant.Behavior.VAR_4.getValue());
                }
            });

            //修改案卷状态
            volumeObj.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
            // The volume is saved with the new status only after every page of bills has been
            // linked to it. If that save fails, the bills are unlinked again below, but the volume
            // object stays as createVolumeOld left it.
            OperationResult volumeOpResult = OperationServiceHelper.executeOperate("save", "eafc_volume", new DynamicObject[]{volumeObj}, OperateOption.create());
            if (!volumeOpResult.isSuccess()) {
                List<IOperateInfo> validateInfos = volumeOpResult.getAllErrorOrValidateInfo();
                String errMsg = "";
                if (validateInfos.size() > 0) {
                    List<String> collect = validateInfos.stream().map(item -> {
                        return item.getMessage();
                    }).collect(Collectors.toList());
                    errMsg = StringUtil.join(collect, ",");
                }
                LOGGER.warn("调用案卷保存操作失败,开始回滚文件状态! " + "原因:" + errMsg);

                //回滚文件状态
                dataHelper = new DataPagerExecHelper<>(typeList, 1000, new HashMap<>());
                dataHelper.execProvidePager(new IDataPagerExec<DynamicObject>() {
                    @Override
                    public void pageProvideList(List<DynamicObject> pageList, Map<String, Object> params, int start, int end) {
                        List<Long> billIds = pageList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                        DynamicObject[] baseBillArr = BusinessDataServiceHelper.load("eafc_base_bill",
                                "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status," + "eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status", new QFilter[]{new QFilter("id", "in", billIds)});
                        Arrays.stream(baseBillArr).forEach(item -> {
                            // 0 is the same "not linked to a volume" value that the selection
                            // filter checks. The sign status is cleared whatever it held before
                            // linking.
                            item.set("eafc_volume_relationid", 0L);
                            item.set("eafc_volume", null);
                            item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                            item.set("eafc_sign_status", "");
                        });
                        VolumeUtil.syncBaseBillData(baseBillArr);
                    }
                });
                LOGGER.warn("回滚文件状态成功! 批次号:{}", batchNumber);
            } else {
                LOGGER.info("成功组卷 批次号:{},卷号:{}", batchNumber, volumeObj.getString("eafc_eafc_volume"));
            }
        }

        // Both outcomes are logged at warn level. The flag is set as soon as one group reaches
        // volume creation.
        if (havAutoVolume.get()) {
            LOGGER.warn("组卷结束,有进入组卷方法! 批次号:{}", batchNumber);
        } else {
            LOGGER.warn("组卷结束,没有进入组卷方法! 批次号:{}", batchNumber);
        }
    }

    private static DynamicObject createVolumeOld(String[] splitDate, CategoryScheme scheme, Long busId, Long orgId, Long arcorgId, Long bookTypeId, String voucherType, String system) {
        //是否存在默认案卷
        CategorySchemeRow schemeRow = scheme.getCategorySchemeRowByBusId(busId);
        ManagementStandard manager = scheme.getManagementStandard(busId);
        DynamicObject busDyObj = schemeRow.getBusDyObj();
        Calendar yearCal = DateUtils.getCalendar(new Date());
        // Calendar months count from 0, so index 1 is February: the year date is February 1 of the
        // parsed year at 01:00, with seconds and milliseconds left from the current time. A new
        // volume gets this date as its year, and as its period when no month is given.
        yearCal.set(Integer.parseInt(splitDate[0]), 1, 1, 1, 0);
        //期间所在年份
        Date year = yearCal.getTime();
        int month = 0;
        if (splitDate.length > 1 && StringUtil.isNotBlank(splitDate[1])) {
            month = Integer.parseInt(splitDate[1]);
        }
        String cateNum = busDyObj.getString("eafc_category.number");
        long categoryId = busDyObj.getLong("eafc_category.id");
        String busNum = busDyObj.getString("number");
        String cycleVal = VolumeUtil.getCycleStr(cateNum, busNum, month);
        QFilter cycleFilter = VolumeUtil.getCycleFilter(busNum, year, cycleVal);
        List<DynamicObject> categoryVolumes = VolumeUtil.getSystemInputVolumesOld(new ArrayList<>(), cycleFilter, orgId, bookTypeId, busId, voucherType, system);

        DynamicObject volumeObject = null;
        if (!categoryVolumes.isEmpty()) {
            // If several volumes match the cycle filter, the last one in the returned list is
            // reused. A new volume is created and saved only when none match.
            volumeObject = categoryVolumes.get(categoryVolumes.size() - 1);
        } else {
            String volumeNo = manager.getVolumeNum(null, null);
            SchemeBookDto bookNum = schemeRow.getBookNum(year, cycleVal, null);
            //创建默认案卷
            volumeObject = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
            volumeObject.set("eafc_voucher_type", voucherType);
            volumeObject.set("eafc_source_system", system);
            volumeObject.set("eafc_org", orgId);
            volumeObject.set("eafc_arcorg", arcorgId);
            volumeObject.set("eafc_eafc_book_type", bookTypeId);
            volumeObject.set("eafc_eafc_business", busDyObj);
            Calendar periodCal = Calendar.getInstance();
            periodCal.setTime(year);
            if (month != 0) {
                // A month part of 03 gives Calendar index 2, which is March. With no month part,
                // month stays 0 and the period keeps the year date's month.
                periodCal.set(Calendar.MONTH, month - 1);
            }
            volumeObject.set("eafc_eafc_period", periodCal);
            volumeObject.set("eafc_year", year);
            // JB stores the cycle value as the quarter, BNB as the half-year, and every other
            // business number as the month.
            if ("JB".equals(busNum)) {
                volumeObject.set("eafc_quarter", cycleVal);
            } else if ("BNB".equals(busNum)) {
                volumeObject.set("eafc_halfyear", cycleVal);
            } else {
                volumeObject.set("eafc_month", cycleVal);
            }
            volumeObject.set("eafc_eafc_basedatafield", categoryId);
            volumeObject.set("eafc_eafc_volume", volumeNo);
            volumeObject.set("eafc_book", bookNum.getBookNum());
            volumeObject.set("eafc_book_total", bookNum.getBookTotal());
            // A new volume starts at status "1". The caller sets VAR_2 and saves it again once its
            // bills are linked.
            volumeObject.set("eafc_volume_stauts", "1");
            volumeObject.set("eafc_volume_time", new Date());
            volumeObject.set("eafc_volume_user", RequestContext.get().getUserName());
            volumeObject.set("eafc_eafc_encrypt_type", 2);
            volumeObject.set("eafc_eafc_eafc_entity_status", 1);
            volumeObject.set("eafc_eafc_open_log", 1);
            volumeObject.set("eafc_eafc_storage_period", busDyObj.get("eafc_storage_period"));
            volumeObject.set("billstatus", "A");
            //保存案卷
            EafcUtil.save(volumeObject);
        }
        return volumeObject;
    }

    /**
     * 归档完成
     *
     * @param paramMap
     */
    private void taskEnd(Map<String, Object> paramMap) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
        dynamicObject.set("eafc_progress", "100%");
        QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter1.toArray(), null, -1);
        List<DynamicObject> dynamicObjects = Lists.newArrayList();
        // The ids are queried in chunks of at most 10000 per IN filter. Each chunk is removed from
        // the key list until it is empty.
        while (primaryKeys.size() > 0) {
            if (primaryKeys.size() < 10000) {
                dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log", "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name,eafc_business.number", new QFilter[]{new QFilter("id", "in", primaryKeys)}));
                break;
            }
            List<Object> subPrimaryKeys = primaryKeys.subList(0, 10000);
            dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log", "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name,eafc_business.number", new QFilter[]{new QFilter("id", "in", subPrimaryKeys)}));
            primaryKeys.removeAll(subPrimaryKeys);
        }
        //非失败
        Map<Long, List<DynamicObject>> collect = dynamicObjects.stream().filter(dynamicObject1 -> !EafcArchiveLogConstant.Status.VAR_3.getValue().equals(dynamicObject1.getString("eafc_status")) && !EafcArchiveLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status"))).collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
        StringBuilder desc = new StringBuilder();
        // Business id 0 is left out, and the groups are listed in ascending id order. For example,
        // A with 3 rows and B with 2 rows gives "A[3件],B[2件]" after the leading comma is cut.
        List<Long> list = collect.keySet().stream().filter(key -> key != 0).sorted().collect(Collectors.toList());
        for (Long key : list) {
            desc.append(",").append(collect.get(key).get(0).getString("eafc_business.name")).append("[")
                    .append(collect.get(key).size())
                    .append("件]");
        }
        dynamicObject.set("eafc_desc", desc.length() > 0 ? desc.substring(1) : "");
        // The total includes failed rows, so the fail count is the total minus the successful
        // rows.
        dynamicObject.set("eafc_total", dynamicObjects.size());
        List<DynamicObject> successList = dynamicObjects.stream().filter(dynamicObject1 -> !EafcArchiveLogConstant.Status.VAR_3.getValue().equals(dynamicObject1.getString("eafc_status")) && !EafcArchiveLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status"))).collect(Collectors.toList());
        long failCount = dynamicObjects.size() - successList.size();
        dynamicObject.set("eafc_fail", failCount);
        //归档
        if (!"delete".equalsIgnoreCase(paramMap.get("rearchflag").toString())) {
            // The status is VAR_2 if at least one row succeeded; otherwise it is VAR_3.
            dynamicObject.set("eafc_status", successList.size() > 0 ? EafcArchiveLogConstant.Status.VAR_2.getValue() : EafcArchiveLogConstant.Status.VAR_3.getValue());
            // FP rows of any status are added to the stored main count. The ok count uses
            // successful rows of every business, so the fail count can come out negative.
            int mainCount = dynamicObject.getInt("eafc_main_count") + Integer.parseInt(dynamicObjects.stream().filter(dynamicObject1 -> "FP".equals(dynamicObject1.getString("eafc_business.number"))).count() + "");
            //单据数量
            dynamicObject.set("eafc_main_count", mainCount);
            //单据归档成功数量
            dynamicObject.set("eafc_main_ok_count", successList.size());
            int i = mainCount - successList.size();
            dynamicObject.set("eafc_main_fail_count", i);

            List<Long> billids = successList.stream().map(success -> success.getLong("eafc_billid")).collect(Collectors.toList());
            int appendOkCount = 0;
            // Bills are counted in chunks of 10000 ids. A bill counts when it has an entry file of
            // type "2" whose source is a single space.
            while (billids.size() > 0) {
                if (billids.size() < 10000) {
                    //文件类型为2且文件来源为空白的附件数量
                    appendOkCount += ORM.create().
                            queryDataSet(this.getClass().getName(), "eafc_base_bill", "id",
                                    new QFilter[]{new QFilter("id", "in", billids),
                                            new QFilter("eafc_entryfile.eafc_filetype", "=", "2"),
                                            new QFilter("eafc_entryfile.eafc_file_source", "=", " ")}
                            ).count("id", false);
                    break;
                }
                List<Long> subBillids = billids.subList(0, 10000);
                appendOkCount += ORM.create().
                        queryDataSet(this.getClass().getName(), "eafc_base_bill", "id",
                                new QFilter[]{new QFilter("id", "in", subBillids),
                                        new QFilter("eafc_entryfile.eafc_filetype", "=", "2"),
                                        new QFilter("eafc_entryfile.eafc_file_source", "=", " ")}
                        ).count("id", false);
                billids.removeAll(subBillids);
            }
            //附件归档成功、失败数量
            dynamicObject.set("eafc_append_ok_count", appendOkCount);
            // The append fail count is the stored append count minus the ok count from this batch.
            dynamicObject.set("eafc_append_fail_count", dynamicObject.getInt("eafc_append_count") - appendOkCount);

            //成功关联凭证、单据数量
            int voucherBillCount = ORM.create().
                    queryDataSet(this.getClass().getName(), "eafc_voucher_bill", "id",
                            new QFilter[]{new QFilter("eafc_voucherid", "!=", 0L)
                                    , new QFilter("eafc_billid", "!=", 0L)
                                    , new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))}
                    ).count("id", false);

            int voucherBankCount = ORM.create().
                    queryDataSet(this.getClass().getName(), "eafc_voucher_bank_receipt", "id",
                            new QFilter[]{
                                    new QFilter("eafc_voucherid", "!=", 0L)
                                    , new QFilter("eafc_bankreceiptid", "!=", 0L)
                                    , new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                            }
                    ).count("id", false);
            int billBankCount = ORM.create().
                    queryDataSet(this.getClass().getName(), "eafc_bill_bank_receipt", "id",
                            new QFilter[]{
                                    new QFilter("eafc_billid", "!=", 0L)
                                    , new QFilter("eafc_bankreceiptid", "!=", 0L)
                                    , new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
                            }
                    ).count("id", false);
            dynamicObject.set("eafc_ref_ok_count", voucherBillCount + voucherBankCount + billBankCount);
            //关联失败凭证、单据数量
            dynamicObject.set("eafc_ref_fail_count", dynamicObject.getInt("eafc_refbill_count") - (voucherBillCount + voucherBankCount + billBankCount));
        } else {
            // On delete, the status is VAR_5 if any row succeeded, otherwise VAR_6. No counts
            // other than the total, fail and desc fields are updated.
            dynamicObject.set("eafc_status", successList.size() > 0 ? EafcArchiveLogConstant.Status.VAR_5.getValue() : EafcArchiveLogConstant.Status.VAR_6.getValue());
        }
        SaveServiceHelper.saveOperate("eafc_archive_log", new DynamicObject[]{dynamicObject}, OperateOption.create());
    }
}
