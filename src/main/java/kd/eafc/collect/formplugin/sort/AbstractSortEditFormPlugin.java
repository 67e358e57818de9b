/*
 * Abstract form plugin shared by archive sort edit forms; the form "eafc_invoice_sort" is handled
 * as "eafc_invoice", with the record id taken from the "pkValue" custom parameter. On new data it
 * fills defaults: a unique id, manual source, duty user, and storage standard and category from
 * the default category scheme. Invoice forms are also filled from recognition data and a
 * downloaded attachment. Before a manual save it checks for duplicates. After a save it copies
 * attachment names into the file entries, splits removed records from their volume, logs the
 * behavior and starts the four-property inspection. On bind it makes records read-only unless they
 * are manual or the "eafc_online_allow_edit" config is on, and it sets per-attachment button
 * visibility. Attachment panel "uid" values are matched against file entry "eafc_code" values
 * throughout.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.util.RandomUtil;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.RecognitionQueryService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.BigDecimalUtil;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 分类编辑表单通用插件
 */

public abstract class AbstractSortEditFormPlugin extends AbstractCommonFormPlugin {

    /**
     * Temporary file cache that turns invoice downloads into URLs the attachment panel can show;
     * saveAsUrl is given 7200 as its expiry argument.
     */
    private final static TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();
    /**
     * Attachment file service, read only when an invoice download URL does not start with "http".
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();
    private final static Log LOGGER = LogFactory.getLog(AbstractSortEditFormPlugin.class);

    /**
     * For the invoice sort form, the entity is switched to "eafc_invoice" and the model id is
     * preset from the "pkValue" custom parameter, so the new model carries that invoice's id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String entityId = this.getView().getEntityId();
        if("eafc_invoice_sort".equals(entityId)) {
            entityId = "eafc_invoice";
            this.getModel().setValue("id",this.getView().getFormShowParameter().getCustomParam("pkValue"));
        }

        // Effectively final copy of the possibly switched entity id, needed by the lambda below.
        final String finalEntityId = entityId;
        //新增时，根据分类，设置密集存储标准
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(null, null);
        CategoryScheme categoryScheme = managerHelper.defaultScheme();
        BusinessTypeConfig config = new BusinessTypeConfig();
        // The first configured business type whose form id equals the entity wins; with no match,
        // creation stops with a business exception.
        Optional<BusinessTypeDto> firstBusinessDtoOpt = config.getBusinessDtoList().stream().filter(item -> finalEntityId.equals(item.getFormId())).findFirst();
        if (!firstBusinessDtoOpt.isPresent()) {
            throw new KDBizException("找不到分类对应的布局,请检查分类设置的维护是否正确");
        }
        BusinessTypeDto businessTypeDto = firstBusinessDtoOpt.get();
        // The management standard can be null; the storage period, encrypt type, business and
        // group are then left unset, even though the business row is loaded anyway.
        ManagementStandard managerStandard = categoryScheme.getManagementStandard(Long.parseLong(businessTypeDto.getId()));
        DynamicObject business = BusinessDataServiceHelper.loadSingle("eafc_business_type",
                "id,number,name,eafc_category", new QFilter[]{new QFilter("id", "=", Long.parseLong(businessTypeDto.getId()))});

        //清空文件分录
        this.getModel().getEntryEntity("eafc_entryfile").clear();
        // A fresh unique id is generated on every new record.
        this.getModel().setValue("eafc_uniqueid", UUID.randomUuid());
        // Both branches set the same defaults; only the invoice branch goes on to fill fields and
        // the attachment from recognition data.
        if("eafc_invoice".equals(finalEntityId)){
            //发票录入
            getModel().setValue("eafc_source_system", "手工");
            getModel().setValue("eafc_data_stauts", "2"); //点新增可以默认数据状态为已录入
            //交发责任人默认为当前操作人
            this.getModel().setValue("eafc_duty_user", RequestContext.get().getUserName());
            if(null != managerStandard) {
                getModel().setValue("eafc_storage_period", managerStandard.getStoragePeriod());
                getModel().setValue("eafc_encrypt_type", managerStandard.getEncryptType());
                getModel().setValue("eafc_business", business); //分类
                getModel().setValue("eafc_basedatafield", business.getDynamicObject("eafc_category"));  // 分组
            }
            //根据入参，初始化发票的值
            initInvoiceData();
        }else {
            //根据分类，默认点选密集存储标准
            getModel().setValue("eafc_source_system", "手工");
            getModel().setValue("eafc_data_stauts", "2"); //点新增可以默认数据状态为已录入
            //交发责任人默认为当前操作人
            this.getModel().setValue("eafc_duty_user", RequestContext.get().getUserName());
            if(null != managerStandard) {
                getModel().setValue("eafc_storage_period", managerStandard.getStoragePeriod());
                getModel().setValue("eafc_encrypt_type", managerStandard.getEncryptType());
                getModel().setValue("eafc_business", business); //分类
                getModel().setValue("eafc_basedatafield", business.getDynamicObject("eafc_category"));// 分组
            }
        }
    }

    /**
     * Only the save operation is checked. For bank receipts the date is converted for every
     * source. All other checks run only for manual ("手工") source records.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        Object source = args.getSource();
        // Primary key of the current record, used below to exclude the record itself from the file
        // code duplicate search.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if ("save".equals(operate.getOperateKey())) {
            //不允许重复
            String sourceSystem = getModel().getDataEntity().getString("eafc_source_system");
            String entityId = this.getView().getEntityId();
            if("eafc_bank_receipt".equals(entityId)){
                // Copies the date picker value into the string field "eafc_tradedate" before the
                // source check, so it also happens for non-manual records; updateTradeDate does
                // the reverse on bind.
                getModel().getDataEntity().set("eafc_tradedate", DateUtils.format(getModel().getDataEntity().getDate("eafc_tradedate_date")));
            }
            // Non-manual records return here, so neither the duplicate checks nor the sign status
            // update below apply to them.
            if (!"手工".equals(sourceSystem)) {
                // 非手工的不做校验
                return;
            }

            //勾选移除时必须填写移除原因
            boolean removeSymbol = (boolean) this.getModel().getValue("eafc_remove_symbol");
            // A null or empty removal reason cancels the save when the remove flag is checked.
            if(removeSymbol && (getModel().getValue("eafc_remove_reason") == null || StringUtils.isEmpty((String) getModel().getValue("eafc_remove_reason")))){
                //移除原因不能为空
                args.setCancel(true);
                this.getView().showTipNotification("移除原因不能为空");
                return;
            }

            DynamicObject arcorg = (DynamicObject) getModel().getValue("eafc_arcorg");
            DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
            String fileCode = (String) getModel().getValue("eafc_file_code");
            String fileSign = (String) getModel().getValue("eafc_file_sign");
            // File code uniqueness is checked only when a code is entered, within the same org,
            // book type, code and file sign. Example: if the query returns only this record's id,
            // it is skipped and the save goes on; any other id cancels it.
            if (StringUtils.isNotEmpty(fileCode)) {
                boolean isExist = false;
                QFilter filter = new QFilter("eafc_arcorg", "=", arcorg.getPkValue())
                        .and("eafc_book_type", "=", bookType.getPkValue())
                        .and("eafc_file_code", "=", fileCode)
                        .and("eafc_file_sign", "=", fileSign);
                DynamicObjectCollection query = QueryServiceHelper.query(this.getView().getEntityId(), "id", filter.toArray());
                if (query != null && !query.isEmpty()) {
                    for (DynamicObject queryObj : query) {
                        if (queryObj == null) {
                            continue;
                        }
                        if (pkValue.equals(queryObj.getLong("id"))) {
                            continue;
                        }
                        isExist = true;
                        break;
                    }
                }
                if (isExist) {
                    args.setCancel(true);
                    this.getView().showTipNotification("当前组织和账簿类型下存在相同的文件编码");
                    return;
                }
            }

            DynamicObject billObj = getModel().getDataEntity();
            // A business duplicate cancels the save but does not return, so the sign status below
            // is still written to the data entity.
            boolean repeatFlag = ArchiveUtil.checkBusinessRepeat(getModel().getDataEntity(), getModel().getDataEntity().getPkValue());
            if (repeatFlag) {
                this.getView().showTipNotification("已存在重复数据，不能新增");
                args.setCancel(true);
            }
            String entityStatus = billObj.getString("eafc_entity_status");

            if("手工".equals(sourceSystem)){
                // Sign status is derived from the entity status on every manual save, overwriting
                // whatever value the record held: entity status VAR_1 gives sign status VAR_2,
                // anything else gives VAR_1.
                if (EafcBaseBillConstant.EntityStatus.VAR_1.getValue().equals(entityStatus)) {
                    getModel().getDataEntity().set("eafc_sign_status", EafcBaseBillConstant.SignStatus.VAR_2.getValue()); // 已手签
                }else {
                    getModel().getDataEntity().set("eafc_sign_status", EafcBaseBillConstant.SignStatus.VAR_1.getValue());
                }
            }
        }
    }

    /**
     * The general org is always disabled. resetFileName brings the file entry names in line with
     * the attachment panel names before binding.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setEnable(Boolean.FALSE, "eafc_general_org");
        resetFileName();
    }

    /**
     * Control state is applied first, then a saved bank receipt's trade date string is turned into
     * the date field.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateControlEnable();
        updateTradeDate();
    }

    /**
     * Runs only for saved bank receipts whose date field is empty and whose trade date string is
     * present. An unparseable string shows a tip instead of a value, and an existing date is never
     * overwritten.
     */
    private void updateTradeDate() {
        String entityId = this.getView().getEntityId();
        if("eafc_bank_receipt".equals(entityId)){
            //已保存的单据，将交易日期字符串转换为日期
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            if(pkValue == null || pkValue == 0L){
                return;
            }
            String tradeDateStr = getModel().getDataEntity().getString("eafc_tradedate");
            if (StringUtils.isEmpty(tradeDateStr)) {
                return;
            }
            if (getModel().getDataEntity().getDate("eafc_tradedate_date") != null) {
                return;
            }
            Date tradeDate = DateUtils.getTradeDate(tradeDateStr);

            if (tradeDate == null) {
                this.getView().showTipNotification("无法格式化日期" + tradeDateStr +
                        "，请联系管理员配置该日期格式。");
            } else {
                getModel().setValue("eafc_tradedate_date", tradeDate);
            }
        }
    }

    /**
     * 更新控件状态
     */
    private void updateControlEnable() {
        // For the invoice sort form, the invoice is loaded by the "pkValue" custom parameter to
        // read its source system. Other forms read the model, and unsaved records (id null or 0)
        // are left untouched.
        String entityId = this.getView().getEntityId();
        String sourceSys = "";
        if("eafc_invoice_sort".equals(entityId)) {
            //如果是电子发票的编辑
            entityId = "eafc_invoice";
            Object pkValue = this.getView().getFormShowParameter().getCustomParam("pkValue");
            DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(pkValue, entityId);
            if (invoiceObj == null) {
                return;
            }
            sourceSys = invoiceObj.getString("eafc_source_system");
            setEnable(sourceSys,entityId,pkValue);
        }else {
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            if(pkValue == null || pkValue == 0L){
                return;
            }
            sourceSys = getModel().getDataEntity().getString("eafc_source_system");
            // Records in data status VAR_12 get their toolbar and info panel disabled and skip
            // every other rule.
            if(EafcBaseBillConstant.DataStauts.VAR_12.getValue().equals(getModel().getDataEntity().getString("eafc_data_stauts"))){
                //已销毁
                this.getView().setEnable(Boolean.FALSE,"eafc_toolbarap","eafc_info_flex");
                return;
            }
            // Bills and vouchers are handled here with four disabled panels, while other
            // non-invoice entities go through setEnable, which disables nine.
            if ("eafc_bill".equals(entityId) || "eafc_voucher".equals(entityId)) {
                // The record stays editable when this system config is true or the source is
                // manual.
                boolean allowDeleteOnline = ConfigHelper.getSysConfig("eafc_online_allow_edit");
                //不允许在线编辑且非手工来源时置为只读
                if (allowDeleteOnline || "手工".equals(sourceSys)) {
                    return;
                }
                this.getView().setEnable(Boolean.FALSE,"eafc_tab_archive", "eafc_fieldsetpanelap1", "eafc_advconap", "eafc_advconap1");
                AttachmentPanel attachmentPanel = getControl("eafc_attachmentpanelap");
                if (attachmentPanel == null) {
                    return;
                }
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                if (attachmentData == null || attachmentData.isEmpty()) {
                    return;
                }
                //仅人工采集的附件可重命名和删除
                List<String> hiddenBtnList = new ArrayList<>();
                hiddenBtnList.add("print");

                // Collect types keyed by file entry code; each attachment's uid is looked up in
                // this map.
                Map<String, String> collectMap = getFileCollectTypeMap(pkValue);

                for (Map<String, Object> attachmentMap : attachmentData) {
                    String visiablePreview = "1";
                    String visiableDownload = "1";
                    // The visibility string is preview, download, rename and delete concatenated.
                    // Example: an attachment whose entry has collect type "2" gets "1111"; any
                    // other gets "1100".
                    String visiableRename = visibleDeleteBtn(attachmentMap.get("uid"),collectMap);
                    String visiableDelete = visiableRename;
                    attachmentMap.put("visible", visiablePreview + visiableDownload + visiableRename + visiableDelete);
                }
                // The changed attachment data is pushed to the client through the panel's "v"
                // property. The panel is then re-enabled, since it can be disabled along with its
                // surrounding panels.
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.setFieldProperty("eafc_attachmentpanelap", "v", attachmentData);
                getView().setEnable(Boolean.TRUE, new String[]{"eafc_attachmentpanelap"});
            } else {
               setEnable(sourceSys,entityId,pkValue);
            }
        }
    }

    /**
     * Only saves are handled. With no successful ids, an error tip is shown and every after-save
     * step is skipped.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        if("save".equals(operateKey)){
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            if(successPkIds == null || successPkIds.isEmpty()){
                this.getView().showErrorNotification("保存失败");
                return;
            }
            //同步下文件名字。
            updateFileNameByAttachment();

            //勾选移除时，将文件从所在案卷中拆分
            String entityId = formOperate.getEntityId();
            // Invoices are never split. For other records, a set remove flag splits them from
            // their volume only when the relation id is nonzero and that volume exists. The split
            // passes data status VAR_11.
            if(!"eafc_invoice".equals(entityId)) {
                boolean removeSymbol = (boolean) this.getModel().getValue("eafc_remove_symbol");
                if(removeSymbol) {
                    //当前的数据
                    long volumeRelationId = getModel().getDataEntity().getLong("eafc_volume_relationid");
                    if(volumeRelationId != 0 && QueryServiceHelper.exists("eafc_volume", volumeRelationId)) {
                        IVolumeService volumeService = new VolumeServiceImpl();
                        volumeService.splitFileAndBook(CollectionUtil.convertToLongList(successPkIds), EafcBaseBillConstant.DataStauts.VAR_11.getValue());
                    }
                }

            }
            //保存行为
            DynamicObject dataEntity = getModel().getDataEntity();
            // The form name comes from the data entity type. Invoices load all fields, while other
            // forms also load the "eafc_entryfile" entry fields.
            String formName = dataEntity.getDynamicObjectType().getName();
            long billId = dataEntity.getLong("id");
            DynamicObject[] dynamicObjects = null;
            if("eafc_invoice".equals(formName)) {
                dynamicObjects = BusinessDataServiceHelper.load(formName, EafcUtil.getAllFieldSql(formName), new QFilter("id", "=", billId).toArray());
            }else {
                dynamicObjects = BusinessDataServiceHelper.load(formName, EafcUtil.getAllFieldSql(formName, "eafc_entryfile"), new QFilter("id", "=", billId).toArray());
            }
            // Records behavior VAR_3 for the reloaded rows.
            BehaviorSaveService.saveBehavior(dynamicObjects, FpyBehaviorLogConstant.Behavior.VAR_3.getValue());
            //进行四性自检
            if (dynamicObjects.length > 0) {
                AbstractFourInspect.startHandleInspect(dynamicObjects[0],null);
            }

            // Control state is applied again, because a record saved for the first time now has an
            // id and its source decides editability.
            updateControlEnable();
        }
    }


    /**
     * Does nothing when the online edit config is true or the source is manual. Invoices get their
     * toolbar, save and info controls disabled. Other entities get nine panels disabled, then the
     * attachment panel is re-enabled with per-file button visibility, built the same way as in
     * updateControlEnable.
     */
    private void setEnable(String sourceSys,String entityId,Object pkValue) {
        boolean allowDeleteOnline = ConfigHelper.getSysConfig("eafc_online_allow_edit");
        //不允许在线编辑且非手工来源时置为只读
        if (allowDeleteOnline || "手工".equals(sourceSys)) {
            return;
        }
        if(entityId.equals("eafc_invoice")){
            //电子发票置为只读
            this.getView().setEnable(Boolean.FALSE,"eafc_toolbarap","eafc_save_invoice","eafc_baritemap1","eafc_info_flex");
        }else {
            this.getView().setEnable(Boolean.FALSE,"eafc_tab_archive", "eafc_fieldsetpanelap1", "eafc_advconap", "eafc_advconap1", "eafc_fieldsetpanelap3",
                    "eafc_fieldsetpanelap4", "eafc_eafc_fieldsetpanelap1", "eafc_eafc_advconap", "eafc_eafc_fieldsetpanelap");
            AttachmentPanel attachmentPanel = getControl("eafc_attachmentpanelap");
            if (attachmentPanel == null) {
                return;
            }
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            if (attachmentData == null || attachmentData.isEmpty()) {
                return;
            }
            //仅人工采集的附件可重命名和删除
            List<String> hiddenBtnList = new ArrayList<>();
            hiddenBtnList.add("print");

            Map<String, String> collectMap = getFileCollectTypeMap(pkValue);

            for (Map<String, Object> attachmentMap : attachmentData) {
                String visiablePreview = "1";
                String visiableDownload = "1";
                String visiableRename = visibleDeleteBtn(attachmentMap.get("uid"),collectMap);
                String visiableDelete = visiableRename;
                attachmentMap.put("visible", visiablePreview + visiableDownload + visiableRename + visiableDelete);
            }
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.setFieldProperty("eafc_attachmentpanelap", "v", attachmentData);
            getView().setEnable(Boolean.TRUE, new String[]{"eafc_attachmentpanelap"});
        }
    }

    /**
     * Returns "1" only when the uid is present and its collect type in the map is exactly "2"; a
     * missing uid, a missing entry or any other type gives "0". The uid is cast to String.
     */
    public String visibleDeleteBtn(Object uid, Map<String, String> collectMap) {
        if(  uid != null && collectMap.get((String) uid) != null && collectMap.get((String) uid).equals("2")){
            return "1";
        }else{
            return "0";
        }
    }
    /**
     * 获取文件编码与采集方式的映射
     */
    public Map<String, String> getFileCollectTypeMap(Object pkValue) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_base_bill");
        if (dynamicObject != null) {
            DynamicObjectCollection fileCollection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
            if (CollectionUtils.isNotEmpty(fileCollection)) {
                Map<String, String> fileCollectTypeMap = new HashMap<>();
                for (DynamicObject file : fileCollection) {
                    String fileCode = file.getString("eafc_code");
                    String fileUrl = file.getString("eafc_fileurl");
                    String fileCollectType = file.getString("fpy_collect_type");
                    if (StringUtils.isNotEmpty(fileCode))
                        fileCollectTypeMap.put(fileCode, getDefaultCollectType(fileCollectType, fileUrl));
                }
                return fileCollectTypeMap;
            }
        }
        return new HashMap<>();
    }


    /**
     * 获取默认的文件采集方式
     */
    public String getDefaultCollectType(String fileCollectType, String fileUrl) {
        if (StringUtils.isNotEmpty(fileCollectType))
            return fileCollectType;
        else if (fileUrl.contains("eafc/manual"))
            //在手工目录下的文件默认是人工
            return "2";
        else
            return "1";
    }



    /**
     * Reads the invoice id from the "pkValue" custom parameter and loads its recognition JSON. It
     * sets the invoice type, org and in/out source, copies the mapped fields, and then attaches
     * the invoice file. A missing id or an empty result only shows a tip.
     */
    private void initInvoiceData() {
        Object pkValue = this.getView().getFormShowParameter().getCustomParam("pkValue");
        if (pkValue == null) {
            this.getView().showTipNotification("发票的id为空");
            return;
        }

        RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
        JSONObject invoiceJson = recognitionQueryService.queryInvoiceById((Long) pkValue);
        if (invoiceJson == null || invoiceJson.isEmpty()) {
            this.getView().showTipNotification("找不到发票信息");
        }else {
            Long invoiceType = invoiceJson.getLong("invoice_type");
            getModel().setValue("invoice_type", invoiceType);
            getModel().setValue("eafc_org", invoiceJson.getLong("eafc_org"));
            getModel().setValue("eafc_source_in_out", invoiceJson.getLong("eafc_source_in_out"));
            // Keys are JSON field names, possibly comma-separated; values are form control keys.
            // The archive fields are added last, so they replace type-specific entries with the
            // same key.
            Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
            invoiceFieldMap.putAll(InvoiceCollectField.getInvoiceFieldArchive());
            //金额字段
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                // Only fields that have a control on this form are filled; encryption is decided
                // per control key.
                if (null != getControl(invoiceField.getValue())) {
                    Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(),true);// 加密
                    //如果有逗号分开，不是同一个字段对应相同的区域
                    if(invoiceField.getKey().contains(",")){
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys){
                            String fieldValue = invoiceJson.getString(valueKey);
                            if(StringUtils.isNotEmpty(fieldValue)) {
                                if(amountField.contains(valueKey)){
                                    // Amount fields are rewritten through transToPoint with a
                                    // scale of 2.
                                    fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                                }
                                getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceCollectField.encrypt(fieldValue) : fieldValue);
                            }
                        }
                    }else {
                        String fieldValue = invoiceJson.getString(invoiceField.getKey());
                        if(StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                            fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                        }
                        Control control = getControl(invoiceField.getValue());
                        // Date controls take the JSON date directly, without the amount formatting
                        // or encryption used for other controls.
                        if(control instanceof DateEdit){
                            getModel().setValue(invoiceField.getValue(), invoiceJson.getDate(invoiceField.getKey()));
                        }else {
                            // Unlike the comma path, a single key sets the control even when the
                            // JSON value is empty or missing.
                            getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceCollectField.encrypt(fieldValue) : fieldValue);
                        }
                    }
                }
            }
            // The attachment is added only after all field values are set.
            initInvoiceAttachment(invoiceJson);
        }
    }

    /**
     * Acts only when the attachment panel is empty. It uses "download_url", or "snapshot_url" when
     * that is empty, and does nothing when neither is present.
     */
    private void initInvoiceAttachment(JSONObject invoiceJson) {
        AttachmentPanel attachmentPanel = getControl("eafc_attachmentpanelap");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        InputStream inputStream = null;
        if (attachmentData == null || attachmentData.isEmpty()) {
            String downloadUrl = invoiceJson.getString("download_url");
            if (StringUtils.isEmpty(downloadUrl)) {
                downloadUrl = invoiceJson.getString("snapshot_url");
            }
            if (StringUtils.isEmpty(downloadUrl)) {
                return;
            }
            attachmentData = new ArrayList<>(1);
            String fileName = invoiceJson.getString("file_name");
            Map<String, Object> map = Maps.newHashMap();
            int fileSize = 0;
            String tempUrl;
            // "http" URLs are fetched into the temp cache by FileUtils, and the size is read from
            // the cached stream. Other URLs are treated as attachment service paths: they are
            // copied into the temp cache and read a second time to get the size.
            if (downloadUrl.startsWith("http")) {
                tempUrl = FileUtils.outSideUrlToTempUrl(downloadUrl, fileName);
                if (StringUtils.isEmpty(tempUrl)) {
                    return;
                }
                InputStream tempInputStream = TEMP_FILE_CACHE.getInputStream(tempUrl);
                byte[] fileByte = FileUtils.getByte(tempInputStream);
                fileSize = fileByte.length;
                try {
                    tempInputStream.close();
                } catch (IOException e) {
                    LOGGER.info("FileUtils.outSideUrlTotempUrl：关闭文件流失败，文件地址：" + downloadUrl);
                }
            } else {
                tempUrl = TEMP_FILE_CACHE.saveAsUrl(fileName, new BufferedInputStream(FILE_SERVICE.getInputStream(downloadUrl)), 7200);
                inputStream = FileUtils.getAttachStream(downloadUrl);
                byte[] fileByte = FileUtils.getByte(inputStream);
                fileSize = fileByte.length;
                try {
                    inputStream.close();
                } catch (IOException e) {
                    this.getView().showTipNotification("关闭文件流失败");
                    // In this branch a failed stream close shows a tip and returns before the
                    // attachment is added; the "http" branch only logs the failure.
                    return;
                }
            }
            map.put("url", tempUrl);
            map.put("name", fileName);
            map.put("type", StringUtil.substringAfterLast(fileName, "."));
            map.put("uid", UUID.randomUuid());
            map.put("entityNum", getView().getEntityId());
            // The random uid and bill id "0" mark the attachment as new. lastModified is the
            // modify time in milliseconds, or null.
            map.put("billPkId", "0");
            Date fileUpdateTime1 = invoiceJson.getDate("modifytime");
            map.put("lastModified", fileUpdateTime1 != null ? fileUpdateTime1.getTime() : null);
            map.put("status", "success");
            map.put("client", null);
            map.put("size", fileSize);
            attachmentData.add(map);
            // The panel is uploaded and then refreshed, so the new attachment shows on the new
            // form.
            attachmentPanel.upload(attachmentData);
            getView().updateView("eafc_attachmentpanelap");
        }
    }

    /**
     * Keeps the extension exactly as getFileNameWithOutExtension finds it. Example: "scan.pdf"
     * gives base "scan" and suffix ".pdf", while "readme" and ".bashrc" keep no suffix because the
     * whole name counts as the base.
     */
    public String getFileNewUrl(String fileName) {
        // The base name is replaced by 10 random characters and the extension is kept, e.g.
        // "scan.pdf" becomes the manual directory plus ten characters plus ".pdf". Only the file
        // name is changed; the directory is left as it is.
        String fileDir = EafcUtil.getInvoiceDir("manual");
        String tempName = getFileNameWithOutExtension(fileName);
        return fileDir + RandomUtil.generateString(10) + fileName.substring(tempName.length());
    }

    /**
     * A dot at index 0 or at the last position is not treated as an extension. Example: "a.b.txt"
     * gives "a.b", while "name." and ".hidden" are returned unchanged.
     */
    public String getFileNameWithOutExtension(String fileName) {
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex > 0 && lastDotIndex < (fileName.length() - 1)) {
            return fileName.substring(0, lastDotIndex);
        } else {
            return fileName;
        }
    }




    /**
     * 根据附件名字，更新文件名
     */
    public void updateFileNameByAttachment() {
        // For the invoice sort form, the first attachment's name is compared with the stored
        // invoice "file_name" and saved when it differs. For other forms, the stored record is
        // reloaded, its entry names are matched to attachment names by code, and it is saved only
        // when something changed.
        String entityId = this.getView().getEntityId();
        if("eafc_invoice_sort".equals(entityId)) {
            //如果是电子发票的编辑
            Object invoiceId = this.getView().getFormShowParameter().getCustomParam("pkValue");
            if(invoiceId == null || (Long)invoiceId == 0L){
                return;
            }
            DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(invoiceId, "eafc_invoice");
            if (invoiceObj == null) {
                return;
            }
            AttachmentPanel attachmentPanel = getControl("eafc_attachmentpanelap");
            List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
            if(CollectionUtils.isEmpty(attachmentDataList)){
                return;
            }
            Object fileName = attachmentDataList.get(0).get("name");
            String invoiceFileName = invoiceObj.getString("file_name");
            if(fileName != null && !fileName.equals(invoiceFileName)){
                invoiceObj.set("file_name", fileName);
                SaveServiceHelper.save(new DynamicObject[]{invoiceObj});
            }
            return;
        }
        //其他单据
        Object pkId = this.getModel().getDataEntity().getPkValue();
        // Unsaved records (id null or 0) have nothing stored to update.
        if(pkId == null || (Long)pkId == 0L){
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, entityId);
        if (dynamicObject == null) {
            return;
        }
        DynamicObjectCollection files = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
        if(CollectionUtils.isEmpty(files)){
            return;
        }

        Map<String, String> fileMapping = getFileNameMapping();
        if(fileMapping == null || fileMapping.isEmpty()) {
            return;
        }
        boolean saveFlag = false;
        for (DynamicObject file : files) {
            String fileCode = file.getString("eafc_code");
            String fileName = file.getString("eafc_filename");
            String newFileName = fileMapping.get(fileCode);
            // Blank attachment names are ignored. The sign is renamed along with the file name
            // unless the entry's file type is "1".
            if (StringUtils.isNotBlank(newFileName) && !fileName.equals(newFileName)) {
                file.set("eafc_filename", newFileName);
                if(!"1".equals(file.getString("eafc_filetype"))){
                    file.set("eafc_sign", newFileName);
                }
                saveFlag = true;
            }
        }
        if(saveFlag) {
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * Maps attachment uid to display name and skips rows that lack either. Returns null when the
     * panel has no attachments. A repeated uid keeps the last name.
     */
    public Map<String,String> getFileNameMapping (){
        AttachmentPanel attachmentPanel = getControl("eafc_attachmentpanelap");
        List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
        if(CollectionUtils.isEmpty(attachmentDataList)){
            return null;
        }
        Map<String,String> result = new HashMap<>();
        for (Map<String, Object> attachData : attachmentDataList ) {
            if(attachData == null) {
                continue;
            }
            Object fileNameObj = attachData.get("name");
            Object uid = attachData.get("uid");
            if(fileNameObj != null && uid != null) {
                result.put((String) uid, (String) fileNameObj);
            }
        }
        return result;
    }


    /**
     * Closing the form also saves attachment renames to the stored record, even when the user
     * never pressed save.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        updateFileNameByAttachment();
    }

    /**
     * 使用页面附件的文件名还原文件分录中的文件名
     */
    public void resetFileName() {
        String entityId = this.getView().getEntityId();
        if("eafc_invoice_sort".equals(entityId)) {
            //如果是电子发票的编辑
            return;
        }
        //其他单据
        DynamicObjectCollection files = this.getView().getModel().getEntryEntity("eafc_entryfile");
        if(CollectionUtils.isEmpty(files)){
            return;
        }

        Map<String, String> fileMapping = getFileNameMapping();
        if(fileMapping == null || fileMapping.isEmpty()) {
            return;
        }
        for (DynamicObject file : files) {
            String fileCode = file.getString("eafc_code");
            String fileName = file.getString("eafc_filename");
            String newFileName = fileMapping.get(fileCode);
            if (StringUtils.isNotBlank(newFileName) && !fileName.equals(newFileName)) {
                file.set("eafc_filename", newFileName);
                if(!"1".equals(file.getString("eafc_filetype"))){
                    file.set("eafc_sign", newFileName);
                }
            }
        }
    }
}
