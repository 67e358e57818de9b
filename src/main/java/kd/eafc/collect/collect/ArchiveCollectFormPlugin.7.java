package kd.eafc.collect.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.service.ArchiveCollectService;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.service.RecognitionQueryService;
import kd.eafc.common.util.BigDecimalUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

public class ArchiveCollectFormPlugin extends AbstractFormPlugin implements UploadListener, TreeNodeQueryListener, TreeNodeCheckListener,
        TreeNodeDragListener, TreeNodeClickListener {

    private static final Log logger = LogFactory.getLog(ArchiveCollectFormPlugin.class);


    /**
     * 展开专辑右侧信息
     * @param dyVoucherAlbum
     * @param archivesType
     */
    private void showRightAlbumInfo(DynamicObject dyVoucherAlbum,String archivesType,DynamicObject fileInfo,String type) {
        DynamicObject collectInfo = getCollectInfo();
        boolean enableRecog = collectInfo.getBoolean("eafc_enable_recog");
        String collectType = collectInfo.getString("eafc_task_status");
        boolean btnInvoiceFlag = true;
        //任务状态为3时不显示保存按钮
        if("3".equals(collectType)){
            btnInvoiceFlag = false;
        }
        BusinessTypeConfig businessConfig = new BusinessTypeConfig();
        //发票(4)、回单(6)以外的类型
        if(!"4".equals(archivesType) && !"6".equals(archivesType)){
            getModel().setValue("eafc_file_type",archivesType);
            if("PZ".equals(type)){
                showRightVoucher(dyVoucherAlbum,archivesType,fileInfo);
            }
            if("DY".equals(type)){
                showRightBill(dyVoucherAlbum, archivesType,fileInfo);
            }
            if("3".equals(collectType)){
                this.getView().setVisible(false, "eafc_update_file");
            }
            this.getView().setVisible(true, "eafc_flexpanelap6");
            this.getView().setVisible(false, "eafc_invoice_detail_flex");
            return;
        }
        Label label = this.getControl("eafc_labelap");
        // A comma-separated list of recognition detail ids, one card row per token.
        String detailIds = (String) fileInfo.getString("eafc_file_detail_id_tag");

        String repeatFileDetailIds = (String) fileInfo.getString("fpy_file_repeat_id_tag");
        String entryStatus = fileInfo.getString("eafc_collect_type");
        if("4".equals(archivesType)){
            label.setText("发票信息");
            showInvoiceInfo(detailIds, repeatFileDetailIds, entryStatus,enableRecog,btnInvoiceFlag);
        }else{
            label.setText("回单信息");
            showBankReceiptInfo(detailIds, repeatFileDetailIds, enableRecog,btnInvoiceFlag);
        }
        this.getView().setVisible(false, "eafc_flexpanelap6");
        this.getView().setVisible(true, "eafc_invoice_detail_flex");
    }

    /**
     * 展示自定义业务类右侧信息
     * @param businessConfig
     * @param collectInfo
     * @param fileInfo
     * @param archiveType
     */
    private void showRightCustomBusiness(BusinessTypeConfig businessConfig, DynamicObject collectInfo, DynamicObject fileInfo, String archiveType) {

        String collectType = fileInfo.getString("eafc_collect_type");
        //展示图片
        String url = fileInfo.getString("eafc_file_url");
        String fileType = fileInfo.getString("eafc_file_suffix");
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        List<Map<String, Object>> urlList = archiveCollectService.getUrlList(url, null);
        showImage(urlList,fileType);

        //右侧信息
        if ("1".equals(archiveType)) {
            //封面
            showCusBusCoverInfo("封面");
        }else if("7".equals(archiveType)){
            //自定义业务 凭证数据
            showCustomBusInfo(businessConfig,  collectInfo,  fileInfo,  archiveType);
        } else {
            showCusBusAttachInfo();
            this.getView().setVisible(false, "eafc_invoice_detail_flex");
            //附件
        }
        //隐藏凭证信息
        this.getView().setVisible(false, "eafc_voucher_period", "eafc_voucher_word", "eafc_voucher_no", "eafc_invoice_detail_flex");
        // collectType here is the file's eafc_collect_type, not the task status.
        if("3".equals(collectType)){
            this.getView().setVisible(false, "eafc_update_file");
        }else if("5".equals(archiveType)){
            this.getView().setVisible(true, "eafc_update_file");
        }

    }

    /**
     * 右侧展示单据信息
     * @param dyVoucherAlbum
     * @param archivesType
     */
    private void showRightBill(DynamicObject dyVoucherAlbum, String archivesType,DynamicObject fileInfo) {

        String collectType = fileInfo.getString("eafc_collect_type");
        //右侧信息
        if ("1".equals(archivesType)) {
            //封面
            showCoverInfo("封面");
        } else if ("4".equals(archivesType)) {
            //发票
            String detailIds = (String) fileInfo.getString("eafc_file_detail_id_tag");
            String repeatFileDetailIds = (String) fileInfo.getString("fpy_file_repeat_id_tag");
            // Recognition errors are not flagged and the save panel is hidden here, regardless of
            // the task settings.
            showInvoiceInfo(detailIds, repeatFileDetailIds, collectType, false,false);
        } else if("5".equals(archivesType)){
            //单据
            showBillInfo(fileInfo);
        }else{
            //附件
            showAttachInfo();
            this.getView().setVisible(false, "eafc_invoice_detail_flex");
        }
        // After any branch, the invoice detail panel ends up hidden, including for type "4".
        this.getView().setVisible(false, "eafc_invoice_detail_flex", "eafc_period_new");
        if("3".equals(collectType)){
            this.getView().setVisible(false, "eafc_update_file");
        }else if("5".equals(archivesType)){
            //单据 展示关联凭证信息
            this.getView().setVisible(true, "eafc_period_new", "eafc_voucher_word", "eafc_voucher_no", "eafc_relation_tip");
            this.getView().setEnable(true, "eafc_period_new", "eafc_voucher_word", "eafc_voucher_no");
            this.getView().setVisible(true, "eafc_update_file");


            // Follows bill number to bill, then to the voucher-bill link, then to the voucher, to
            // fill the linked voucher fields. If any lookup finds nothing, those fields keep their
            // previous values.
            String billNum = (String) getModel().getValue("eafc_bill_number");
            if(StringUtil.isNotEmpty(billNum)){
                QFilter qFilter = new QFilter("eafc_billno","=", billNum);
                DynamicObject billDy = BusinessDataServiceHelper.loadSingle("eafc_bill","id",new QFilter[]{qFilter});
                if(StringUtil.isNotEmpty(billDy)){
                    QFilter param = new QFilter("eafc_billid","=",billDy.getPkValue());
                    DynamicObject dyVoucherBill = BusinessDataServiceHelper.loadSingle("eafc_voucher_bill","eafc_voucherid",new QFilter[]{param});
                    if(StringUtil.isNotEmpty(dyVoucherBill)){

                        QFilter filterVoucherId = new QFilter("id","=",dyVoucherBill.getLong("eafc_voucherid"));
                        DynamicObject dy = BusinessDataServiceHelper.loadSingle("eafc_voucher","eafc_voucher_type,eafc_vouchernum,eafc_period_new",new QFilter[]{filterVoucherId});
                        getModel().setValue("eafc_voucher_word",dy.getString("eafc_voucher_type"));
                        getModel().setValue("eafc_voucher_no",dy.getString("eafc_vouchernum"));
                        getModel().setValue("eafc_period_new",dy.getString("eafc_period_new"));
                    }

                }
            }

        }
    }

    /**
     * 右侧展示凭证信息
     * @param dyVoucherAlbum
     * @param archivesType
     */
    private void showRightVoucher(DynamicObject dyVoucherAlbum,String archivesType,DynamicObject fileInfo){
        //右侧信息
        if("1".equals(archivesType)){
            //封面
            showCoverInfo("册封面");
        }else if("2".equals(archivesType)){
            //凭证
            showVoucherInfo();
        }else{
            //附件
            showAttachInfo();
        }
        //凭证期间,凭证字 ,凭证号 取 专辑上的
        //专辑会计年度
        Date date = dyVoucherAlbum.getDate("eafc_account_year");
        int month = dyVoucherAlbum.getInt("eafc_account_month");
        String monthTxt = String.valueOf(month);
        // Pads single-digit months, so month 3 becomes "03" and the period reads "yyyy-03". Month
        // 12 is left as is.
        if(month < 10){
            monthTxt = "0".concat(monthTxt);
        }
        String voucherWord = dyVoucherAlbum.getString("eafc_voucher_word");


        String voucherNoStart = dyVoucherAlbum.getString("eafc_voucher_no_start");
        String voucherNoEnd = dyVoucherAlbum.getString("eafc_voucher_no_end");

        String voucherNo = (String)fileInfo.getString("eafc_voucher_no");


        getModel().setValue("eafc_file_type",archivesType);
        getModel().setValue("eafc_voucher_period", DateUtils.format(date,"yyyy").concat("-").concat(monthTxt));
        getModel().setValue("eafc_voucher_word",voucherWord);
        // The file's own voucher number is preferred; the album's starting number is used only
        // when it is empty.
        if(!StringUtils.isEmpty(voucherNo)){
            getModel().setValue("eafc_voucher_no",voucherNo);
        }else{
            getModel().setValue("eafc_voucher_no",voucherNoStart);
        }
        getModel().setValue("eafc_fileid",fileInfo.getPkValue());

        //单据信息
        if("2".equals(archivesType)){
            getModel().setValue("eafc_bill_creater",fileInfo.getString("eafc_bill_creater"));
            getModel().setValue("eafc_bill_auditor",fileInfo.getString("eafc_bill_auditor"));
            getModel().setValue("eafc_bill_reviewer",fileInfo.getString("eafc_bill_reviewer"));
            getModel().setValue("eafc_bill_bookkeeper",fileInfo.getString("eafc_bill_bookkeeper"));
            getModel().setValue("eafc_bill_poster",fileInfo.getString("eafc_bill_poster"));
        }
    }

    /**
     * 展开银行回单信息
     * @param fileDetailIdStr
     */
    private void showBankReceiptInfo(String fileDetailIdStr,String repeatFileDetailIds, boolean enableRecog,boolean btnInvoiceFlag) {

        DynamicObject collectInfo = getCollectInfo();

        String storeForm = null;
        String collectType = null;
        if (collectInfo != null) {
            storeForm = collectInfo.getString("eafc_store_form");
            collectType = collectInfo.getString("eafc_task_status");
        }

        CardEntry card = this.getControl("eafc_entryentity");
        this.getView().getModel().deleteEntryData("eafc_entryentity");
        if (StringUtils.isEmpty(fileDetailIdStr)) {
            // An empty id list becomes one "null" token, so a single blank row is still shown.
            fileDetailIdStr = "null";
        }
        String[] split = fileDetailIdStr.split(",");
        if (split != null && split.length != 0) {


            for (int i = 0; i < split.length; i++) {
                // The row is created before the empty check, so every segment produced by split
                // gets a row, even a blank one. For example, "12,,34" gives three rows with the
                // middle one left empty.
                int index = this.getView().getModel().createNewEntryRow("eafc_entryentity");
                if (StringUtils.isEmpty(split[i])) {
                    continue;
                }
                Long fileDetailId = null;
                // A "null" token yields no id and no query. With recognition enabled, that row is
                // then reported as a recognition error.
                if (split[i] != null && !"".equals(split[i]) && !"null".equals(split[i])) {
                    fileDetailId = Long.valueOf(split[i]);
                }

                JSONObject resultJson = null;
                if (fileDetailId != null && fileDetailId != 0) {
                    RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
                    resultJson = recognitionQueryService.queryBankReceiptIdById(fileDetailId);
                }
                // Only the first matching condition applies: recognition error, then missing
                // required fields, then duplicate. The save panel is hidden only when none of
                // these set a message.
                if (resultJson == null && enableRecog) {
                    this.getModel().setValue("eafc_error_info", "识别错误", index);
                } else if (enableRecog && resultJson != null && "0".equals(resultJson.getString("eafc_delete"))) {
                    this.getModel().setValue("eafc_error_info", "必填字段缺失", index);
                } else if (StringUtils.isNotEmpty(repeatFileDetailIds) && repeatFileDetailIds.contains(fileDetailId + "")) {
                    this.getModel().setValue("eafc_error_info", "已存在相同的银行回单", index);
                }else if(!btnInvoiceFlag){
                    card.setChildVisible(false, index, "eafc_cardentryflexpanelap1");
                }
                // An empty object keeps the getString calls below returning null instead of
                // failing on a missing recognition result.
                if (resultJson == null) {
                    resultJson = new JSONObject();
                }
                if (collectType != null && collectType.equals("0")) {
                    // 任务状态为0时不显示提示信息
                    card.setChildVisible(false, index, "eafc_tips_flex");
                }
                card.setChildVisible(false, index, "eafc_order_num_flex");
                card.setChildVisible(false, index, "eafc_invoice_card");
                // The status from recognition takes precedence over the task's store form. When
                // both are missing, the row's status is left untouched.
                if (StringUtils.isNotEmpty(resultJson.getString("eafc_entity_status"))) {
                    this.getModel().setValue("eafc_entity_status", resultJson.getString("eafc_entity_status"), index);
                } else if (storeForm != null) {
                    this.getModel().setValue("eafc_entity_status", storeForm, index);
                }
                String tradedate = resultJson.getString("eafc_tradedate");
                Date tradeDate = null;
                if (StringUtils.isNotBlank(tradedate)) {
                    // An unparseable date still keeps its raw text in eafc_tradedate; only the
                    // date-typed field stays null.
                    tradeDate = DateUtils.getTradeDate(tradedate);
                    if(tradeDate == null){
                        this.getView().showTipNotification("无法格式化日期"+tradedate+"，请联系管理员配置该日期格式。");
                    }
                }
                this.getModel().setValue("eafc_tradetype", resultJson.getString("eafc_tradetype"), index);
                this.getModel().setValue("eafc_tradeid", resultJson.getString("eafc_tradeid"), index);
                this.getModel().setValue("eafc_amount", resultJson.getString("eafc_amount"), index);
                this.getModel().setValue("eafc_tradedate", tradedate, index);
                this.getModel().setValue("eafc_tradedate_date", tradeDate, index);
                this.getModel().setValue("eafc_paymentbank", resultJson.getString("eafc_paymentbank"), index);
                this.getModel().setValue("eafc_paymentname", resultJson.getString("eafc_paymentname"), index);
                this.getModel().setValue("eafc_paymentaccount", resultJson.getString("eafc_paymentaccount"), index);
                this.getModel().setValue("eafc_payeebank", resultJson.getString("eafc_payeebank"), index);
                this.getModel().setValue("eafc_payeename", resultJson.getString("eafc_payeename"), index);
                this.getModel().setValue("eafc_payeeaccount", resultJson.getString("eafc_payeeaccount"), index);
                this.getModel().setValue("eafc_bank_no", resultJson.getString("eafc_bank_no"), index);
            }
        }
    }

    /**
     * 展开发票信息
     * @param fileDetailIdStr
     * @param entryStatus
     * @param enableRecognition
     *
     */
    private void showInvoiceInfo(String fileDetailIdStr,String repeatFileDetailIds, String entryStatus, boolean enableRecognition,boolean btnInvoiceFlag) {

        DynamicObject collectInfo = getCollectInfo();

        String storeForm = null;
        String collectType = null;
        if (collectInfo != null) {
            storeForm = collectInfo.getString("eafc_store_form");
            collectType = collectInfo.getString("eafc_task_status");
        }

        Set<String> allInvoiceField = InvoiceCollectField.getAllInvoiceField();
        CardEntry card = this.getControl("eafc_entryentity");
        this.getView().getModel().deleteEntryData("eafc_entryentity");
        if (StringUtils.isEmpty(fileDetailIdStr)) {
            // With the trailing comma, split drops the empty tail and yields the single token
            // "null", so one placeholder row is still shown.
            fileDetailIdStr = "null,";
        }
        String[] split = fileDetailIdStr.split(",");
        // Reached only when the text consists of commas alone, since split then returns no tokens.
        if (split.length == 0) {
            return;
        }

        JSONArray fileJsonArray = new JSONArray();
        for (int i = 0; i < split.length; i++) {
            int index = this.getView().getModel().createNewEntryRow("eafc_entryentity");

            // The order number is 1-based, while index is the 0-based row position.
            this.getModel().setValue("eafc_order_num", index + 1, index);
            this.getView().getModel().setEntryCurrentRowIndex("eafc_entryentity", index);

            // All invoice fields are hidden first, and only those mapped for this row's type are
            // shown again below.
            card.setChildVisible(false, index, allInvoiceField.toArray(new String[allInvoiceField.size()]));
            card.setChildVisible(false, index, "eafc_bank_receipt_card");
            //保存按钮显隐
            if(btnInvoiceFlag){
                card.setChildVisible(true, index,"eafc_cardentryflexpanelap1");
            }else{
                card.setChildVisible(false, index,"eafc_cardentryflexpanelap1");
            }

            Long fileDetailId = null;
            if (split[i] != null && !"".equals(split[i]) && !"null".equals(split[i])) {
                fileDetailId = Long.valueOf(split[i]);
            }
            logger.info("编辑预览界面文件id：" + fileDetailId);

            JSONObject resultJson = new JSONObject();
            if (fileDetailId != null && fileDetailId != 0 && !"null".equals(fileDetailId)) {

                RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
                resultJson = recognitionQueryService.queryInvoiceById(fileDetailId);

            }

            //识别为空
            if (enableRecognition && (resultJson == null || resultJson.size() == 0)) {
                this.getModel().setValue("eafc_error_info", "识别错误", index);
            } else if ("0".equals(resultJson.getString("eafc_delete"))) { //必填 字段
                this.getModel().setValue("eafc_error_info", "必填字段缺失", index);
            } else if (StringUtils.isNotEmpty(repeatFileDetailIds) && repeatFileDetailIds.contains(fileDetailId + "")) { //查重
                this.getModel().setValue("eafc_error_info", "已存在相同的发票", index);
            }

            if (collectType != null && collectType.equals("0")) {
                // 任务状态为0时不显示提示信息
                card.setChildVisible(false, index, "eafc_tips_flex");
            }

            // Falls back to the other-invoice type when recognition gives no invoice_type. It is
            // written back into the JSON so the detail-type check and the cached array see the
            // same type as the combo field.
            Long type = InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
            if ( resultJson != null && resultJson.getLong("invoice_type") != null){
                type = resultJson.getLong("invoice_type");
            }else {
                if (resultJson == null) {
                    resultJson = new JSONObject();
                }
                resultJson.put("invoice_type", type);
            }
            List<InputInvoiceTypeEnum> detailType = Arrays.asList(InputInvoiceTypeEnum.getDetialType());
            if(!detailType.contains(InputInvoiceTypeEnum.getInvoiceType(resultJson.getString("invoice_type")))){
                // This hides a view-level button, not a per-row one. Once any row's type is
                // outside the detail types, it stays hidden for every row, because nothing in this
                // loop shows it again.
                this.getView().setVisible(false, "detail_button");
            }
            fileJsonArray.add(resultJson);
            // The cache is rewritten on every pass with the whole array so far. After the loop it
            // holds one JSON per row in row order, including placeholders for blank ids.
            this.getPageCache().put(ArchiveCollectService.INVOICE_CACHE_KEY, fileJsonArray.toJSONString());


            this.getModel().setValue("eafc_invoice_type_combo", type, index);
            if (StringUtils.isNotEmpty(resultJson.getString("eafc_entity_status"))) {
                this.getModel().setValue("eafc_entity_status", resultJson.getString("eafc_entity_status"), index);
            } else if (storeForm != null) {
                this.getModel().setValue("eafc_entity_status", storeForm, index);
            }
            // Maps recognition keys to form control keys for the given type. A null map leaves the
            // row showing no invoice fields.
            Map<String, String> invoiceField = InvoiceCollectField.getInvoiceField(type);
            Boolean editAllowFlag = Boolean.FALSE;
            if (invoiceField != null) {
                List<String> amountField = InvoiceCollectField.getAmountField();
                for (Map.Entry<String, String> entry : invoiceField.entrySet()) {
                    // Only fields that have a control on this form are shown or filled.
                    if (null != this.getControl(entry.getValue())) {
                        card.setChildVisible(true, index, entry.getValue());
                        Boolean encrypt = InvoiceCollectField.encryptField(entry.getValue(), editAllowFlag);
                        //合并多个栏位
                        if (entry.getKey().contains(",")) {
                            String[] fieldSplit = entry.getKey().split(",");
                            for (String fieldName : fieldSplit) {
                                String value = resultJson.getString(fieldName);
                                //加密
                                if (StringUtils.isNotEmpty(value)) {
                                    if (amountField.contains(fieldName)) {
                                        value = BigDecimalUtil.transToPoint(value, 2);
                                    }
                                    this.getModel().setValue(entry.getValue(), encrypt ? InvoiceCollectField.encrypt(value) : value, index);
                                }

                            }
                            continue;
                        }
                        String value = resultJson.getString(entry.getKey());
                        // Unlike the merged case above, an empty value is still written below,
                        // which clears the control.
                        if (StringUtils.isNotEmpty(value)) {
                            if (amountField.contains(entry.getKey())) {
                                value = BigDecimalUtil.transToPoint(value, 2);
                            }

                        }
                        Control control = this.getControl(entry.getValue());
                        // Date controls take the parsed Date straight from the JSON, bypassing the
                        // amount formatting and encryption applied to text values.
                        if(control instanceof DateEdit){
                            this.getModel().setValue(entry.getValue(), resultJson.getDate(entry.getKey()), index);
                        }else{
                            this.getModel().setValue(entry.getValue(), encrypt ? InvoiceCollectField.encrypt(value) : value, index);
                        }


                    }
                }
            }
        }
    }
}
