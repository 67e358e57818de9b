/*
 * Inspects archived vouchers, bills and invoices against inspection plans and records the
 * findings. A batch run pages through a batch's saved registration records ten at a time. For each
 * page it either checks the vouchers against the first plan whose range conditions match, or logs
 * the page as passing when its business type is not 1. Outcomes go to the standard inspect log,
 * the voucher's check status and the base bill, and the batch totals are counted last.
 * Single-record entry points return problem text directly, where an empty string means every
 * enabled check passed.
 */
package kd.eafc.collect.common.service.inspect.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractDoInspect;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Plans are reloaded on every public call and passed down as maps keyed by plan id, so no
 * inspection state is kept between calls beyond the shared attachment file service.
 */
public class BusinessInspect extends AbstractDoInspect {

    private static final Log logger = LogFactory.getLog(BusinessInspect.class);

    /**
     * Attachment file service shared by all instances, used only by doInvoiceCheck to test whether
     * an invoice's resolved download path exists.
     */
    private final static FileService fileService = FileServiceFactory.getAttachmentFileService();

    private final static String TEMP_FILE_PATH = "TEMP_FILE_PATH";

    /**
     * Walks the batch with keyset paging: each query is ordered by the file pk ascending and
     * capped at 10 rows, and each later query adds pk > last pk seen. Example: pks 1 to 23 give
     * pages 1-10, 11-20 and 21-23, then an empty result that ends the loop.
     */
    @Override
    public void doInsepect(InspectInfo inspectInfo) {

        // Plans are loaded once here and reused for every page, so a plan change during the run
        // does not affect the pages still to come.
        Map<Object, List<DynamicObject>> inspectProjectMap = getInspectProjectMapByVoucher(inspectInfo);

        QFilter qFilter = new QFilter("billno", "=", inspectInfo.getBatchNo());
        int index = 1;
        int pageSize = 10;
        QFilter qFilter2 = null;
        QFilter[] qFilters1 = null;
        QFilter[] qFilters = new QFilter[]{qFilter};
        // The first page is filtered only by the batch number, and later pages add the lower pk
        // bound built from the previous page.
        DynamicObjectCollection data = QueryServiceHelper.query("eafc_record_save", "id,eafc_file.id,eafc_file.eafc_file_pkid", qFilters, "eafc_file.eafc_file_pkid", pageSize);
        while (!data.isEmpty()) {
           logger.info("登记质检开始处理第{}个批次", index);
            List<Object> fids = new ArrayList<>();
            for (DynamicObject dynamicObject : data) {
                // 获取原凭证id
                Object  fid = dynamicObject.get("eafc_file.eafc_file_pkid");
                fids.add(fid);
            }
            // Because rows come back sorted by this pk, the last row holds the largest pk of the
            // page, which becomes the exclusive lower bound of the next query.
            Object  lastFid = data.get(data.size() - 1).get("eafc_file.eafc_file_pkid");
            // Handles one non-empty page, writing one log row per voucher or bill before the next
            // page is fetched.
            doInsepect(inspectInfo, inspectProjectMap, fids);
            index++;
            qFilter2 = new QFilter("eafc_file.eafc_file_pkid", ">", lastFid);
            qFilters1 = new QFilter[]{qFilter, qFilter2};
            data = QueryServiceHelper.query("eafc_record_save", "id,eafc_file.id,eafc_file.eafc_file_pkid", qFilters1, "eafc_file.eafc_file_pkid", pageSize);
        }
        // Must run after the loop, since the totals are counted from the log rows that the page
        // handling has just saved.
        coutInspectInfo(inspectInfo);
    }

    /**
     * 实时检查凭证单据
     * @param pkValue
     */
    public String doInspectSingle(InspectInfo inspectInfo, Object pkValue) {

        // The real-time voucher check loads plans on each call and, unlike the batch run, writes
        // no inspect log and changes no check status.
        Map<Object, List<DynamicObject>> inspectProjectMap = getInspectProjectMapByVoucher(inspectInfo);

        // Includes the entry fields so that plan conditions on fields prefixed with
        // eafc_entryentity can be evaluated by getRangeProjectId.
        String properties = "id,eafc_uniqueid,eafc_business,eafc_file_code," +
                "eafc_file_sign,eafc_volume,eafc_archivenum,eafc_vouchernum," +
                "eafc_voucher_type," +
                "eafc_account_date," +
                "eafc_entryentity.eafc_account_code,eafc_entryentity.eafc_account_name," +
                "eafc_entryentity.eafc_abstract,eafc_entryentity.eafc_cost_center," +
                "eafc_entryentity.eafc_debit,eafc_entryentity.eafc_credit," +
                "eafc_entryentity.eafc_account_dimensions,eafc_check_status," +
                "eafc_creater,eafc_source_system";
        DynamicObject voucherObject = BusinessDataServiceHelper.loadSingle(pkValue,"eafc_voucher",properties);
        if (null != voucherObject) {
            Long voucherId = voucherObject.getLong("id");
            String voucherNum = voucherObject.getString("eafc_vouchernum");
            String voucherType = voucherObject.getString("eafc_voucher_type");
            // Returns the id of the first plan whose every range condition holds for this voucher,
            // or null when none does.
            Long rangeProjectId = getRangeProjectId(voucherObject, inspectProjectMap);
            if (null != rangeProjectId) {
                logger.info("开始处理凭证{}，{}，{}", voucherId, voucherType, voucherNum);
                // Returns null when the voucher is missing or matches no plan. docheck itself does
                // not return null.
                return docheck(voucherObject, inspectProjectMap.get(rangeProjectId).get(0));
            } else {
               logger.info("数据不在质检范围内{},{}", voucherType,voucherNum);
            }
        }
        return null;
    }

    /**
     * 实时检查发票
     * @param pkValue
     */
    public String doInvoiceSingle(InspectInfo inspectInfo, Object pkValue) {

        // Only the file fields are loaded, because the invoice check depends on download_url alone
        // and uses no plan.
        String properties = "id,eafc_file_code,eafc_file_sign,file_name, download_url";
        DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle(pkValue,"eafc_invoice",properties);
        if (null != invoiceObject) {
            Long invoiceId = invoiceObject.getLong("id");
            String invoiceCode = invoiceObject.getString("eafc_file_code");
            String invoiceSign = invoiceObject.getString("eafc_file_sign");
                logger.info("开始处理发票{}，{}，{}", invoiceId, invoiceCode, invoiceSign);
                // Returns an empty string when a file exists at the resolved download path,
                // otherwise the missing-URL or missing-file message.
                return doInvoiceCheck(invoiceObject);
        }
        // A missing invoice yields a fixed message rather than null, unlike the voucher and bill
        // variants, which return null in that case.
        return "发票已被删除。";
    }

    /**
     * 实时检查单据
     * @param pkValue
     */
    public String doBillSingle(InspectInfo inspectInfo, Object pkValue) {

        // Bill plans are those with plan class bill, read as flat query rows so that each
        // condition row becomes its own object.
        Map<Object, List<DynamicObject>> inspectProjectMap = getInspectProjectMapByBill(inspectInfo);

        // Loads the full bill without a field list, because plan conditions may name any bill
        // field read by getBillProjectId.
        DynamicObject eafcBill = BusinessDataServiceHelper.loadSingle(pkValue,"eafc_bill");
        if (null != eafcBill) {
            Long billId = eafcBill.getLong("id");
            String uniqueid = eafcBill.getString("eafc_uniqueid");
            String billno = eafcBill.getString("eafc_billno");
            String billname = eafcBill.getString("eafc_billname");
            // Selects the first plan whose condition rows all hold. The plan's object at index 0
            // then carries the check flags that doBillCheck reads.
            Long rangeProjectId = getBillProjectId(eafcBill, inspectProjectMap);
            if (null != rangeProjectId) {
               logger.info("开始处理单据{}，{}，{}, {}", billId, uniqueid, billno, billname);
                return doBillCheck(eafcBill, inspectProjectMap.get(rangeProjectId).get(0));
            } else {
                logger.info("数据不在质检范围内{},{}", billno,billname);
            }
        }
        return null;
    }

    /**
     *  质检信息收集记录
     * @param inspectInfo
     */
    private void coutInspectInfo(InspectInfo inspectInfo) {
        // 效验总数
        QFilter qFilter = new QFilter("eafc_batchno", "=", inspectInfo.getBatchNo());
        // Total equals the number of distinct log ids written for this batch number.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"eafc_standard_inspect_log", "id", new QFilter[]{qFilter}, "id");
        int count = dataSet.count("id", true);
        dataSet.close();

        // 通过数
        QFilter qFilter2 = new QFilter("eafc_inspect_completeness", "=", "1");
        // Passed rows are those whose completeness is 1, which saveInspectLog sets whenever the
        // check result is empty.
        DataSet dataSet2 = QueryServiceHelper.queryDataSet(this.getClass().getName(),"eafc_standard_inspect_log", "id,eafc_inspect_completeness", new QFilter[]{qFilter, qFilter2}, "id");
        int pass = dataSet2.count("id", true);
        dataSet2.close();

        QFilter qFilter3 = new QFilter("eafc_inspect_batchno", "=", inspectInfo.getBatchNo());
        // A list log row for this batch number must already exist, because its fields are set here
        // without a null check.
        DynamicObject inspectList = BusinessDataServiceHelper.loadSingle("eafc_inspect_list_log", "id,eafc_inspect_batchno,eafc_inspectnum,eafc_inspectpass," +
                        "eafc_inspectfail,eafc_inspectstatus",new QFilter[]{qFilter3});
        inspectList.set("eafc_inspectnum", count);
        inspectList.set("eafc_inspectpass", pass);
        // Failures are derived rather than counted. Example: 25 logged rows with 20 passing give 5
        // failures.
        inspectList.set("eafc_inspectfail", count - pass);
        // Status 2 is written together with the counts in one save, after all pages have been
        // logged.
        inspectList.set("eafc_inspectstatus", "2");
        SaveServiceHelper.save(new DynamicObject[]{inspectList});
    }

    /**
     * 单据质检 登记质检保存单据对应的数据源
     * @param inspectInfo 质检信息
     * @param inspectProjectMap 质检方案
     * @param fids 登记保存表
     */
    private void doInsepect(InspectInfo inspectInfo, Map<Object, List<DynamicObject>> inspectProjectMap, List<Object> fids) {
        // 检查业务类型：1财务单据 其余为其他单据
        DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(fids.get(0),"eafc_base_bill");
        // The business type of the first record decides the branch for the whole page, so this
        // method relies on the caller never passing an empty list.
        DynamicObject eafcBusiness = baseBill.getDynamicObject("eafc_business");
        int businessType = eafcBusiness.getInt("eafc_businesstype");

        if (businessType == 1) {

            // 凭证质检
            String properties = "id,eafc_uniqueid,eafc_business,eafc_file_code," +
                    "eafc_file_sign,eafc_volume,eafc_archivenum,eafc_vouchernum," +
                    "eafc_voucher_type,eafc_account_date," +
                    "eafc_entryentity.eafc_account_code,eafc_entryentity.eafc_account_name," +
                    "eafc_entryentity.eafc_abstract,eafc_entryentity.eafc_cost_center," +
                    "eafc_entryentity.eafc_debit,eafc_entryentity.eafc_credit," +
                    "eafc_entryentity.eafc_account_dimensions," +
                    "eafc_check_status," +
                    "eafc_creater,eafc_source_system";
            // The page's pks are turned into Long ids through their text form before the in
            // filter, and results are ordered by id so that repeated objects for one voucher
            // arrive next to each other.
            DynamicObject[] load = BusinessDataServiceHelper.load(
                    "eafc_voucher", properties, new QFilter[]{new QFilter("id", "in", fids.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList()))}, "id");
            // currentVoucher and lastRangeProjectId carry state across iterations so that
            // consecutive objects of the same voucher can be recognised.
            Long currentVoucher = null;
            Long lastRangeProjectId = null;
            for (DynamicObject voucherObject : load) {
                Long voucherId = voucherObject.getLong("id");
                String voucherNum = voucherObject.getString("eafc_vouchernum");
                String voucherType = voucherObject.getString("eafc_voucher_type");
                Boolean isLastVoucher = false;//是否上一个分录所属凭证
                // On the first iteration currentVoucher is null, so the first object always starts
                // a new voucher.
                if (voucherObject.get("id").equals(currentVoucher)) {
                    isLastVoucher = true;
                } else {
                    isLastVoucher = false;
                    // Clearing the last plan id on a new voucher means the comparison at the skip
                    // check only ever uses a plan id matched for this same voucher.
                    lastRangeProjectId = null;
                }
                Long rangeProjectId = getRangeProjectId(voucherObject, inspectProjectMap);
                if (null != rangeProjectId) {
                    // 一个凭证的两条分录只质检一次
                    if (isLastVoucher && lastRangeProjectId <= Long.valueOf(String.valueOf(rangeProjectId))) {
                        logger.info("该凭证已处理{}，{}", voucherType, voucherNum);
                    } else {
                        logger.info("开始处理凭证{}，{}，{}", voucherId, voucherType, voucherNum);
                        String checkResult = docheck(voucherObject, inspectProjectMap.get(rangeProjectId).get(0));
                        //同一个凭证的另一条分录
                        if (isLastVoucher) {
                            // Appends to the log row that saveInspectLog created for the first
                            // object of this voucher, leaving its completeness flag unchanged.
                            updateInspectLogResult(inspectInfo, voucherObject, checkResult);
                        } else {//新凭证
                            saveInspectLog(inspectInfo, voucherObject, checkResult);
                        }
                        // Both values are updated only after a check runs, so skipped objects do
                        // not move the comparison point.
                        lastRangeProjectId = rangeProjectId;
                        currentVoucher = voucherId;
                    }
                } else {
                    logger.info("数据不在质检范围内{},{}", voucherType,voucherNum);
                    // An out-of-range voucher is still logged, with an empty result, so it counts
                    // as passed in the batch totals.
                    saveInspectLog(inspectInfo, voucherObject, "");
                }
            }
        } else {
            // 其他单据跳过质检
            logger.info("{}数据不进行质检", eafcBusiness.get("eafc_businessname"));

            // Non-financial records are loaded from the base bill entity with only the fields that
            // saveInspectLog reads or writes.
            String properties = "id,eafc_uniqueid,eafc_business,eafc_file_code," +
                    "eafc_file_sign,eafc_volume,eafc_archivenum," +
                    "eafc_check_status";
            DynamicObject[] load = BusinessDataServiceHelper.load(
                    "eafc_base_bill", properties, new QFilter[]{new QFilter("id", "in", fids.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList()))}, "id");
            for (DynamicObject voucherObject : load) {
                // Each record gets a passing log row and a passing check status without any plan
                // check.
                saveInspectLog(inspectInfo, voucherObject, "");
            }

        }
    }

    /**
     * Adds a later check's messages to the log row of the same unique id and batch, which must
     * already exist because it is loaded and set without a null check.
     */
    private void updateInspectLogResult(InspectInfo inspectInfo, DynamicObject voucherObject, String checkResult) {
        DynamicObject inspectLog = BusinessDataServiceHelper.newDynamicObject("eafc_standard_inspect_log");
        inspectLog.set("eafc_uniqueid", voucherObject.get("eafc_uniqueid"));
        inspectLog.set("eafc_batchno", inspectInfo.getBatchNo());

        QFilter qFilter = new QFilter("eafc_uniqueid", "=", voucherObject.get("eafc_uniqueid"));
        QFilter qFilter2 = new QFilter("eafc_batchno", "=", inspectInfo.getBatchNo());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_standard_inspect_log", "id,eafc_completeness_desc", new QFilter[]{qFilter, qFilter2});
        // The text is concatenated onto the stored description, so messages from several checks of
        // one voucher accumulate in order.
        dynamicObject.set("eafc_completeness_desc", dynamicObject.get("eafc_completeness_desc") + checkResult);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 保存查检结果
     * @param inspectInfo 检查进度信息
     * @param voucherObject 单据对象
     * @param checkResult 检查结果
     */
    private void saveInspectLog(InspectInfo inspectInfo, DynamicObject voucherObject, String checkResult) {
        // One log row is created per call. Its completeness is 2 when checkResult has text and 1
        // when it is empty or null. Example: "该凭证没有关联附件；" gives 2 plus that description.
        DynamicObject inspectLog = BusinessDataServiceHelper.newDynamicObject("eafc_standard_inspect_log");
        inspectLog.set("eafc_uniqueid", voucherObject.get("eafc_uniqueid"));
        inspectLog.set("eafc_batchno", inspectInfo.getBatchNo());
        inspectLog.set("eafc_base_data_type", voucherObject.get("eafc_business"));

        //处理状态
        if (StringUtils.isNotEmpty(checkResult)) {
            inspectLog.set("eafc_inspect_completeness","2");
            inspectLog.set("eafc_completeness_desc",checkResult);
        } else {
            inspectLog.set("eafc_inspect_completeness","1");
        }
        // Trust, safety and usability are recorded as 1 on every row, and only completeness
        // reflects the check.
        inspectLog.set("eafc_inspect_trust","1");
        inspectLog.set("eafc_inspect_safety","1");
        inspectLog.set("eafc_inspect_usability","1");

        inspectLog.set("eafc_inspect_link", inspectInfo.getInspectLink());
        inspectLog.set("eafc_file_code", voucherObject.get("eafc_file_code"));
        inspectLog.set("eafc_file_sign", voucherObject.get("eafc_file_sign"));
        SaveServiceHelper.save(new DynamicObject[]{inspectLog});

        // 更新凭证单据的质检结果
        voucherObject.set("eafc_check_status", inspectLog.get("eafc_inspect_completeness"));
        SaveServiceHelper.save(new DynamicObject[]{voucherObject});
        // 更新基础单据的质检结果
        DynamicObject eafcBaseBill = BusinessDataServiceHelper.newDynamicObject("eafc_base_bill");
        eafcBaseBill.set("eafc_check_status", inspectLog.get("eafc_inspect_completeness"));
        eafcBaseBill.set("id", voucherObject.get("id"));
        SaveServiceHelper.update(new DynamicObject[]{eafcBaseBill});
    }

    /**
     * 单个凭证校验
     * @param voucherObject
     * @param dynamicObject
     * @return
     */
    @SuppressWarnings("rawtypes")
    private String docheck(DynamicObject voucherObject, DynamicObject dynamicObject) {
        // Checks run in a fixed order: appendix, invoice, bank, linked bill, custom bill, then
        // field value. Each one runs only when its boolean flag on the plan is set.
        StringBuilder result = new StringBuilder();
        // Mode text read from the plan. Only the value 2 switches to stop-at-first-failure, and
        // any other value collects every message.
        String isContentAll = dynamicObject.getString("eafc_radiogroupfield");
        if (dynamicObject.getBoolean("eafc_contain_appendix")) {
            String checkVoucherAppend = checkVoucherAppend(voucherObject);
            // In mode "2", the first enabled check that reports a problem ends the whole check with
            // its message. In any other mode, the messages of every enabled
            // check are joined. Example: in mode "2", a missing appendix ends the check with the
            // appendix message; in another mode it is joined with the messages of later checks.
            if ("2".equals(isContentAll)) {// 全部包括，只要有一个不包括就不合格
                if (StringUtils.isNotEmpty(checkVoucherAppend))
                    return checkVoucherAppend;
            }
            result.append(checkVoucherAppend);
        }
        if (dynamicObject.getBoolean("eafc_contain_invoice")) {
            String checkVoucherInoivce = checkVoucherInvoice(voucherObject);
            if ("2".equals(isContentAll)) {// 全部包括，只要有一个不包括就不合格
                if (StringUtils.isNotEmpty(checkVoucherInoivce))
                    return checkVoucherInoivce;
            }
            result.append(checkVoucherInoivce);
        }
        if (dynamicObject.getBoolean("eafc_contain_bank")) {
            String checkVoucherBank = checkVoucherBank(voucherObject);
            if ("2".equals(isContentAll)) {// 全部包括，只要有一个不包括就不合格
                if (StringUtils.isNotEmpty(checkVoucherBank))
                    return checkVoucherBank;
            }
            result.append(checkVoucherBank);
        }
        if (dynamicObject.getBoolean("eafc_contain_bill")) {
            String checkVoucherBill = checkVoucherBill(voucherObject, dynamicObject);
            if ("2".equals(isContentAll)) {// 全部包括，只要有一个不包括就不合格
                if (StringUtils.isNotEmpty(checkVoucherBill))
                    return checkVoucherBill;
            }
            result.append(checkVoucherBill);
        }

        if (dynamicObject.getBoolean("eafc_contain_custombill")) {
            String checkVoucherCustomBill = checkVoucherCustomBill(voucherObject, dynamicObject);
            if ("2".equals(isContentAll)) {// 全部包括，只要有一个不包括就不合格
                if (StringUtils.isNotEmpty(checkVoucherCustomBill))
                    return checkVoucherCustomBill;
            }
            result.append(checkVoucherCustomBill);
        }

        if (dynamicObject.getBoolean("eafc_contain_field_ol")) {
            // Name of the voucher property whose value must not be null, taken from the plan.
            String voucherFieldValue = dynamicObject.getString("eafc_contain_field");
            String checkVoucherField = checkVoucherField(voucherObject, voucherFieldValue);
            if ("2".equals(isContentAll)) {// 全部包括，只要有一个不包括就不合格
                if (StringUtils.isNotEmpty(checkVoucherField))
                    return checkVoucherField;
            }
            // checkVoucherField returns null on success, and StringBuilder.append would add the
            // text null, so the null is turned into an empty string first.
            result.append(StringUtils.defaultString(checkVoucherField));
        }

        return result.toString();
    }

    /**
     * 单据质检
     * @param eafcBill 被检查的单据
     * @param dynamicObject 质检方案
     * @return 质检结果
     */
    @SuppressWarnings("rawtypes")
    private String doBillCheck(DynamicObject eafcBill, DynamicObject dynamicObject) {
        // Unlike docheck there is no stop-at-first-failure mode: every enabled check's message is
        // appended in the order appendix, invoice, bank, image.
        StringBuilder result = new StringBuilder();
        if (dynamicObject.getBoolean("fpy_contain_bill_appendix")) {
            String checkVoucherAppend = checkBillAppend(eafcBill);
            result.append(checkVoucherAppend);
        }
        if (dynamicObject.getBoolean("fpy_contain_bill_invoice")) {
            String checkVoucherInoivce = checkBillInvoice(eafcBill);
            result.append(checkVoucherInoivce);
        }
        if (dynamicObject.getBoolean("fpy_contain_bank")) {
            String checkVoucherBank = checkBillBank(eafcBill);
            result.append(checkVoucherBank);
        }
        if (dynamicObject.getBoolean("fpy_contain_bill_image")) {
            String checkVoucherAppend = checkBillImage(eafcBill);
            result.append(checkVoucherAppend);
        }

        return result.toString();
    }

    /**
     * 检查发票是否上传电子文件
     * @param invoice
     * @return
     */
    private String doInvoiceCheck(DynamicObject invoice) {
        StringBuilder result = new StringBuilder();

        String fileCode = invoice.getString("file_name");

        String downloadUrl = invoice.getString("download_url");
        // A blank URL is reported without touching the file service. Otherwise the URL is
        // converted by FileUtils.getRealPath before the existence test.
        if (StringUtils.isBlank(downloadUrl)) {
            result.append("该发票下载地址为空；");
        } else {
            downloadUrl = FileUtils.getRealPath(downloadUrl);
            if (!fileService.exists(downloadUrl)) {
                result.append("未上传文件；");
            }
        }
        return result.toString();
    }

    /**
     * 自定义业务单据审核
     * @param voucherObject  被检查的凭证
     * @param dynamicObject 自定义检查表
     * @return 质检结果
     */
    private String checkVoucherCustomBill(DynamicObject voucherObject, DynamicObject dynamicObject) {
        // Passes when at least one business relation row has this voucher as parent with parent
        // business number PZ.
        StringBuilder reslut = new StringBuilder();
        long id = voucherObject.getLong("id");

        // The plan's multi-select business collection is reduced to its number values, which
        // restrict the child business numbers.
        List<DynamicObject> mulBusinessDyCol = QueryUtil.mulDynamicCollectionConvertDynamicObjectArr(dynamicObject.getDynamicObjectCollection("eafc_contain_mulbusiness"));
        List<String> containBusNums = mulBusinessDyCol.stream().map(item -> item.getString("number")).collect(Collectors.toList());
        QFilter qFilter = null;
        // An empty selection means any child business counts. Otherwise only children whose
        // business number is in the list count.
        if (containBusNums.isEmpty()) {
            qFilter = new QFilter("fpy_parent_pk", QCP.equals, id).and("fpy_parent_busnum", QCP.equals, "PZ");
        } else {
            qFilter = new QFilter("fpy_parent_pk", QCP.equals, id).and("fpy_parent_busnum", QCP.equals, "PZ").and("fpy_child_busnum", QCP.in, containBusNums);
        }

        DynamicObject[] billObjs = BusinessDataServiceHelper.load("fpy_business_relation", "fpy_child_pk", new QFilter[] { qFilter });
        // Only the count of relation rows matters; the loaded child pks are not examined.
        if (0 == billObjs.length) {
            reslut.append("该凭证没有关联自定义单据;");
            return reslut.toString();
        }
        return reslut.toString();
    }

    /**
     * 字段值检查
     * @param voucherObject 被检查的凭证
     * @param voucherFieldValue 被检查的Field
     * @return 判断结果
     */
    private String checkVoucherField(DynamicObject voucherObject, String voucherFieldValue) {
        // Returns null both when no field is configured and when the field has a value, so callers
        // treat null as a pass.
        if (StringUtils.isEmpty(voucherFieldValue))
            return null;

        Object o = voucherObject.get(voucherFieldValue);
        if (null == o) {
            return "该凭证的字段" + voucherFieldValue + "没有值";
        }
        return null;
    }

    /**
     * 凭证查询关联单据
     * @param voucherObject 被检查的单据
     * @param dynamicObject 自定义检查表
     * @return 质检结果
     */
    private String checkVoucherBill(DynamicObject voucherObject, DynamicObject dynamicObject) {
        // Passes at first when any voucher-bill relation with a non-zero bill id exists. If the
        // plan names bill types, further conditions apply to those bills.
        StringBuilder reslut = new StringBuilder();
        long id = voucherObject.getLong("id");
        QFilter qFilter = new QFilter("eafc_voucherid", QCP.equals, id).and("eafc_billid", QCP.not_equals, 0L);
        DynamicObject[] billIds = BusinessDataServiceHelper.load("eafc_voucher_bill", "eafc_billid", new QFilter[] { qFilter });
        if (0 == billIds.length) {
            reslut.append("该凭证没有关联单据;");
            return reslut.toString();
        }
        // Collects every linked bill id for the follow-up filters.
        Long[] fids = new Long[billIds.length];
        for (int i = 0; i < billIds.length; i++) {
            fids[i] = billIds[i].getLong("eafc_billid");
        }
        String voucherBillName = dynamicObject.getString("eafc_contain_bill_content");
        if (StringUtils.isNotEmpty(voucherBillName)) {
            // 指定了包含的业务
            String[] split = voucherBillName.split(",");
            QFilter qFilter1 = new QFilter("id", QCP.in, fids);
            QFilter qFilter2 = new QFilter("eafc_billname", QCP.in, split);
            // Only linked bills whose name is in the list are loaded. If none match, the voucher
            // fails with the same message as having no link at all.
            DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_bill", "id,eafc_entryfile.eafc_filetype", new QFilter[] { qFilter1, qFilter2 });
            if (0 == bills.length) {
                reslut.append("该凭证没有关联单据;");
                return reslut.toString();
            }
            // The attachment test passes when any loaded bill row has file type 2 in its file
            // entry.
            if (dynamicObject.getBoolean("eafc_contain_bill_fj")) {
                boolean ishaveFj = false;
                for (DynamicObject bill : bills) {
                    String string = bill.getString("eafc_entryfile.eafc_filetype");
                    if ("2".equals(string)) {
                        ishaveFj = true;
                        break;
                    }
                }
                if (!ishaveFj) {
                    reslut.append("该凭证关联的单据没有关联附件;");
                }
            }
            // The invoice test filters on all linked bill ids, not only the name-matched ones.
            QFilter qFilter3 = new QFilter("eafc_billid", QCP.in, fids);

            if (dynamicObject.getBoolean("eafc_contain_bill_iv")) {
                // Any bill-invoice row for those bills is enough, and its invoice id is not
                // checked further.
                DynamicObject invoiceIds = BusinessDataServiceHelper.loadSingle("eafc_bill_invoice", "id,eafc_invoiceid", new QFilter[] { qFilter3 });
                if (null == invoiceIds) {
                    reslut.append("该凭证关联的单据没有关联发票;");
                }
            }
        }
        return reslut.toString();
    }
    /**
     * 单据审核关联凭证
     * @param billObj 被检查的单据
     * @return 判断结果
     */
    public String checkBillVoucher(DynamicObject billObj) {
        // Passes when any voucher-bill relation row names this bill. Returns an empty string on
        // success.
        long id = billObj.getLong("id");
        QFilter qFilter = new QFilter("eafc_billid", QCP.equals, id);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_bill", "id", new QFilter[] { qFilter });
        if (null == dynamicObject) {
            return "该单据没有关联凭证";
        }
        return "";
    }

    /**
     * 校验凭证(或回单)是否存在凭证与回单的关联关系
     * @param obj
     * @return
     */
    public String checkVoucherBank (DynamicObject obj) {
        // The entity name decides the direction of the lookup, so the same relation table serves
        // both vouchers and bank receipts.
        String entityName = obj.getDataEntityType().getName();
        String reslut = "";
        long id = obj.getLong("id");
        QFilter qFilter = null;
        if ("eafc_voucher".equals(entityName)) {
            qFilter = new QFilter("eafc_voucherid", QCP.equals, id).and("eafc_bankreceiptid", QCP.not_equals, 0L);
        } else if ("eafc_bank_receipt".equals(entityName)) {
            qFilter = new QFilter("eafc_bankreceiptid", QCP.equals, id).and("eafc_voucherid", QCP.not_equals, 0L);
        } else {
            // Any other entity type passes with an empty string.
            return "";
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_bank_receipt", "id", new QFilter[] { qFilter });
        if (null == dynamicObject) {
            reslut = "该凭证没有关联回单";
        }
        return reslut;
    }

    /**
     * 校验单据关联的银行回单是否存在
     * @param obj
     * @return
     */
    public String checkBillBank(DynamicObject obj) {
        // Passes only when a relation row with a non-zero receipt id exists and that receipt is
        // still present in the bank receipt entity.
        String entityName = obj.getDataEntityType().getName();
        String reslut = "";
        long id = obj.getLong("id");
        QFilter qFilter = null;
        qFilter = new QFilter("eafc_billid", QCP.equals, id).and("eafc_bankreceiptid", QCP.not_equals, 0L);

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_bank_receipt", "id, eafc_bankreceiptid", new QFilter[] { qFilter });
        if (null != dynamicObject) {
            String bankreceiptid = dynamicObject.getString("eafc_bankreceiptid");
            // A relation pointing to a deleted receipt gets the same message as having no relation
            // at all.
            if (!QueryServiceHelper.exists("eafc_bank_receipt", bankreceiptid)) {
                reslut = "该单据没有关联银行回单；";
            }
        } else {
            reslut = "该单据没有关联银行回单；";
        }
        return reslut;
    }

    /**
     * 凭证关联发票
     * @param obj 被检查的凭证/发票
     * @return 判断结果
     */
    public String checkVoucherInvoice (DynamicObject obj) {
        // The entity name decides the lookup direction in the voucher-invoice table, and any other
        // entity type passes with an empty string.
        String entityName = obj.getDataEntityType().getName();
        String reslut = "";
        long id = obj.getLong("id");
        QFilter qFilter = null;
        if ("eafc_voucher".equals(entityName)) {
            qFilter = new QFilter("eafc_voucherid", QCP.equals, id).and("eafc_invoiceid", QCP.not_equals, 0L);
        } else if ("eafc_invoice".equals(entityName)) {
            // An invoice already linked to a bill passes without a voucher lookup. Otherwise the
            // voucher-invoice relation is searched for a voucher link.
            qFilter = new QFilter("eafc_invoiceid", QCP.equals, id).and("eafc_billid", QCP.not_equals, 0L);
            DynamicObject invoiceBillObj = BusinessDataServiceHelper.loadSingle("eafc_bill_invoice", "id", new QFilter[] { qFilter });
            if (invoiceBillObj != null) return reslut;
            qFilter = new QFilter("eafc_invoiceid", QCP.equals, id).and("eafc_voucherid", QCP.not_equals, 0L);
        } else {
            return reslut;
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_invoice", "id", new QFilter[] { qFilter });
        if (null == dynamicObject) {
            reslut = "该凭证没有关联发票";
        }
        return reslut;
    }
    /**
     * Passes only when a bill-invoice row with a non-zero invoice id exists and the invoice with
     * that id still exists. Both a missing row and a deleted invoice give the same message.
     */
    public String checkBillInvoice (DynamicObject eafcBill) {
        String reslut = "";
        long id = eafcBill.getLong("id");
        QFilter qFilter = new QFilter("eafc_billid", QCP.equals, id).and("eafc_invoiceid", QCP.not_equals, 0L);
        DynamicObject invoiceBillObj = BusinessDataServiceHelper.loadSingle("eafc_bill_invoice", "id, eafc_invoiceid", new QFilter[] { qFilter });
        if (invoiceBillObj != null) {
            String invoiceid = invoiceBillObj.getString("eafc_invoiceid");
            if (QueryServiceHelper.exists("eafc_invoice", invoiceid)) {
                return reslut;
            } else {
                reslut = "该单据没有关联发票；";
            }
        } else {
            reslut = "该单据没有关联发票；";
        }
        return reslut;
    }

    /**
     * 质检凭证关联的发票是否缺少文件(批量质检)
     * @param obj
     * @return
     */
    public String checkVoucherInvoiceRelation(DynamicObject obj) {
        // Returns null when the voucher has no invoice relation, and otherwise a count of linked
        // invoices whose download_url is empty.
        long id = obj.getLong("id");
        QFilter qFilter = new QFilter("eafc_voucherid", QCP.equals, id).and("eafc_invoiceid", QCP.not_equals, 0L);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_voucher_invoice", EafcUtil.getAllFieldSql("eafc_voucher_invoice"), new QFilter[] { qFilter });
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        List<Long> invoiceIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("eafc_invoiceid")).collect(Collectors.toList());
        // The query already excludes zero ids, so both lists normally have the same size and
        // missingRelationCount starts at zero.
        List<Long> validInvoiceIds = invoiceIds.stream().filter(invoiceId -> !invoiceId.equals(0L)).collect(Collectors.toList());
        long missingRelationCount = invoiceIds.size() - validInvoiceIds.size();
        long missingFileCount = 0;
        if (CollectionUtils.isNotEmpty(validInvoiceIds)) {
            // Invoices are loaded by primary key with full metadata, so download_url is available
            // on each one.
            DynamicObject[] invoices = BusinessDataServiceHelper.load(validInvoiceIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_invoice"));
            if (invoices == null || invoices.length == 0) {
                missingRelationCount += validInvoiceIds.size();
            } else {
                missingFileCount = Arrays.stream(invoices).filter(invoice -> StringUtils.isEmpty(invoice.getString("download_url"))).count();
            }
        }
        StringBuilder sb = new StringBuilder();
        if (missingFileCount != 0) {
            // The returned text reports only the missing-file count. Example: two linked invoices
            // without a URL give "【发票】2；", and none gives an empty string.
            sb.append(String.format("【发票】%s；", missingFileCount));
        }
        return sb.toString();
    }
    /**
     * 质检凭证关联的回单是否缺少文件(批量质检)
     * @param obj
     * @return
     */
    public String checkVoucherBankRelation(DynamicObject obj) {
        // Same shape as the invoice version, except receipt ids first pass through generateBankIds
        // and a missing file means an empty eafc_entryfile entry.
        long id = obj.getLong("id");
        QFilter qFilter = new QFilter("eafc_voucherid", QCP.equals, id).and("eafc_bankreceiptid", QCP.not_equals, 0L);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), new QFilter[] { qFilter });
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        List<Long> bankIds = generateBankIds(dynamicObjects);
        List<Long> validBankIds = bankIds.stream().filter(bankId -> !bankId.equals(0L)).collect(Collectors.toList());
        long missingRelationCount = bankIds.size() - validBankIds.size();
        long missingFileCount = 0;
        if (CollectionUtils.isNotEmpty(validBankIds)) {
            DynamicObject[] banks = BusinessDataServiceHelper.load(validBankIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));
            if (banks == null || banks.length == 0) {
                missingRelationCount += validBankIds.size();
            } else {
                // A receipt counts as missing a file when its file entry collection is empty.
                missingFileCount = Arrays.stream(banks).filter(bankDynamicObject -> CollectionUtils.isEmpty(bankDynamicObject.getDynamicObjectCollection("eafc_entryfile"))).count();
            }
        }
        StringBuilder sb = new StringBuilder();
        if (missingFileCount != 0) {
            sb.append(String.format("【回单】%s；", missingFileCount));
        }
        return sb.toString();
    }
    /**
     * Keeps the first row for each receipt number. A later row with a repeated number is dropped
     * only when its id is 0. Example: (A,5), (A,0), (A,7) give [5, 7].
     */
    public List<Long> generateBankIds(DynamicObject[] dynamicObjects) {
        List<Long> bankIds = new ArrayList<>();
        Set<String> bankNoSet = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String bankNo = dynamicObject.getString("eafc_bankreceiptno");
            Long bankId = dynamicObject.getLong("eafc_bankreceiptid");
            if (!bankNoSet.add(bankNo)) {
                if (bankId.equals(0L)) {
                    continue;
                }
            }
            bankIds.add(bankId);
        }
        return bankIds;
    }
    /**
     * 凭证关联单据(批量质检)
     * @param voucherObject
     * @return
     */
    private String checkVoucherBillRelation(DynamicObject voucherObject) {
        // Returns null with no bill links. Otherwise it reports bills without file entries,
        // followed by each bill's own invoice and bank relation results.
        long id = voucherObject.getLong("id");
        QFilter qFilter = new QFilter("eafc_voucherid", QCP.equals, id).and("eafc_billid", QCP.not_equals, 0L);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_voucher_bill", EafcUtil.getAllFieldSql("eafc_voucher_bill"), new QFilter[] { qFilter });
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        List<Long> billIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("eafc_billid")).collect(Collectors.toList());
        List<Long> validIds = billIds.stream().filter(billId -> !billId.equals(0L)).collect(Collectors.toList());
        long missingRelationCount = billIds.size() - validIds.size();
        long missingFileCount = 0;

        StringBuilder billInvoiceNotice = new StringBuilder();
        StringBuilder billBankNotice = new StringBuilder();
        if (CollectionUtils.isNotEmpty(validIds)) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(validIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_bill"));
            if (bills == null || bills.length == 0) {
                missingRelationCount += validIds.size();
            } else {
                // A bill counts as missing a file when its file entry collection is empty.
                missingFileCount = Arrays.stream(bills).filter(billDynamicObject -> CollectionUtils.isEmpty(billDynamicObject.getDynamicObjectCollection("eafc_entryfile"))).count();
                // Each loaded bill is also checked for invoice and bank links, and their texts are
                // gathered separately so they appear in a fixed order.
                for (DynamicObject bill : bills) {
                    String invoiceRelation = checkBillInvoiceRelation(bill);
                    if (StringUtils.isNotEmpty(invoiceRelation)) {
                        billInvoiceNotice.append(invoiceRelation);
                    }
                    String bankRelation = checkBillBankRelation(bill);
                    if (StringUtils.isNotEmpty(bankRelation)) {
                        billBankNotice.append(bankRelation);
                    }
                }
            }
        }
        // Output order is bill count, then bill-invoice, then bill-bank. Example: one bill without
        // files and two of its invoices without a URL give "【单据】1；【单据-发票】2；".
        StringBuilder sb = new StringBuilder();
        if (missingFileCount != 0) {
            sb.append(String.format("【单据】%s；", missingFileCount));
        }
        if (billInvoiceNotice.length() > 0) {
            sb.append(billInvoiceNotice);
        }
        if (billBankNotice.length() > 0) {
            sb.append(billBankNotice);
        }
        return sb.toString();
    }
    /**
     * 单据关联发票是否正确(批量质检)
     * @param billObject
     * @return
     */
    private String checkBillInvoiceRelation(DynamicObject billObject) {
        // Returns null when the bill has no invoice link, and otherwise a count of its linked
        // invoices whose download_url is empty.
        long id = billObject.getLong("id");
        QFilter qFilter = new QFilter("eafc_billid", QCP.equals, id).and("eafc_invoiceid", QCP.not_equals, 0L);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_bill_invoice", EafcUtil.getAllFieldSql("eafc_bill_invoice"), new QFilter[] { qFilter });
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        List<Long> invoiceIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("eafc_invoiceid")).collect(Collectors.toList());
        List<Long> validInvoiceIds = invoiceIds.stream().filter(invoiceId -> !invoiceId.equals(0L)).collect(Collectors.toList());
        long missingRelationCount = invoiceIds.size() - validInvoiceIds.size();
        long missingFileCount = 0;
        if (CollectionUtils.isNotEmpty(validInvoiceIds)) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load(validInvoiceIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_invoice"));
            if (invoices == null || invoices.length == 0) {
                missingRelationCount += validInvoiceIds.size();
            } else {
                missingFileCount = Arrays.stream(invoices).filter(invoice -> StringUtils.isEmpty(invoice.getString("download_url"))).count();
            }
        }
        StringBuilder sb = new StringBuilder();
        if (missingFileCount != 0) {
            sb.append(String.format("【单据-发票】%s；", missingFileCount));
        }
        return sb.toString();
    }
    /**
     * 单据关联回单是否正确(批量质检)
     * @param obj
     * @return
     */
    public String checkBillBankRelation(DynamicObject obj) {
        // Same as checkVoucherBankRelation but keyed by bill id and without the receipt-number
        // deduplication of generateBankIds.
        long id = obj.getLong("id");
        QFilter qFilter = new QFilter("eafc_billid", QCP.equals, id).and("eafc_bankreceiptid", QCP.not_equals, 0L);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_bill_bank_receipt", EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), new QFilter[] { qFilter });
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        List<Long> bankIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("eafc_bankreceiptid")).collect(Collectors.toList());
        List<Long> validBankIds = bankIds.stream().filter(bankId -> !bankId.equals(0L)).collect(Collectors.toList());
        long missingRelationCount = bankIds.size() - validBankIds.size();
        long missingFileCount = 0;
        if (CollectionUtils.isNotEmpty(validBankIds)) {
            DynamicObject[] banks = BusinessDataServiceHelper.load(validBankIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));
            if (banks == null || banks.length == 0) {
                missingRelationCount += validBankIds.size();
            } else {
                missingFileCount = Arrays.stream(banks).filter(bankDynamicObject -> CollectionUtils.isEmpty(bankDynamicObject.getDynamicObjectCollection("eafc_entryfile"))).count();
            }
        }
        StringBuilder sb = new StringBuilder();
        if (missingFileCount != 0) {
            sb.append(String.format("【单据-回单】%s；", missingFileCount));
        }
        return sb.toString();
    }

    /**
     * 质检凭证是否有附件
     * @param voucherObject 被质检的凭证
     * @return 质检结果字符串
     */
    public String checkVoucherAppend(DynamicObject voucherObject) {
        String reslut = "";
        long id = voucherObject.getLong("id");
        // Both filters apply to one query, so the voucher is found only when at least one of its
        // file entry rows has file type 2.
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        QFilter qFilter2 = new QFilter("eafc_entryfile.eafc_filetype", QCP.equals, "2");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher", "id", new QFilter[] { qFilter, qFilter2 });
        if (null == dynamicObject) {
            reslut = "该凭证没有关联附件；";
        }
        return reslut;
    }

    /**
     * 质检单据是否有附件
     * @param eafcBill 被质检的单据
     * @return 判断结果
     */
    public String checkBillAppend(DynamicObject eafcBill) {
        String reslut = "";
        long id = eafcBill.getLong("id");
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        // An in filter with a single value behaves like equality, so a bill passes when any file
        // entry row has type 2.
        QFilter qFilter2 = new QFilter("eafc_entryfile.eafc_filetype", QCP.in, new String[] { "2" });
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill", "id", new QFilter[] { qFilter, qFilter2 });
        if (null == dynamicObject) {
            reslut = "该单据没有关联附件；";
        }
        return reslut;
    }

    /**
     * 质检单据是否有影像
     * @param eafcBill 被质检的单据
     * @return 判断结果
     */
    public String checkBillImage(DynamicObject eafcBill) {
        String reslut = "";
        long id = eafcBill.getLong("id");
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        // A bill passes the image check when any file entry row has file source 1 or 2.
        QFilter qFilter2 = new QFilter("eafc_entryfile.eafc_file_source", QCP.in, new String[] { "1", "2" });
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill", "id", new QFilter[] { qFilter, qFilter2 });
        if (null == dynamicObject) {
            reslut = "该单据没有关联影像；";
        }
        return reslut;
    }

    /**获取检查范围的id
     * @param voucherObject 被检验的凭证
     * @param inspectProjectMap 检验方案属性
     * @return 获取到的范围id
     */
    @SuppressWarnings("rawtypes")
    private Long getRangeProjectId(DynamicObject voucherObject, Map<Object, List<DynamicObject>> inspectProjectMap) {
        // Plans are tried in the map's iteration order, which groupingBy does not specify, so when
        // several plans match, which one is chosen is not fixed.
        for (Map.Entry<Object, List<DynamicObject>> objectListEntry : inspectProjectMap.entrySet()) {
            List<DynamicObject> rangeObjects = objectListEntry.getValue();
            Long key = Long.valueOf(objectListEntry.getKey().toString());
            Boolean rangeFlage = true;
            // The voucher plan map holds full plan objects, so the conditions are the entry rows
            // of the first object in the group.
            for (DynamicObject rangeObject : rangeObjects.get(0).getDynamicObjectCollection("eafc_entryentity")) {
                String field = rangeObject.getString("eafc_filed");
                String condition = rangeObject.getString("eafc_condition");
                String rangeValue = rangeObject.getString("eafc_content");
                // Rows without a field are ignored, so a plan with no filled condition rows
                // matches every voucher.
                if (StringUtils.isEmpty(field)) {
                    continue;
                } else {
                    List<String> voucherValues = new ArrayList<>();
                    // For entry fields, the text after the last dot names the sub-field, and its
                    // value is taken from every entry row. Example: eafc_entryentity.eafc_debit
                    // collects all debit values.
                    if (field.startsWith("eafc_entryentity")) {
                        DynamicObjectCollection entryentity = voucherObject.getDynamicObjectCollection("eafc_entryentity");
                        voucherValues.addAll(entryentity.stream().map(o -> o.getString(StringUtil.substringAfterLast(field, "."))).collect(Collectors.toList()));
                    } else {
                        voucherValues.add(voucherObject.getString(field));
                    }
                    // Each flag marks a failed condition. "=" fails when no value equals the
                    // content, and "!=" fails when any value does. Example: debits [100, 50] with
                    // "> 80" pass because 100 exceeds 80.
                    boolean equalFlag = "=".equals(condition) && !voucherValues.contains(rangeValue);
                    boolean notEqualFlag = "!=".equals(condition) && voucherValues.contains(rangeValue);
                    // Numeric comparisons parse both sides with Double.valueOf, so values and
                    // content must be numeric text for ">" and "<". An unknown operator never
                    // fails.
                    boolean largeFlag = ">".equals(condition) && voucherValues.stream().filter(voucherValue -> {
                        return Double.valueOf(String.valueOf(voucherValue)) > Double.valueOf(rangeValue);
                    }).count() == 0;
                    boolean lessFlag = "<".equals(condition) && voucherValues.stream().filter(voucherValue -> {
                        return Double.valueOf(String.valueOf(voucherValue)) < Double.valueOf(rangeValue);
                    }).count() == 0;
                    if (equalFlag || notEqualFlag || largeFlag || lessFlag) {
                        rangeFlage = false;
                        break;
                    }
                }
            }
            if (rangeFlage) {
                return key;
            }
        }
        return null;
    }

    /**获取单据id的范围检查
     * @param eafcBill 被检查的单据
     * @param inspectProjectMap 检查方案
     * @return 判断的结果
     */
    @SuppressWarnings("rawtypes")
    private Long getBillProjectId(DynamicObject eafcBill, Map<Object, List<DynamicObject>> inspectProjectMap) {
        // Each object in a bill plan's list is one flattened query row carrying one condition, so
        // every condition row of the plan is tested.
        for (Map.Entry<Object, List<DynamicObject>> objectListEntry : inspectProjectMap.entrySet()) {
            List<DynamicObject> rangeObjects = objectListEntry.getValue();
            Long key = Long.valueOf(objectListEntry.getKey().toString());
            Boolean rangeFlage = true;
            for (DynamicObject rangeObject : rangeObjects) {
                String field = rangeObject.getString("fpy_eafc_entryentity.fpy_eafc_filed");
                String condition = rangeObject.getString("fpy_eafc_entryentity.fpy_eafc_condition");
                String rangeValue = rangeObject.getString("fpy_eafc_entryentity.fpy_eafc_content");
                if (StringUtils.isEmpty(field)) {
                    continue;
                } else {
                    // "in" and "!=" compare by substring and "=" by exact text. Example: a field
                    // value of ABC passes "in B" but fails "!= B".
                    boolean inFlag = "in".equals(condition) && !eafcBill.getString(field).contains(rangeValue);
                    boolean equalFlag = "=".equals(condition) && !StringUtils.equals(eafcBill.getString(field), rangeValue);
                    boolean notEqualFlag = "!=".equals(condition) && eafcBill.getString(field).contains(rangeValue);
                    if (inFlag || equalFlag || notEqualFlag) {
                        rangeFlage = false;
                        break;
                    }
                }
            }
            if (rangeFlage) {
                return key;
            }
        }
        return null;
    }

    /**
     * 获取质检方案的属性
     * @param inspectInfo 检查信息
     * @return 质检方案map
     */
    private Map<Object, List<DynamicObject>> getInspectProjectMapByVoucher(InspectInfo inspectInfo) {
        // The last element carries two names joined by a comma, which still produces a valid
        // comma-separated field list after the join.
        String[] strings = {"id","eafc_radiogroupfield","eafc_contain_appendix","eafc_contain_invoice","eafc_contain_bank",
                "eafc_contain_bill","eafc_contain_bill_content","eafc_contain_custombill","eafc_contain_mulbusiness",
                "eafc_contain_bill_fj","eafc_contain_bill_iv","eafc_contain_field_ol","eafc_contain_field",
                "eafc_entryentity.eafc_obj","eafc_entryentity.eafc_filed","eafc_entryentity.eafc_condition",
                "eafc_entryentity.eafc_content,eafc_orgs"};
        String selectFileds = StringUtils.join(strings,",");
        // Only plans with bill status 1, the run's book type and one of its organisations qualify.
        // Plans with plan class voucher or an empty plan class count as voucher plans.
        QFilter qFilter = new QFilter("billstatus", QCP.equals, "1");
        QFilter qFilter1 = new QFilter("eafc_book_type", QCP.equals, inspectInfo.getBookTypeId());
        QFilter qFilter2 = new QFilter("eafc_arcorg.fbasedataid", QCP.in, inspectInfo.getOrg());
        QFilter qFilter3 = new QFilter("fpy_planclass", QCP.equals, "voucher")
                .or(new QFilter("fpy_planclass", QCP.is_null, null));
        QFilter[] filter = new QFilter[] {qFilter,qFilter1,qFilter2, qFilter3};
        // Full plan objects are loaded with their entry collection, which getRangeProjectId reads
        // as eafc_entryentity on the first object of each group.
        DynamicObject[] plans = BusinessDataServiceHelper.load("eafc_inspect_plan", selectFileds, filter);
        DynamicObjectCollection inspectPlans = new DynamicObjectCollection();
        if (null != plans && plans.length > 0) {
            for (int i = 0; i < plans.length; i++) {
                inspectPlans.add(plans[i]);
            }
        }
        @SuppressWarnings("rawtypes")
        Map<Object, List<DynamicObject>> collect = inspectPlans.stream().collect(Collectors.groupingBy(a -> a.get("id")));
        return collect;
    }

    /**
     * 获取单据质检方案
     * @param inspectInfo 检查方案
     * @return 获得质检方案的map
     */
    private Map<Object, List<DynamicObject>> getInspectProjectMapByBill(InspectInfo inspectInfo) {
        String[] strings = {"id","fpy_planclass","fpy_eafc_entryentity.fpy_eafc_obj","fpy_eafc_entryentity.fpy_eafc_filed",
                "fpy_eafc_entryentity.fpy_eafc_condition","fpy_eafc_entryentity.fpy_eafc_content",
                "fpy_contain_bill_appendix", "fpy_contain_bill_invoice","fpy_contain_bank","fpy_contain_bill_image"};
        String selectFileds = StringUtils.join(strings,",");
        QFilter qFilter = new QFilter("billstatus", QCP.equals, "1");
        QFilter qFilter1 = new QFilter("eafc_book_type", QCP.equals, inspectInfo.getBookTypeId());
        QFilter qFilter2 = new QFilter("eafc_arcorg.fbasedataid", QCP.in, inspectInfo.getOrg());
        QFilter qFilter3 = new QFilter("fpy_planclass", QCP.equals, "bill");
        // Query rows flatten entry rows. Example: a plan with three condition rows yields three
        // objects under the same id, and getBillProjectId walks them all.
        DynamicObjectCollection inspectPlans = QueryServiceHelper.query("eafc_inspect_plan", selectFileds, new QFilter[] {qFilter,qFilter1,qFilter2, qFilter3});
        @SuppressWarnings("rawtypes")
        Map<Object, List<DynamicObject>> collect = inspectPlans.stream().collect(Collectors.groupingBy(a -> a.get("id")));
        return collect;
    }

    /**
     * Relation check that uses no plan: it returns null for a missing voucher, an empty string
     * when nothing is wrong, and otherwise the prefixed problem counts.
     */
    public String doInspectSingle(Object pkValue) {
        // The voucher is loaded without a field list, because the relation checks need only its
        // id.
        DynamicObject voucherObject = BusinessDataServiceHelper.loadSingle(pkValue,"eafc_voucher");
        if (null != voucherObject) {
            Long voucherId = voucherObject.getLong("id");
            logger.info("doInspectSingle 开始处理凭证{}", voucherId);

            StringBuilder result = new StringBuilder();

            // 1.检查凭证-发票 关联关系(eafc_voucher_invoice中，eafc_voucherid & eafc_invoiceid 和 download_url为空)
            // 2.检查凭证-银行回单 关联关系(eafc_voucher_bank_receipt中，eafc_voucherid & eafc_bankreceiptid 和 eafc_entryfile为空)
            String checkVoucherInvRelation = checkVoucherInvoiceRelation(voucherObject);
            if(StringUtils.isNotEmpty(checkVoucherInvRelation)){
                result.append(checkVoucherInvRelation);
            }
            //检查凭证-银行回单 关联关系
            String checkVoucherBankRelation = checkVoucherBankRelation(voucherObject);
            if(StringUtils.isNotEmpty(checkVoucherBankRelation)){
                result.append(checkVoucherBankRelation);
            }
            //凭证-单据 关联关系
            String checkVoucherBillRelation = checkVoucherBillRelation(voucherObject);
            if(StringUtils.isNotEmpty(checkVoucherBillRelation)){
                result.append(checkVoucherBillRelation);
            }

            if (result.length() > 0) {
                // The prefix is added only when some count was found. Example:
                // "关联异常文件：【发票】1；【回单】2；".
                return "关联异常文件：" + result;
            }
            return result.toString();
        }
        return null;
    }

}
