/*
 * Drives an archive sorting form for a custom business scenario: it sets the caption from the
 * matching business type, shows the bill's stored files in the attachment panel, and locks or
 * requires fields by status, source and form id. A form stores its files in one of two ways, as
 * rows of the eafc_entryfile entry or as a single download_url value, and every file path (fill,
 * upload, remove) first checks whether the eafc_entryfile property exists. Uploaded files are
 * copied from the temp file cache into the attachment file service, and the returned URL is
 * written to the model. On save, required fields are checked and a blank file code or title is
 * generated before the base plugin's handling completes. On the invoice sort form, a toolbar
 * button also saves the invoice fields through InvoiceSaveService.
 */
package kd.eafc.collect.formplugin.custombus;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.formplugin.sort.AbstractSortEditFormPlugin;
import kd.eafc.collect.service.recognition.InvoiceSaveService;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * 自定义业务场景-归档整理
 */
public class CustomBusinessSortEditPlugin extends AbstractSortEditFormPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(CustomBusinessSortEditPlugin.class);

    /**
     * Key of the attachment panel control, used for the upload listener, for filling the panel and
     * for disabling it.
     */
    private final String eafcAttachmentpanelap = "eafc_attachmentpanelap";
    /**
     * Shared temp file cache that holds uploaded files until uploadTempFile copies them to the
     * attachment file service.
     */
    private static final TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();


    /**
     * The caption becomes the name of the first business type whose layout file equals this form
     * id, followed by "整理". If no type matches, the caption is left as it was.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        BusinessTypeConfig config = new BusinessTypeConfig();
        Optional<BusinessTypeDto> businessTypeDtoOpt = config.getBusinessDtoList().stream()
                .filter(item -> StringUtil.equals(showParameter.getFormId(), item.getLayoutFile()))
                .findFirst();
        if (businessTypeDtoOpt.isPresent()) {
            BusinessTypeDto businessTypeDto = businessTypeDtoOpt.get();
            showParameter.setCaption(businessTypeDto.getName() + "整理");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the listener makes upload, afterUpload and afterRemove run for this panel. A
        // form without the panel gets no upload handling.
        AttachmentPanel attachmentPanel = this.getControl(eafcAttachmentpanelap);
        if (null != attachmentPanel) {
            attachmentPanel.addUploadListener(this);
        }

        String formId = getView().getFormShowParameter().getFormId();
        // The toolbar listener is added only on eafc_invoice_sort, so the eafc_save_invoice button
        // is handled only there.
        if ("eafc_invoice_sort".equals(formId)) {
            Toolbar toolbar = getControl("eafc_toolbarap");
            if (toolbar != null) {
                toolbar.addItemClickListener(this);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    /**
     * Always returns a new empty list, so this plugin adds no custom listener keys.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding, so the panel content and the locked or required state are set
        // before the form is shown.
        initView();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Fills the attachment panel from the model only when it has no data yet, then sets which
     * panels are enabled, then marks the required fields. It assumes the panel control exists.
     */
    private void initView() {
        IFormView view = this.getView();
        String formId = view.getFormShowParameter().getFormId();
        AttachmentPanel attachmentPanel = this.getControl(eafcAttachmentpanelap);
        // The labelled block lets the single-file branch jump past the upload when download_url is
        // empty, so no empty list is written to the panel.
        fillPanel:
        if (null == attachmentPanel.getAttachmentData() || attachmentPanel.getAttachmentData().isEmpty()) {
            List<Map<String, Object>> attachmentData = Lists.newArrayList();
            if (null != getView().getModel().getProperty("eafc_entryfile")) {
                DynamicObjectCollection entryfile = getView().getModel().getEntryEntity("eafc_entryfile");
                for (DynamicObject file : entryfile) {
                    // Rows without a file URL are skipped, so the panel can list fewer files than
                    // the entry has rows.
                    if (StringUtil.isBlank(file.getString("eafc_fileurl"))) {
                        continue;
                    }
                    Map<String, Object> map = Maps.newHashMap();
                    map.put("url", file.getString("eafc_fileurl"));
                    map.put("name", file.getString("eafc_filename"));
                    // The type is the text after the last dot of the file name, e.g. "a.b.pdf"
                    // gives "pdf".
                    map.put("type", StringUtil.substringAfterLast(file.getString("eafc_filename"), "."));
                    // A fresh uid is made each time the form opens. afterRemove also matches by
                    // name and size, so removal does not depend on this uid alone.
                    map.put("uid", UUID.randomUuid());
                    map.put("entityNum", formId);
                    map.put("billPkId", getModel().getValue("id"));
                    Date fileUpdateTime = file.getDate("eafc_file_updatetime");
                    map.put("lastModified", fileUpdateTime!=null?fileUpdateTime.getTime():null);
                    map.put("status", "success");
                    map.put("client", null);
                    // The size comes from eafc_decimalfield read as an int, which is the value
                    // afterUpload stored there.
                    map.put("size", file.getInt("eafc_decimalfield"));
                    attachmentData.add(map);
                }
            } else {
                if (StringUtil.isEmpty((Object) getView().getModel().getValue("download_url"))) {
                    break fillPanel;
                }
                Map<String, Object> map = Maps.newHashMap();
                String downloadUrl = getView().getModel().getValue("download_url").toString();
                // The resolved path is used for the name, the type and reading the file, while the
                // url entry keeps the raw model value.
                downloadUrl = FileUtils.getRealPath(downloadUrl);
                map.put("url", getView().getModel().getValue("download_url"));
                // The name is the text after the last slash, e.g. ".../manual/inv.pdf" gives
                // "inv.pdf".
                map.put("name", StringUtil.substringAfterLast(downloadUrl, "/"));
                map.put("type", StringUtil.substringAfterLast(downloadUrl, "."));
                map.put("uid", UUID.randomUuid());
                map.put("entityNum", formId);
                map.put("billPkId", getModel().getValue("id"));
                Object modifyTime = getView().getModel().getValue("modifytime");
                map.put("lastModified",modifyTime!=null?((Date)modifyTime).getTime():null);
                map.put("status", "success");
                map.put("client", null);
                // The whole file is read into memory only to measure its size. The stream is
                // closed in the finally block whether or not reading succeeds.
                InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(downloadUrl);
                try {
                    // The bytes read from the stream give the file size. If reading throws, the
                    // size key is left out.
                    map.put("size", IOUtils.toByteArray(inputStream).length);
                } catch (IOException ioException) {
                    logger.error("inputStream.read error");
                } finally {
                    if (null != inputStream) {
                        try {
                            inputStream.close();
                        } catch (IOException ioException) {
                            logger.error("inputStream.close error");
                        }
                    }
                }
                attachmentData.add(map);
            }
            // Writes the built entries to the panel for this entity and bill id, then refreshes
            // the panel so they appear.
            AttachmentServiceHelper.upload(this.getView().getEntityId(), getModel().getValue("id"), "eafc_attachmentpanelap", attachmentData);
            getView().updateView(eafcAttachmentpanelap);
        }

        // 禁用字段
        if (null != getModel().getProperty("eafc_data_stauts") &&
                Arrays.asList("4", "5", "9").contains(getModel().getValue("eafc_data_stauts").toString())) {
            // Statuses "4", "5" and "9" lock the file, field and attachment panels. The two
            // optional panels are locked only when the model has them.
            getView().setEnable(false, new String[]{"eafc_fieldsetpanelap1", "eafc_fieldsetpanelap", "fpy_eafc_fieldsetpanelap", "eafc_attachmentpanelap"});
            if (null != getModel().getProperty("eafc_fieldsetpanelap3")) {
                getView().setEnable(false, new String[]{"eafc_fieldsetpanelap3"});
            }
            if (null != getModel().getProperty("eafc_fieldsetpanelap4")) {
                getView().setEnable(false, new String[]{"eafc_fieldsetpanelap4"});
            }
        } else {
            // 归档单据来源于ERP禁用文件字段
            if (StringUtil.equals("ERP", getModel().getValue("eafc_source_system").toString())) {
                // Bills whose source system is ERP lock only the file panel and the attachment
                // panel, and other fields stay editable.
                getView().setEnable(false, new String[]{"eafc_fieldsetpanelap1", "eafc_attachmentpanelap"});
            }
        }

        // Required marks are set after the enable state, on every bind, whatever the status.
        setMustInput();

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Save handling runs in two stages: the required check runs before the base plugin, and
        // file code and title generation run after it.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            // checkMustInput returns true when a field is missing, so a true result cancels the
            // save before the base plugin sees it.
            boolean isComplete = checkMustInput();
            if (isComplete) {
                args.setCancel(true);
                return;
            }
        }
        super.beforeDoOperation(args);
        if ("save".equals(operateKey)) {
            DynamicObjectCollection entryfile = getModel().getEntryEntity("eafc_entryfile");
            if (entryfile != null && !entryfile.isEmpty()) {
                // The first file row is marked type 1, while rows added by afterUpload carry type
                // 2 until then.
                entryfile.get(0).set("eafc_filetype", 1);
            }

            // Only manually entered bills with a period get eafc_period_new, derived from that
            // period by PeriodUtils.formatPeriodNew.
            if ("手工".equals(getModel().getValue("eafc_source_system")) && StringUtil.isNotEmpty(getModel().getValue("eafc_period"))) {
                getModel().setValue("eafc_period_new", PeriodUtils.formatPeriodNew((Date) getModel().getValue("eafc_period")));
            }
            // 文件编码&题名处理
            ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
            DynamicObject billObj = this.getModel().getDataEntity();
            String fileCode = billObj.getString("eafc_file_code");
            StringBuilder errMsg = new StringBuilder();
            // The code is generated only when blank. The generated value is written even if it is
            // blank, and a message is queued so the user must enter it.
            if (StringUtil.isBlank(fileCode)) {
                String fileNumber = metaGen.generateFileNumber(billObj);
                billObj.set("eafc_file_code", fileNumber);
                if (StringUtil.isBlank(fileNumber)) {
                    errMsg.append("自动生成的文件编码为空,请手工录入").append(",");
                }
            }
            String fileSign = billObj.getString("eafc_file_sign");
            if (StringUtil.isBlank(fileSign)) {
                String fileName = metaGen.generateFileName(billObj);
                billObj.set("eafc_file_sign", fileName);
                if (StringUtil.isBlank(fileName)) {
                    errMsg.append("自动生成的文件题名为空,请手工录入").append(",");
                }
            }

            // Messages are joined with commas, and the trailing comma is cut off, e.g. two blank
            // values give two messages split by one comma. Any message cancels the save.
            if (errMsg.length() > 0) {
                getView().showTipNotification(errMsg.substring(0, errMsg.length() - 1));
                args.setCancel(true);
                return;
            }

        }
    }


    /**
     * Checks only the fields from getMustInputValue whose controls are FieldEdit. A null value or
     * a blank string counts as missing, and any other non-null value passes. Each missing field
     * adds "<display name>不能为空". The method returns true when at least one is missing, after
     * showing them all in one tip.
     */
    private boolean checkMustInput() {
        List<String> controlNames = getMustInputValue();
        String entityId = getView().getEntityId();
        StringBuilder sbRet = new StringBuilder();
        for (String controlName : controlNames) {
            Control control = getView().getControl(controlName);
            Object value = getModel().getValue(controlName);
            if (control instanceof FieldEdit) {
                FieldEdit fieldEdit = (FieldEdit) control;
                IDataEntityProperty property = fieldEdit.getProperty();
                String displayName = property.getDisplayName().getLocaleValue();
                if (value == null) {
                    sbRet.append(displayName).append("不能为空").append(",");
                } else if (value instanceof String) {
                    if (StringUtil.isBlank(((String) value))) {
                        sbRet.append(displayName).append("不能为空").append(",");
                    }

                }
            }
        }
        if (sbRet.length() > 0) {
            getView().showTipNotification(sbRet.substring(0, sbRet.length() - 1));
            return true;
        }
        return false;
    }

    private List<String> getMustInputValue() {
        // This fixed list does not follow the per-form sets in setMustInput, so file code and
        // title are not checked here.
        return Arrays.asList("eafc_arcorg", "eafc_book_type", "eafc_period");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String forKey = evt.getItemKey();
        // Only the eafc_save_invoice button is handled here, and other items go to the base plugin
        // alone.
        if ("eafc_save_invoice".equals(forKey)) {
            this.saveSingleInvoice();
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // In single-file mode an upload is cancelled when the panel already holds a file, so
        // download_url never refers to more than one file.
        if (null == getView().getModel().getProperty("eafc_entryfile")) {
            AttachmentPanel attachmentPanel = this.getControl(eafcAttachmentpanelap);
            if (attachmentPanel.getAttachmentData().size() > 0) {
                getView().showTipNotification("只能上传一个发票主文件");
                evt.setCancel(true);
                return;
            }
        }
        UploadListener.super.upload(evt);
    }

    /**
     * In entry mode one row is created per uploaded file, and rowIndex[i] is the row for urls[i].
     * Each temp file is copied to the file service, and the returned URL is stored. The uid goes
     * to eafc_code, so afterRemove can find the row again.
     */
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        AttachmentPanel attachmentPanel = this.getControl(eafcAttachmentpanelap);
        if (null != getView().getModel().getProperty("eafc_entryfile")) {
            int[] rowIndex = getModel().batchCreateNewEntryRow("eafc_entryfile", urls.length);
            for (int i = 0; i < urls.length; i++) {
                @SuppressWarnings("unchecked")
                Map<String, Object> urlMap = (Map<String, Object>) urls[i];
                getModel().setValue("eafc_filetype", 2, rowIndex[i]);
                getModel().setValue("eafc_filename", urlMap.get("name"), rowIndex[i]);
                getModel().setValue("eafc_sign", urlMap.get("name"), rowIndex[i]);
                getModel().setValue("eafc_fileurl", uploadTempFile(urlMap.get("name").toString(), urlMap.get("url").toString()), rowIndex[i]);
                getModel().setValue("eafc_decimalfield", urlMap.get("size"), rowIndex[i]);
                getModel().setValue("eafc_code", urlMap.get("uid"), rowIndex[i]);
                getModel().setValue("eafc_file_createtime", new Date(), rowIndex[i]);
                getModel().setValue("eafc_file_updatetime", new Date(), rowIndex[i]);
                getModel().setValue("fpy_collect_type", "2", rowIndex[i]);
            }

        } else {
            // Single-file mode uses only the first uploaded file, which upload keeps to one.
            Map<String, Object> urlMap = (Map<String, Object>) urls[0];
            getModel().setValue("download_url", uploadTempFile(urlMap.get("name").toString(), urlMap.get("url").toString()));
        }
    }

    /**
     * Only the first removed file is handled. In entry mode every matching row is deleted, and in
     * single-file mode the download URL is cleared.
     */
    public void afterRemove(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        Map<String, Object> urlMap = (Map<String, Object>) urls[0];
        if (null != getView().getModel().getProperty("eafc_entryfile")) {
            DynamicObjectCollection entryFiles = getModel().getEntryEntity("eafc_entryfile");
            // Walking backwards keeps the rows not yet visited at their indexes after
            // deleteEntryRow removes row i.
            for (int i = entryFiles.size() - 1; i >= 0; i--) {
                DynamicObject file = entryFiles.get(i);
                if (isMatchFile(file, urlMap)) {
                    getModel().deleteEntryRow("eafc_entryfile", i);
                }
            }
        } else {
            getModel().setValue("download_url", "");
        }
    }

    /**
     * A row matches when its eafc_code equals the panel uid. Otherwise both the file name and the
     * size must be equal. Sizes are compared as ints, e.g. a stored 1024.00 matches 1024.
     */
    public boolean isMatchFile(DynamicObject file, Map<String, Object> urlMap) {
        if (StringUtil.equals(file.getString("eafc_code"), urlMap.get("uid").toString())) {
            return true;
        }
        boolean fileNameMatch = StringUtil.equals(file.getString("eafc_filename"), urlMap.get("name").toString());
        boolean fileSizeMatch = false;
        BigDecimal fileSize = file.getBigDecimal("eafc_decimalfield");
        Integer fileSizeInt = (Integer) urlMap.get("size");
        if (fileSize != null && fileSizeInt != null && fileSize.intValue() == fileSizeInt.intValue()) {
            fileSizeMatch = true;
        }
        return fileNameMatch && fileSizeMatch;

    }

    private void setMustInput() {
        String formId = getView().getFormShowParameter().getFormId();
        // Bank and ledger archives require organisation, book type and period. Bank statements
        // also need account name and bank account. Every other form needs file code and file title
        // instead.
        if ("eafc_bank_sort_file".equals(formId) || "eafc_ledger_sort_file".equals(formId)) { // 银行档案、总账档案
            setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period");

        } else if ("eafc_bank_statement_sort".equals(formId)) { // 银行流水整理
            setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_account_name", "eafc_bank_account");
        } else {
            setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_file_code", "eafc_file_sign");
        }
    }

    /**
     * Reads the cached upload by its temp URL, then stores it under the "manual" invoice directory
     * plus the file name. It returns the file service download URL and closes the stream whether
     * or not the upload succeeds.
     */
    private String uploadTempFile(String name, String url) {
        InputStream inputStream = TEMP_FILE_CACHE.getInputStream(url);
        try {
            FileItem fileItem = new FileItem(name, EafcUtil.getInvoiceDir("manual") + name, inputStream);
            String downloadUrl = fileService.upload(fileItem);
            return downloadUrl;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    private void setMustInput(boolean isMust, String... controlNames) {
        String entityId = getView().getEntityId();
        for (String controlName : controlNames) {
            // eafc_bill 的金额与期间不设必录
            if ("eafc_bill".equals(entityId) && ("eafc_amount".equals(controlName) || "eafc_period".equals(controlName))) {
                continue;
            }
            // Fields without a control on this form are skipped. The flag is set on the control
            // and also on the model property, but only when the property is a FieldProp or a
            // BasedataProp.
            FieldEdit fieldEdit = (FieldEdit) getView().getControl(controlName);
            if (null != fieldEdit) {
                fieldEdit.setMustInput(isMust);
                IDataEntityProperty property = getView().getModel().getProperty(controlName);
                if (property instanceof FieldProp) {
                    FieldProp fieldProp = (FieldProp) property;
                    fieldProp.setMustInput(isMust);
                } else if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property;
                    basedataProp.setMustInput(isMust);
                }
            }
        }
    }

    /**
     * 发票单张整理保存
     */
    private void saveSingleInvoice() {
        // 发票类型
        DynamicObject invoiceTypeObj = (DynamicObject) getModel().getValue("invoice_type");
        // The invoice type is required, since its id selects which invoice fields are read from
        // the form.
        if (invoiceTypeObj == null) {
            getView().showTipNotification("发票类型不能为空");
            return;
        }
        Long invoiceType = invoiceTypeObj.getLong("id");
        // 发票字段根据发票类型获取
        Map<String, String> invoiceFields = InvoiceCollectField.getInvoiceField(invoiceType);
        // The map's keys are JSON keys and its values are form field names. An unknown type stops
        // here with a tip.
        if (invoiceFields == null || invoiceFields.isEmpty()) {
            getView().showTipNotification("找不到当前发票类型的字段");
            return;
        }
        // 拼接归档字段
        invoiceFields.putAll(InvoiceCollectField.getInvoiceFieldArchive());
        // The JSON starts with the type id, then gets one entry per mapped field that exists on
        // this form.
        JSONObject invoiceJson = new JSONObject();
        invoiceJson.put("invoice_type", invoiceType);
        // 取前台对应字段数值加入json
        for (Map.Entry<String, String> entry : invoiceFields.entrySet()) {
            String keys = entry.getKey();
            String value = entry.getValue();
            if (null != getModel().getProperty(value)) {
                // A comma-joined key puts the value under each part and also under the whole key,
                // because the put below always runs. For example, "a,b" fills "a", "b" and "a,b".
                if (keys.contains(",")) {
                    String[] keyArray = keys.split(",");
                    if (keyArray.length > 0) {
                        for (int i = 0; i < keyArray.length; i++) {
                            String key = keyArray[i];
                            invoiceJson.put(key, getModel().getValue(value));
                        }
                    }
                }
                invoiceJson.put(keys, getModel().getValue(value));
            }
        }
        // 添加工作流状态
        invoiceJson.put("eafc_entity_status", getModel().getValue("eafc_entity_status"));
        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
        // The current bill id is the record to update.
        Long invoiceId = (Long) getModel().getValue("id");
        DynamicObject mainObj = invoiceSaveService.checkInvoiceExist(invoiceJson);
        // A stored invoice with the same content blocks the save only when its id is non-zero and
        // differs from this bill's id.
        if (mainObj != null && mainObj.getLong("id") != 0 && !invoiceId.equals(mainObj.getLong("id"))) {
            getView().showTipNotification("已存在重复数据，不能更新");
            return;
        }
        // A null result means the update failed. Otherwise the returned invoice is passed on to
        // start the inspection.
        Object mainInvoice = invoiceSaveService.updateInvoice(invoiceId, invoiceJson);
        if (mainInvoice == null) {
            getView().showErrorNotification("保存失败");
        } else {
            getView().showSuccessNotification("保存成功");
            AbstractFourInspect.startHandleInspect((DynamicObject) mainInvoice, null);
        }
    }
}
