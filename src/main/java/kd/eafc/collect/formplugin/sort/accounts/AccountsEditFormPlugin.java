/*
 * Backs the edit forms of sorted archive documents. Before binding, it fills the attachment panel
 * from stored file data, locks panels by data status or source system, and marks required fields.
 * Uploads and removals on the panel are mirrored into the model: each file moves from the temp
 * file cache to the attachment file service, and the returned URL goes either into rows of the
 * eafc_entryfile entry or into download_url/file_name. On save, records that the database shows as
 * archiving or archived are rejected, periods for manual data are derived, and the bill-file
 * form's bill fields are checked. On the invoice sort form, a toolbar button maps form fields to
 * JSON and updates the invoice through InvoiceSaveService.
 */
package kd.eafc.collect.formplugin.sort.accounts;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.formplugin.sort.AbstractSortEditFormPlugin;
import kd.eafc.collect.service.recognition.InvoiceSaveService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;

/**
 * @Description 分单据编辑实体插件
 */
public class AccountsEditFormPlugin extends AbstractSortEditFormPlugin implements UploadListener {
    private static final Log logger = LogFactory.getLog(AccountsEditFormPlugin.class);
    /**
     * Key of the attachment panel that every upload, removal and initialisation step in this class
     * reads or refreshes.
     */
    private final String eafcAttachmentpanelap = "eafc_attachmentpanelap";
    /** 临时文件缓存 */
    private final static TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();

    // 附件后台实现类
    private final static FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * Registers this plugin as the panel's upload listener so that upload, afterUpload and
     * afterRemove receive its events. The toolbar listener is added only on eafc_invoice_sort, so
     * the save-invoice button in itemClick works only on that form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getControl(eafcAttachmentpanelap);
        if (null != attachmentPanel) {
            attachmentPanel.addUploadListener(this);
        }
        String formId = this.getView().getFormShowParameter().getFormId();

        //发票实体页面添加按钮监听
        if ("eafc_invoice_sort".equals(formId)) {
            // 获取工具栏控件
            Toolbar toolbar = this.getControl("eafc_toolbarap");
            if (toolbar != null) {
                // 添加按钮点击监听
                toolbar.addItemClickListener(this);
            }
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Returns a new empty list on each call.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * The panel is filled and fields are locked and marked required before the data is bound to
     * the view.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initView();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 初始化页面字段
     */
    private void initView() {
        IFormView view = this.getView();
        String formId = view.getFormShowParameter().getFormId();
        //初始化附件面板
        AttachmentPanel attachmentPanel = this.getControl(eafcAttachmentpanelap);
        // Builds panel data only while the panel is empty, so binding again does not add the same
        // files a second time.
        if (attachmentPanel.getAttachmentData() == null || attachmentPanel.getAttachmentData().isEmpty()) {
            List<Map<String, Object>> attachmentData = Lists.newArrayList();
            //是否发票子实体
            if (null != this.getView().getModel().getProperty("eafc_entryfile")) {
                DynamicObjectCollection entryfile = this.getView().getModel().getEntryEntity("eafc_entryfile");
                for (DynamicObject file : entryfile) {
                    if (StringUtil.isBlank(file.getString("eafc_fileurl"))) {
                        continue;
                    }
                    Map<String, Object> map = Maps.newHashMap();
                    map.put("url", file.getString("eafc_fileurl"));
                    map.put("name", file.getString("eafc_filename"));
                    // The type is the text after the last dot of the file name; for example,
                    // "scan.2.pdf" gives "pdf".
                    map.put("type", StringUtil.substringAfterLast(file.getString("eafc_filename"), "."));
                    // The uid is random on every load, so when a removed file is matched in
                    // isMatchFile, rows shown here match only by name and size, not by eafc_code.
                    map.put("uid",  UUID.randomUuid());
                    map.put("entityNum", formId);
                    map.put("billPkId", this.getModel().getValue("id"));
                    Date fileUpdateTime = file.getDate("eafc_file_updatetime");
                    map.put("lastModified", fileUpdateTime != null ? fileUpdateTime.getTime() : null);
                    map.put("status", "success");
                    map.put("client", null);
                    // The size is stored as an int here, while isMatchFile reads the same field as
                    // a BigDecimal and compares its intValue.
                    map.put("size", file.getInt("eafc_decimalfield"));
                    attachmentData.add(map);
                }
            } else if (!StringUtil.isEmpty((Object) this.getView().getModel().getValue("download_url"))) {
                // 链接为空则不初始化附件
                Map<String, Object> map = Maps.newHashMap();
                // The raw value is kept as the panel URL, but the resolved real path is used to
                // read the stream and to derive the type and fallback name.
                String downloadUrl = this.getView().getModel().getValue("download_url").toString();
                downloadUrl = FileUtils.getRealPath(downloadUrl);
                Object fileName = this.getView().getModel().getValue("file_name");
                if (fileName == null ||StringUtil.isBlank(fileName.toString())){
                    // With no stored name, the last path segment is used; for example,
                    // ".../docs/inv01.pdf" gives "inv01.pdf".
                    fileName = StringUtil.substringAfterLast(downloadUrl,"/");
                }
                map.put("url", this.getView().getModel().getValue("download_url"));
                map.put("name", fileName);
                map.put("type", StringUtil.substringAfterLast(downloadUrl, "."));
                map.put("uid", UUID.randomUuid());
                map.put("entityNum", formId);
                map.put("billPkId", this.getModel().getValue("id"));
                Object modifyTime = this.getView().getModel().getValue("modifytime");
                map.put("lastModified", modifyTime != null ? ((Date) modifyTime).getTime() : null);
                map.put("status", "success");
                map.put("client", null);
                //获取文件大小
                // 调用服务获取文件输入流
                InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(downloadUrl);
                try {
                    // If reading the stream throws, the map simply has no size entry and the
                    // file is still listed.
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
            // Registers the built list as the panel's attachments for this entity and bill id,
            // then refreshes the panel so it shows them.
            AttachmentServiceHelper.upload(this.getView().getEntityId(), this.getModel().getValue("id"), eafcAttachmentpanelap, attachmentData);
            this.getView().updateView(eafcAttachmentpanelap);
        }

        // 指定数据状态下禁止编辑
        if (null != this.getModel().getProperty("eafc_data_stauts") && Arrays.asList("4", "5", "9")
                .contains(this.getModel().getValue("eafc_data_stauts").toString())){
            // Status values "4", "5" and "9" disable both field set panels and the attachment
            // panel. Panels 3 and 4 are disabled only when the model has a property with that
            // name.
            this.getView().setEnable(false, "eafc_fieldsetpanelap1", "eafc_fieldsetpanelap", "eafc_attachmentpanelap");
            if (null != this.getModel().getProperty("eafc_fieldsetpanelap3")){
                this.getView().setEnable(false, "eafc_fieldsetpanelap3");
            }
            if (null != this.getModel().getProperty("eafc_fieldsetpanelap4")){
                this.getView().setEnable(false, "eafc_fieldsetpanelap4");
            }
        }else if (StringUtil.equals("ERP", this.getModel().getValue("eafc_source_system").toString())){
            // Data from ERP keeps eafc_fieldsetpanelap editable but locks the first field set
            // panel and the attachments.
            this.getView().setEnable(false, "eafc_fieldsetpanelap1", "eafc_attachmentpanelap");
        }
        // Runs last, after the enable states are set.
        setMustInput(); //设置必录
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = ((FormOperate) args.getSource());
        String operateKey = operate.getOperateKey();
        // Only the save operation is checked; all others pass through unchanged.
        if (StringUtil.equals(operateKey, "save")){ //保存
            Long billId = (Long) this.getModel().getValue("id");
            // 子实体行修改为文件上传
            DynamicObjectCollection entryfile = this.getModel().getEntryEntity("eafc_entryfile");
            if (entryfile != null && !entryfile.isEmpty()) {
                // Only the first entry row is marked with file type 1; rows added by afterUpload
                // carry type 2.
                entryfile.get(0).set("eafc_filetype",1);
            }

            // 如果是已归档/归档中，不能保存
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            // An id of 0 is an unsaved record, so the database status check is skipped. For saved
            // records the stored status is read, not the value on the form.
            if (dataEntityType != null && billId != 0L) {
                DynamicObject query = QueryServiceHelper.queryOne(dataEntityType.getName(), "eafc_data_stauts", new QFilter("id", "=", billId).toArray());
                if (EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(query.getString("eafc_data_stauts"))) {
                    this.getView().showErrorNotification("当前数据归档中,不可更改");
                    args.setCancel(true);
                    return;
                }
                if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(query.getString("eafc_data_stauts"))) {
                    this.getView().showErrorNotification("当前数据已归档,不可更改");
                    args.setCancel(true);
                    return;
                }
            }
            // 如果是银行回单，而且是手工则根据日期赋值区间
            if ("eafc_bank_receipt".equals(this.getView().getEntityId())) {
                Date tradeDate = (Date) this.getModel().getValue("eafc_tradedate_date");
                if ("手工".equals(this.getModel().getValue("eafc_source_system")) && tradeDate != null) {
                    this.getModel().setValue("eafc_period", DateUtils.getFirstDateOfMonth(tradeDate));
                }
            }
            // 归档区间赋值
            if ("手工".equals(this.getModel().getValue("eafc_source_system")) && StringUtil.isNotEmpty(this.getModel().getValue("eafc_period"))) {
                // This runs after the bank-receipt step, so eafc_period_new is formatted from the
                // period just derived.
                this.getModel().setValue("eafc_period_new", PeriodUtils.formatPeriodNew((Date) this.getModel().getValue("eafc_period")));
            }
            String formId = this.getView().getFormShowParameter().getFormId();
            //对单据文件进行特殊处理
            if ("eafc_bill_sort_file".equals(formId)) {
                if (StringUtil.isEmpty(this.getModel().getValue("eafc_billno"))) { //单据编号不能为空
                    this.getView().showTipNotification("单据编号不能为空!");
                    args.setCancel(true);
                    return;
                }
                if (StringUtil.isEmpty(this.getModel().getValue("eafc_billname"))) { //单据类型不能为空
                    this.getView().showTipNotification("单据类型不能为空!");
                    args.setCancel(true);
                    return;
                }
                if (StringUtil.isEmpty(this.getModel().getValue("eafc_billtime"))) { //单据日期不能为空
                    this.getView().showTipNotification("单据日期不能为空!");
                    args.setCancel(true);
                    return;
                }
            }

        }
    }

    /**
     * Calls saveSingleInvoice for the eafc_save_invoice button only; any other item just goes to
     * the parent handler.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 保存当前发票按钮
        if ("eafc_save_invoice".equals(itemKey)) {
            // 保存当前表单到发票表
            saveSingleInvoice();
        }
    }

    /**
     * 重写上传单个文件
     */
    @Override
    public void upload(UploadEvent evt) {
        // Forms without file entry rows hold one main file, so a second upload is cancelled while
        // the panel already lists a file.
        if (null == this.getView().getModel().getProperty("eafc_entryfile")) {//非发票子实体
            AttachmentPanel attachmentPanel = this.getControl(eafcAttachmentpanelap);
            if (attachmentPanel.getAttachmentData().size() > 0) {
                this.getView().showTipNotification("只能上传一个发票主文件");
                evt.setCancel(true);
                return;
            }
        }
        // Entry-row forms, and single-file forms with an empty panel, continue with the default
        // upload handling.
        UploadListener.super.upload(evt);
    }

    /**
     * For each uploaded file, its temp-cache content is uploaded to the attachment service, and
     * the stored URL is written to the model.
     */
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        AttachmentPanel attachmentPanel = this.getControl(eafcAttachmentpanelap);
        // 子实体-发票类型
        if (null != this.getView().getModel().getProperty("eafc_entryfile")) {
            // Creates one row per URL in one call; rowIndex[i] is the row that belongs to urls[i].
            int[] rowIndex = getModel().batchCreateNewEntryRow("eafc_entryfile", urls.length);
            for (int i = 0; i < urls.length; i++) {
                Map<String, Object> urlMap = (Map) urls[i];
                //设置文件类型
                getModel().setValue("eafc_filetype", 2, rowIndex[i]);
                getModel().setValue("eafc_filename", urlMap.get("name"), rowIndex[i]);
                getModel().setValue("eafc_sign", urlMap.get("name"), rowIndex[i]);
                getModel().setValue("eafc_fileurl", uploadTempFile(urlMap.get("name").toString(), urlMap.get("url").toString()), rowIndex[i]);
                getModel().setValue("eafc_decimalfield", urlMap.get("size"), rowIndex[i]);
                // The panel's uid is kept in eafc_code, so removing this file later can match the
                // row by uid.
                getModel().setValue("eafc_code", urlMap.get("uid"), rowIndex[i]);
                getModel().setValue("eafc_file_createtime", new Date(), rowIndex[i]);
                getModel().setValue("eafc_file_updatetime", new Date(), rowIndex[i]);
                getModel().setValue("fpy_collect_type", "2", rowIndex[i]);
            }
        } else {
            // In single-file mode only the first URL is used; the check in upload allows at most
            // one file.
            Map<String, Object> urlMap = (Map) urls[0];
            getModel().setValue("download_url", uploadTempFile(urlMap.get("name").toString(), urlMap.get("url").toString()));
            getModel().setValue("file_name", urlMap.get("name"));
        }
    }

    /**
     * Keeps the model in step with a file removed from the panel. Only the first URL of the event
     * is used.
     */
    public void afterRemove(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        Map<String, Object> urlMap = (Map) urls[0];
        // 子实体-发票类型
        if (null != this.getView().getModel().getProperty("eafc_entryfile")) {
            DynamicObjectCollection entryFiles = this.getModel().getEntryEntity("eafc_entryfile");
            List<Long> needDelFiles = new ArrayList<>();
            // 同步删除子实体中的附件
            for (int j = entryFiles.size() - 1; j >= 0; j--) {
                if (isMatchFile((DynamicObject) entryFiles.get(j), urlMap)) {
                    needDelFiles.add(((DynamicObject) entryFiles.get(j)).getLong("id"));
                    this.getModel().deleteEntryRow("eafc_entryfile",j);
                }
            }
            // Also removes the collected rows from the saved record in the database. Rows that
            // were never saved have no stored copy, so removing them there changes nothing.
            this.delEntryFileById(needDelFiles);
        } else {
            // Single-file mode clears both the link and the name, so initView builds no attachment
            // from them.
            getModel().setValue("download_url", "");
            getModel().setValue("file_name", "");
        }
    }

    /**
     * 从已保存的单据中删除指定的附件分录并保存
     */
    public void delEntryFileById(List<Long> needDelFiles) {
        // Loads the saved record, drops the entry rows whose ids are listed, and saves it at once,
        // apart from the form's own save.
        Object pkId = this.getModel().getDataEntity().getPkValue();
        String entityId = this.getView().getEntityId();
        // Nothing is done for an empty list or an unsaved record, that is one whose primary key is
        // null or 0.
        if (CollectionUtils.isEmpty(needDelFiles) || pkId == null || (Long) pkId == 0L) return;
        // The eafc_invoice_sort entity is excluded, so its stored rows are left unchanged here.
        if ("eafc_invoice_sort".equals(entityId)) return;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, entityId);
        DynamicObjectCollection fileCollection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
        if (CollectionUtils.isEmpty(fileCollection)) return;

        // Uses the iterator's remove, so rows can be dropped during the loop without a
        // concurrent-modification error.
        Iterator<DynamicObject> iterator = fileCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject item = iterator.next();
            if (needDelFiles.contains(item.getLong("id"))) {
                iterator.remove();
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 判断分录文件是否与移除的附件匹配
     */
    public boolean isMatchFile(DynamicObject file, Map<String, Object> urlMap) {
        // uid 匹配
        if(StringUtil.equals(file.getString("eafc_code"),urlMap.get("uid").toString())) {
            return true;
        }
        // When the uids differ, both the name and the size must match.
        boolean fileNameMatch = StringUtil.equals(file.getString("eafc_filename"), urlMap.get("name").toString());
        boolean fileSizeMatch = false;
        // 文件名和文件大小匹配
        BigDecimal fileSize = file.getBigDecimal("eafc_decimalfield");
        // The panel size is cast to Integer. The stored BigDecimal is cut down by intValue, so
        // 2048.00 matches 2048.
        Integer fileSizeInt = (Integer) urlMap.get("size");
        if (fileSize != null && fileSizeInt != null && fileSize.intValue() == fileSizeInt) {
            fileSizeMatch = true;
        }
        return fileNameMatch && fileSizeMatch;
    }

    /**
     * When the rate or amount changes, eafc_amount_loc is recomputed as rate times amount in
     * double arithmetic; for example, rate 6.5 and amount 100 give 650.0. If the rate is empty,
     * the old value is left as it is.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty(); // 选中字段标识
        String propertyName = property.getName();
        if ("fpy_rate".equals(propertyName) || "eafc_amount".equals(propertyName)) {
            Object rate = this.getModel().getValue("fpy_rate");
            Object amount = this.getModel().getValue("eafc_amount");
            if (StringUtil.isNotEmpty(rate)) {
                this.getModel().setValue("eafc_amount_loc", Double.valueOf(rate + "") * Double.valueOf(amount + ""));
            }
        }
    }

    /**
     * 设置必录
     */
    private void setMustInput() {
        // Bank, ledger and subledger sort files require only organisation, book type and period.
        // The bank statement form adds account name and bank account, and every other form gets
        // the full list.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (!"eafc_bank_sort_file".equals(formId) && !"eafc_ledger_sort_file".equals(formId) && !"eafc_subledger_sort_file".equals(formId)) {
            if ("eafc_bank_statement_sort".equals(formId)) {
                this.setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_account_name", "eafc_bank_account");
            } else {
                this.setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_billno", "eafc_billname", "eafc_billtime", "eafc_tradedate_date", "eafc_subjcode", "eafc_subjname", "eafc_assetscard_code", "eafc_assetscard_name", "eafc_type", "eafc_bank_account", "eafc_account_name");
            }
        } else {
            this.setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period");
        }
    }

    /**
     * 上传暂存文件
     */
    private String uploadTempFile(String name, String url) {
        // Reads the file that the panel put in the temp cache and uploads it under a path from
        // getFileNewUrl. It returns the URL the attachment service gives back.
        InputStream inputStream = TEMP_FILE_CACHE.getInputStream(url);
        try {
            FileItem fileItem = new FileItem(name, getFileNewUrl(name), inputStream);
            return fileService.upload(fileItem);
        } finally {
            // The stream is closed whether the upload succeeds or throws; an upload exception
            // still reaches the caller.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                    logger.error("inputStream.close error");
                }
            }
        }
    }

    /**
     * 设置必录
     */
    private void setMustInput(boolean isMust, String... controlNames) {
        // On the eafc_bill entity, amount and period are never marked required, even when a caller
        // lists them.
        String entityId = this.getView().getEntityId();
        for (String controlName : controlNames) {
            if ("eafc_bill".equals(entityId) && ("eafc_amount".equals(controlName) || "eafc_period".equals(controlName))) {
                continue;
            }
            // Names with no control on this form are skipped without error.
            FieldEdit fieldEdit = this.getView().getControl(controlName);
            if (null != fieldEdit) {
                // The flag is set on the control and also on its model property. Field and
                // basedata properties are updated; for other property types only the control
                // changes.
                fieldEdit.setMustInput(isMust);
                IDataEntityProperty property = this.getView().getModel().getProperty(controlName);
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
     * 保存单个发票
     */
    private void saveSingleInvoice() {
        // An invoice type is required because it selects the field mapping.
        DynamicObject invoiceTypeObj = (DynamicObject) this.getModel().getValue("invoice_type");
        if (invoiceTypeObj == null) {
            this.getView().showTipNotification("发票类型不能为空");
            return;
        }

        // 1. 获取发票类型ID
        Long invoiceType = invoiceTypeObj.getLong("id");

        // 2. 获取发票字段映射
        Map<String, String> invoiceFields = InvoiceCollectField.getInvoiceField(invoiceType);
        // If the type has no field mapping, nothing is saved.
        if (invoiceFields == null || invoiceFields.isEmpty()) {
            this.getView().showTipNotification("找不到当前发票类型的字段");
            return;
        }
        //合并参数和归档参数
        invoiceFields.putAll(InvoiceCollectField.getInvoiceFieldArchive());


        // 3. 构建JSONObject
        JSONObject invoiceJson = new JSONObject();
        // The JSON starts with the type id and the in/out source, and is then filled from the
        // mapping.
        invoiceJson.put("invoice_type", invoiceType);
        // 赋值发票来源（进/销项）
        invoiceJson.put("eafc_source_in_out", this.getModel().getValue("eafc_source_in_out"));
        // 遍历字段映射并添加值
        for (Map.Entry<String, String> entry : invoiceFields.entrySet()) {
            String keys = entry.getKey();
            String value = entry.getValue();
            // Each entry maps a JSON key to a model property name. Entries whose property is not
            // on this form are left out.
            if (null != this.getModel().getProperty(value)) {
                //判断是否是多个键值
                if (keys.contains(",")){
                    String[] keyArray = keys.split(",");
                    if (keyArray.length > 0){
                        for (int i = 0; i < keyArray.length;i++){
                            String key = keyArray[i];
                            invoiceJson.put(key, this.getModel().getValue(value));
                        }
                    }
                }
                invoiceJson.put(keys, this.getModel().getValue(value));
            }
        }

        invoiceJson.put("eafc_entity_status",this.getModel().getValue("eafc_entity_status"));
        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
        Long invoiceId = (Long) this.getModel().getValue("id");
        // If an existing invoice matches this JSON under a different id, the update is refused so
        // that no duplicate is made.
        DynamicObject mainObj = invoiceSaveService.checkInvoiceExist(invoiceJson);
        if(mainObj != null && mainObj.getLong("id") != 0 && !invoiceId.equals(mainObj.getLong("id"))) {
            this.getView().showTipNotification("已存在重复数据，不能更新");
            return;
        }
        // A null result from the update counts as a failed save.
        Object mainInvoice = invoiceSaveService.updateInvoice(invoiceId, invoiceJson);
        if (mainInvoice == null) {
            this.getView().showErrorNotification("保存失败");
        } else {
            this.getView().showSuccessNotification("保存成功");
            // After a successful update, inspection starts on the returned invoice object.
            AbstractFourInspect.startHandleInspect((DynamicObject) mainInvoice,null);
        }

    }

}
