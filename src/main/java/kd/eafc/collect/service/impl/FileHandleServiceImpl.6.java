package kd.eafc.collect.service.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.filecenter.service.FileCenterService;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import org.apache.commons.collections4.CollectionUtils;

public class FileHandleServiceImpl implements FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    private FileCenterService fileCenterService = new FileCenterService();


    @Override
    public void syncDocCenter(Map<String, Object> paramMap) {
        LOGGER.info("开始同步文档中心,参数:{}", paramMap.get("batchNumber"));
        Stopwatch stopwatch = Stopwatch.createStarted();
        // The tenant id is passed to the file center as the client identifier for every file of
        // the batch.
        String tenantId = RequestContext.get().getTenantId();
        try {
            QFilter voucherFilter = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"));
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
                    "id,eafc_file_sign,eafc_file_code,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename," +
                            "eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_doc_filefd",
                    voucherFilter.toArray());
            for (DynamicObject voucher : vouchers) {
                Object voucherId = voucher.get("id");
                // 凭证对象业务id
                String bizNo = StringUtil.join(new String[]{voucher.getString("eafc_file_sign"), "_", voucher.getString("eafc_file_code")});
                // 凭证文件
                DynamicObjectCollection voucherFiles = voucher.getDynamicObjectCollection("eafc_entryfile");
                // 凭证主文件
                DynamicObject voucherMainFile = voucherFiles.stream().filter(f -> StringUtil.equals(f.getString("eafc_filetype"), "1")).collect(Collectors.toList()).get(0);
                docSyncRelation(Arrays.asList(voucherMainFile.getString("eafc_doc_filefd")), tenantId, bizNo, "凭证", "主文件");
                // 凭证附件
                List<DynamicObject> voucherAppendFiles = voucherFiles.stream().filter(f -> StringUtil.equals(f.getString("eafc_filetype"), "2")).collect(Collectors.toList());
                docSyncRelation(voucherAppendFiles.stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList()), tenantId, bizNo, "凭证", "附件");
                // 凭证银行回单
                docSyncRelation(getVoucherBankList(voucherId), tenantId, bizNo, "凭证", "银行回单");
                // 凭证发票
                docSyncRelation(getVoucherInvoiceList(voucherId), tenantId, bizNo, "凭证", "发票");
                // 凭证关联单据
                DynamicObject[] bills = getVoucherBillList(voucherId);
                for (DynamicObject bill : bills) {
                    // 单据文件
                    DynamicObjectCollection billFiles = bill.getDynamicObjectCollection("eafc_entryfile");
                    // 单据主文件
                    DynamicObject billMainFile = billFiles.stream().filter(f -> StringUtil.equals(f.getString("eafc_filetype"), "1")).collect(Collectors.toList()).get(0);
                    // Bill files are filed under the voucher's bizNo, not the bill's own id, with
                    // one more directory level than the voucher's own files.
                    docSyncRelation(Arrays.asList(billMainFile.getString("eafc_doc_filefd")), tenantId, bizNo, "凭证", "单据", "主文件");
                    // 单据附件
                    List<DynamicObject> billAppendFiles = billFiles.stream().filter(f -> StringUtil.equals(f.getString("eafc_filetype"), "2")).collect(Collectors.toList());
                    docSyncRelation(billAppendFiles.stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList()), tenantId, bizNo, "凭证", "单据", "附件");
                    // 单据发票
                    docSyncRelation(getBillInvoiceList(bill.get("id")), tenantId, bizNo, "凭证", "单据", "发票");
                }
            }
        } catch (Exception e) {
            // Every failure is logged and swallowed here, so this method never throws. A failed
            // batch shows up only in the log, with the elapsed time still logged in finally.
            LOGGER.error("同步文档中心失败", e);
        } finally {
            stopwatch.stop();
            LOGGER.info("结束同步文档中心,耗时:{}s", stopwatch.elapsed(TimeUnit.SECONDS));
        }
    }

    // 获取凭证银行回单list
    private List<String> getVoucherBankList(Object voucherId) {
        QFilter voucherBankFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", "id,eafc_bankreceiptid", voucherBankFilter.toArray());

        // The receipts load ordered by createtime, so their files are listed in receipt creation
        // order.
        QFilter bankFilter = new QFilter("id", "in", Arrays.asList(voucherBanks).stream().map(o -> o.getString("eafc_bankreceiptid")).toArray());
        DynamicObject[] banks = BusinessDataServiceHelper.load("eafc_bank_receipt", "id,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl" + ",eafc_entryfile.eafc_doc_filefd",
                bankFilter.toArray(), "createtime");
        List<String> appendList = Lists.newArrayList();
        for (DynamicObject c : banks) {
            DynamicObjectCollection files = c.getDynamicObjectCollection("eafc_entryfile");
            appendList.addAll(files.stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList()));
        }
        return appendList;
    }

    // 获取凭证发票list
    private List<String> getVoucherInvoiceList(Object voucherId) {
        QFilter voucherInvoiceFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice", "id,eafc_invoiceid", voucherInvoiceFilter.toArray());

        QFilter invoiceFilter = new QFilter("id", "in", Arrays.asList(voucherInvoices).stream().map(o -> o.getString("eafc_invoiceid")).toArray());
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_doc_filefd", invoiceFilter.toArray(), "createtime");
        return Arrays.asList(invoices).stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList());
    }

    // 获取单据发票list
    private List<String> getBillInvoiceList(Object billId) {
        QFilter billInvoiceFilter = new QFilter("eafc_billid", "=", billId);
        DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice", "id,eafc_invoiceid", billInvoiceFilter.toArray());

        QFilter invoiceFilter = new QFilter("id", "in", Arrays.asList(billInvoices).stream().map(o -> o.getString("eafc_invoiceid")).toArray());
        DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_doc_filefd", invoiceFilter.toArray(), "createtime");
        return Arrays.asList(invoices).stream().map(o -> o.getString("eafc_doc_filefd")).collect(Collectors.toList());
    }

    // 获取凭证关联单据list
    private DynamicObject[] getVoucherBillList(Object voucherId) {
        QFilter voucherBillFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill", "id,eafc_billid", voucherBillFilter.toArray());

        QFilter billFilter = new QFilter("id", "in", Arrays.asList(voucherBills).stream().map(o -> o.getString("eafc_billid")).toArray());
        return BusinessDataServiceHelper.load("eafc_bill",
                "id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl" + ",eafc_entryfile.eafc_doc_filefd",
                billFilter.toArray(), "createtime");
    }

    /**
     * 文档关联关系同步
     *
     * @param fileFdList 文件fd
     * @param clientId   客户标识
     * @param bizNo      业务对象编号
     * @param bizType    业务对象
     * @param dirName    文件目录 层级
     */
    private void docSyncRelation(List<String> fileFdList, String clientId, String bizNo, String bizType, String... dirName) {
        // Empty lists are skipped, so a voucher without appendices, receipts or invoices makes no
        // file center call.
        if (CollectionUtils.isNotEmpty(fileFdList)) {
            fileCenterService.docCpBatchFile(fileFdList, clientId, bizNo, bizType, dirName);
        }
    }

    // 根据增量生成编码：首字母由千位数决定，后接三位数字
    private String getGeneralCode(Long increment) {
        // Example: 5 gives count 0, remain 5, 'A' and "0005", so "A005". 1234 gives count 1,
        // remain 234, 'B' and "000235", so "B235". Only increments below 26000 keep the first
        // character between 'A' and 'Z'.
        int count = (int) (increment / 1000L);
        int remain = (int) (increment % 1000L);
        // 65 is 'A' in ASCII, so each full thousand moves the letter on by one.
        char firstString = (char) (count + 65);
        String generalCode = "000" + (count + remain);
        return firstString + generalCode.substring(generalCode.length() - 3, generalCode.length());
    }

    // 获取业务类型
    private DynamicObject getBusinessType(Integer businessType) {
        // Loads from cache by the business type number, so repeated lookups of the same type need
        // not reach the database.
        QFilter qFilter = new QFilter("eafc_businesstype", "=", businessType);
        return BusinessDataServiceHelper.loadSingleFromCache("eafc_business_type",
                EafcUtil.getAllFieldSql("eafc_business_type", new String[0]), qFilter.toArray());
    }


    /**
     * 往质检批次表插入数据
     */
    private void addInspectBatch(Map<String, Object> paramMap, String filePath, String fileName, String rearchflag) {
        // rearchflag "addnew" maps to type 1 and "update" to type 2. Any other value, including
        // null, maps to 3. paramMap must hold a DynamicObject under businessType. Any failure,
        // including a failed cast, is logged below and the batch row is not written.
        try {
            // 创建质检批次表
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_inspect_batch");
            // 核算组织
            dynamicObject.set("org", paramMap.get("orgId"));
            // 批次号
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            // 会计期间
            dynamicObject.set("eafc_period", DateUtils.parseDate(paramMap.get("period")));
            // 所属业务单元
            dynamicObject.set("eafc_business", ((DynamicObject) paramMap.get("businessType")).get("id"));
            // 采集类型
            dynamicObject.set("eafc_xml_type", "addnew".equals(rearchflag) ? "1" : ("update".equals(rearchflag) ? "2" : "3"));
            // 文件路径
            dynamicObject.set("eafc_xml_path", filePath);
            // 文件名称
            dynamicObject.set("eafc_xml_name", fileName);
            // 数据来源
            dynamicObject.set("eafc_datasource", paramMap.get("dataSource"));
            dynamicObject.set("eafc_is_delete", "1");

            // 执行保存操作,插入质检批次表
            SaveServiceHelper.saveOperate("eafc_inspect_batch", new DynamicObject[]{dynamicObject}, OperateOption.create());
        } catch (Exception e) {
            LOGGER.error("插入质检批次失败", e);
        }
    }


    /**
     * 保存接收日志
     */
    private void taskStart(Map<String, Object> paramMap) throws Exception {
        try {
            // The batch number keys the log. If a log already exists, its id is reused and that
            // record is left unchanged, so repeating a batch creates no second log.
            QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
            //查询批次是否已存在
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_log", "id", qFilter.toArray());
            if (null != dynamicObject) {
                //如果数据存在 则直接获取接收日志id
                paramMap.put("logId", dynamicObject.get("id"));
                return;
            }
            //创建接收日志
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_log");
            // orgId and arcOrgId must be non-null Longs. Otherwise the cast or unboxing throws,
            // and the catch below logs it and rethrows it.
            long orgId = (Long) paramMap.get("orgId");
            long arcOrgId = (Long) paramMap.get("arcOrgId");
            // The planned totals come from the counts map under the keys mainCount, appendCount
            // and refbillCount. All ok and fail counters start at zero.
            Map<String, Integer> fileAndRefbillCount = getFileAndRefbillCount(paramMap);
            dynamicObject.set("org", orgId);
            // 档案组织
            dynamicObject.set("eafc_arcorg", arcOrgId);
            // 账簿类型
            dynamicObject.set("eafc_book_type", paramMap.get("bookType"));
            // 基础档案
            dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
            dynamicObject.set("eafc_batch_num", paramMap.get("batchNumber"));
            dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
            dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_10.getValue());
            dynamicObject.set("eafc_progress", "-");
            dynamicObject.set("eafc_total", 0);
            dynamicObject.set("eafc_fail", 0);

            dynamicObject.set("eafc_main_count", fileAndRefbillCount.get("mainCount"));
            dynamicObject.set("eafc_main_ok_count", 0);
            dynamicObject.set("eafc_main_fail_count", 0);

            dynamicObject.set("eafc_append_count", fileAndRefbillCount.get("appendCount"));
            dynamicObject.set("eafc_append_ok_count", 0);
            dynamicObject.set("eafc_append_fail_count", 0);

            dynamicObject.set("eafc_refbill_count", fileAndRefbillCount.get("refbillCount"));
            dynamicObject.set("eafc_ref_ok_count", 0);
            dynamicObject.set("eafc_ref_fail_count", 0);

            dynamicObject.set("eafc_bytediffer_count", 0);
            // 设置创建人为归档人
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            // Only the exact value "integrate" gives source 2. Any other data source, or none,
            // gives 1.
            dynamicObject.set("eafc_source_system", !"integrate".equals(paramMap.get("dataSource")) ? "1" : "2");
            dynamicObject.set("createtime", new Date());

            OperationResult result = SaveServiceHelper.saveOperate("eafc_archive_log", new DynamicObject[]{dynamicObject}, OperateOption.create());
            // Validation messages are joined with commas. If there are none, the exception carries
            // an empty message.
            if (!result.isSuccess()) {
                List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
                String errMsg = "";
                if (validateInfos.size() > 0) {
                    List<String> collect = validateInfos.stream().map(i -> i.getMessage()).collect(Collectors.toList());
                    errMsg = StringUtil.join(collect, ",");
                }
                throw new Exception(errMsg);
            }
            // Exactly one object is saved, so the first success id is the new log id. Callers read
            // it back from paramMap as logId.
            LOGGER.info("保存接收日志成功:{}", result.getSuccessPkIds().get(0));
            paramMap.put("logId", result.getSuccessPkIds().get(0));
        } catch (Exception e) {
            LOGGER.error("保存接收日志失败", e);
            // The exception is rethrown after logging, so callers see that the receive log failed.
            throw e;
        }
    }

    public static void autoVolume(Map<String, Object> paramMap) {
        String batchNumber = (String) paramMap.get("batchNumber");
        Long orgId = (Long) paramMap.get("orgId");
        Long bookTypeId = (Long) paramMap.get("bookType");
        String inputPeriod = (String) paramMap.get("period");
        // Without a matching archive organization, the method returns before any volume is
        // updated.
        DynamicObject arcOrg = QueryUtil.getDynamicObjectOrId("eafc_arc_org", paramMap.get("arcOrgId"));
        if (arcOrg == null) {
            LOGGER.info("业务组织没有对应的归档组织,自动组卷取消 批次号:{}", batchNumber);
            return;
        }
        // 归档组织
        long arcOrgId = arcOrg.getLong("id");
        String autoVolumeWl = ConfigHelper.getValue("PARAMS_AUTO_VOLUME_WL");
        LOGGER.info("进入更新组卷信息方法 批次号:{}", batchNumber);
        //更新组卷信息
        QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber)
                .and("eafc_business", "is not null", null)
                .and("eafc_arcorg.id", "=", arcOrg.getPkValue())
                .and("eafc_volume_relationid", "!=", 0L)
                .and("eafc_volume_relationid", "is not null", 0L)
                // 账簿类型过滤
                .and("eafc_book_type.id", "=", bookTypeId);
        // Volumes already linked to this batch's bills are refreshed before any new grouping runs,
        // limited to this archive organization and book type.
        List<Long> volumeIds = CollectionUtil.convertToLongList(QueryUtil.queryId("eafc_base_bill", "eafc_volume_relationid", fileFilter.toArray()));
        IVolumeService volumeService = new VolumeServiceImpl();
        volumeService.updateVolumeInfo(volumeIds);
        LOGGER.info("完成组卷信息更新 批次号:{}", batchNumber);

        // Only a config value of "true", in any letter case, selects the old path. A missing or
        // any other value runs the helpers below.
        if ("true".equalsIgnoreCase(autoVolumeWl)) {
            /* 走旧的自动组卷逻辑 */
            autoVolumeOld(paramMap);
        } else {
            LOGGER.info("进入自动组卷 批次号:{}", batchNumber);
            QFilter beforeFilter = new QFilter("eafc_batchnum", "=", batchNumber);
            AutoVolumeHelper helperPz = new AutoVolumeHelper(arcOrgId, bookTypeId, "PZ", batchNumber, EafcVolumeConstant.VolumeMode.VAR_1.getValue());
            AutoVolumeHelper helperMxz = new AutoVolumeHelper(arcOrgId, bookTypeId, "MXZ", batchNumber, EafcVolumeConstant.VolumeMode.VAR_1.getValue());
            AutoVolumeHelper helperZz = new AutoVolumeHelper(arcOrgId, bookTypeId, "ZZ", batchNumber, EafcVolumeConstant.VolumeMode.VAR_1.getValue());
            // The three helpers run in turn with the same batch filter, for PZ, then MXZ, then ZZ.
            helperPz.autoVolume(beforeFilter);
            helperMxz.autoVolume(beforeFilter);
            helperZz.autoVolume(beforeFilter);
            LOGGER.info("自动组卷完成 批次号:{}", batchNumber);
        }

    }

}
