/*
 * Edit form plugin for a voucher that keeps the eafc_entryfile entry rows and the attachment panel
 * in step. Before binding, initView copies entry files that have a URL into the panel, skipping
 * names already there, then locks panels by data status or source system. Uploads on the panel add
 * entry rows and move each file from the temp cache to the attachment file service. Removals
 * delete matching rows and, for a saved bill, also delete them from the stored bill and save it.
 * On save the first file row is forced to type 1, and changes to the rate or to a debit or credit
 * amount recompute the local-currency amounts.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.formplugin.sort.AbstractSortEditFormPlugin;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

public class VoucherEditFormPlugin extends AbstractSortEditFormPlugin implements UploadListener {

    private static final Log LOGGER = LogFactory.getLog(VoucherEditFormPlugin.class);

    //临时文件缓存
    private final static TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();
    //文件服务
    private final static FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is registered here, before any upload events fire, so afterUpload and
        // afterRemove below receive this panel's events.
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("eafc_attachmentpanelap");
        if (null != attachmentPanel) {
            attachmentPanel.addUploadListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Marks organisation, book type, period, voucher type and voucher number as required on
        // new bills; initView sets the same flags again on every bind.
        setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_voucher_type","eafc_vouchernum");
    }


    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initView();
    }

    // 初始化附件面板并按状态设置界面不可编辑
    private void initView() {
        //凭证详情界面附件上传功能，按以下逻辑判断
        //若该凭证附件已在附件面板中，不再上传附件


        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("eafc_attachmentpanelap");
        // Names already on the panel are collected so that a second bind does not push the same
        // entry file again; the match is by file name only.
        List<Map<String, Object>> existedAttachmentData = attachmentPanel.getAttachmentData();

        //获取已存在的附件
        Set<String> existedFileName = Sets.newHashSet();
        if (existedAttachmentData != null && !existedAttachmentData.isEmpty()) {
            for (Map<String, Object> attachData : existedAttachmentData) {
                if (attachData == null) {
                    continue;
                }
                Object fileNameObj = attachData.get("name");
                if (fileNameObj == null) {
                    continue;
                }
                existedFileName.add((String) fileNameObj);
            }
        }

        //将凭证附件中的附件信息显示在附件面板中
        List<DynamicObject> entryfile = this.getView().getModel().getEntryEntity("eafc_entryfile");
        if (entryfile != null && !entryfile.isEmpty()) {
            List<Map<String, Object>> attachmentData = Lists.newArrayList();
            for (DynamicObject file : entryfile) {
                String fileUrl = file.getString("eafc_fileurl");
                if (StringUtil.isBlank(fileUrl)) {
                    continue;
                }

                String fileName = file.getString("eafc_filename");

                Map<String, Object> map = Maps.newHashMap();

                // A file whose name is already on the panel is skipped even when its URL differs.
                if (existedFileName.contains(fileName)) {
                    continue;
                }

                map.put("url", fileUrl);
                map.put("name", fileName);
                // The type is the text after the last dot of the file name, e.g. report.pdf gives
                // pdf.
                map.put("type", StringUtil.substringAfterLast(file.getString("eafc_filename"), "."));
                // Each pushed file gets a new random uid on every bind.
                map.put("uid", UUID.randomUuid());
                map.put("entityNum", "eafc_voucher_sort_file");
                map.put("billPkId", String.valueOf(this.getModel().getValue("id")));
                // lastModified is the row's update time in epoch milliseconds.
                map.put("lastModified", file.getDate("eafc_file_updatetime").getTime());
                map.put("status", "success");
                map.put("client", "web");
                // The size is eafc_decimalfield read as an int, the same field afterUpload fills
                // from the uploaded file's size.
                map.put("size", file.getInt("eafc_decimalfield"));

                attachmentData.add(map);
            }

            Map<String, Object> allAttaPanelFileMap = new HashMap<>();
            allAttaPanelFileMap.put("eafc_attachmentpanelap", attachmentData);
            // Uploads the collected records against this bill's entity and id under the panel key
            // and then refreshes the panel; it runs even when every row was skipped and the list
            // is empty.
            AttachmentServiceHelper.upload(this.getView().getEntityId(), this.getModel().getValue("id"), "eafc_attachmentpanelap", attachmentData);
            this.getView().updateView("eafc_attachmentpanelap");
        }

        // Status 4, 5 or 9 locks all four panels; otherwise an ERP source locks three of them and
        // leaves eafc_fieldsetpanelap editable.
        if (Arrays.asList("4", "5", "9").contains(getModel().getValue("eafc_data_stauts").toString())) {
            getView().setEnable(false, "eafc_fieldsetpanelap1", "eafc_advconap", "eafc_attachmentpanelap", "eafc_fieldsetpanelap");

        } else if (StringUtil.equals("ERP", getModel().getValue("eafc_source_system").toString())) {
            getView().setEnable(false, "eafc_fieldsetpanelap1", "eafc_advconap", "eafc_attachmentpanelap");
        }
        setMustInput(true, "eafc_arcorg", "eafc_book_type", "eafc_period", "eafc_voucher_type","eafc_vouchernum");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        if (StringUtil.equals(operateKey, "save")) {
            //凭证附件
            DynamicObjectCollection entryfile = this.getModel().getEntryEntity("eafc_entryfile");
            //首行附件类型强制赋值为1
            if (!entryfile.isEmpty()) {
                // afterUpload gives new rows type 2, so after save the first row is type 1 however
                // it was added.
                entryfile.get(0).set("eafc_filetype", 1);
            }
            if("手工".equals(getModel().getValue("eafc_source_system"))){
                // For manually entered vouchers that have a period, eafc_period_new is refreshed
                // from eafc_period through PeriodUtils.formatPeriodNew before the save proceeds.
                if(StringUtil.isNotEmpty(getModel().getValue("eafc_period"))){
                    getModel().setValue("eafc_period_new", PeriodUtils.formatPeriodNew((Date) getModel().getValue("eafc_period")));
                }
            }
        }

    }

    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("eafc_attachmentpanelap");
        // One new entry row is created per uploaded file, and rowIndex[i] pairs each file with its
        // row.
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("eafc_entryfile", urls.length);

        for (int i = 0; i < urls.length; i++) {
            Map<String, Object> urlMap = (Map<String, Object>) (urls[i]);
            this.getModel().setValue("eafc_filetype", 2, rowIndex[i]); //固定为2
            this.getModel().setValue("eafc_filename", urlMap.get("name"), rowIndex[i]);
            this.getModel().setValue("eafc_sign", urlMap.get("name"), rowIndex[i]); //原始文件名和处理后文件名保持一致
            // The stored URL is the one the file service returns, not the temporary cache URL
            // reported by the panel.
            this.getModel().setValue("eafc_fileurl", uploadTempFile(urlMap.get("name").toString(), urlMap.get("url").toString()), rowIndex[i]);
            this.getModel().setValue("eafc_decimalfield", urlMap.get("size"), rowIndex[i]);
            // The panel's uid is kept in eafc_code so that isMatchFile can find this row again
            // when the file is removed.
            this.getModel().setValue("eafc_code", urlMap.get("uid"), rowIndex[i]);
            this.getModel().setValue("eafc_file_createtime", new Date(), rowIndex[i]);
            this.getModel().setValue("eafc_file_updatetime", new Date(), rowIndex[i]);
            this.getModel().setValue("fpy_collect_type", "2", rowIndex[i]);
        }
    }

    public void afterRemove(UploadEvent evt) {

        Object[] urls = evt.getUrls();
        Map<String, Object> urlMap = (Map<String, Object>) (urls[0]);
        //从分录中找出对应的分录行id并删除
        //获取凭证附件
        DynamicObjectCollection entryFiles = this.getModel().getEntryEntity("eafc_entryfile");
        List<Long> needDelFiles = new ArrayList<>();
        // Walks from the last row down so that deleting row i does not shift the indexes of rows
        // still to be checked.
        for (int i = entryFiles.size() - 1; i >= 0; i--) {
            if (isMatchFile((DynamicObject) entryFiles.get(i), urlMap)) {
                // Row ids are taken before each deletion because delEntryFileById needs them to
                // remove the same rows from the stored bill.
                needDelFiles.add(((DynamicObject) entryFiles.get(i)).getLong("id"));
                //删除当前行
                this.getModel().deleteEntryRow("eafc_entryfile", i);
            }
        }

        delEntryFileById(needDelFiles);

    }

    public void delEntryFileById(List<Long> needDelFiles) {
        if (CollectionUtils.isEmpty(needDelFiles)) {
            return;
        }
        // An unsaved bill, with no primary key or a key of 0, has nothing stored, so only the
        // model rows deleted in afterRemove are affected.
        Object pkId = this.getModel().getDataEntity().getPkValue();
        if (pkId == null || (long) pkId == 0) {
            return ;
        }
        String entityId = this.getView().getEntityId();
        // Loads the stored bill again, drops the entry rows whose ids were collected and saves it
        // at once, so the removal persists without the user saving the form.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, entityId);
        DynamicObjectCollection fileCollection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");

        if( CollectionUtils.isEmpty(fileCollection)){
            return ;
        }
        Iterator<DynamicObject> iterator = fileCollection.iterator();
        //删除文件存储列表中，能匹配到的附件信息
        while (iterator.hasNext()) {
            DynamicObject item = iterator.next();
            if (needDelFiles.contains(item.getLong("id"))) {
                iterator.remove();
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    //文件是否匹配
    public boolean isMatchFile(DynamicObject file, Map<String, Object> urlMap) {

        //文件ID一致则直接返回匹配
        if (StringUtil.equals(file.getString("eafc_code"), urlMap.get("uid").toString())) {
            return true;
        }
        //文件名称是否一致
        boolean fileNameMatch = StringUtil.equals(file.getString("eafc_filename"), urlMap.get("name").toString());
        //文件大小是否一致
        boolean fileSizeMatch = false;
        BigDecimal fileSize = file.getBigDecimal("eafc_decimalfield");
        // The stored size is compared through BigDecimal.intValue, so a stored 100.00 matches an
        // incoming 100.
        Integer fileSizeInt = (Integer) urlMap.get("size");
        if (fileSize != null && fileSizeInt != null && fileSize.intValue() == fileSizeInt.intValue()) {
            fileSizeMatch = true;
        }
        //当文件名称与文件大小相同时则认为是匹配的
        return fileNameMatch && fileSizeMatch;
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        //汇率变更后重新计算
        if ("fpy_rate".equals(propertyName)) {
            Object rate = getModel().getValue("fpy_rate");
            // With an empty rate the count is 0 and no row is recalculated, so the local amounts
            // keep their old values.
            int count = StringUtil.isNotEmpty(rate) ? getModel().getEntryRowCount("eafc_entryentity") : 0;
            for (int rowIndex = 0; rowIndex < count; rowIndex++) {
                Object debit = getModel().getValue("eafc_debit", rowIndex);
                Object credit = getModel().getValue("eafc_credit", rowIndex);
                // Local amount = rate × original amount in doubles, e.g. a rate of 6.5 and a debit
                // of 100 give 650.0.
                getModel().setValue("eafc_debit_loc", Double.valueOf(Double.valueOf(rate + "") * Double.valueOf(debit + "")), rowIndex);
                getModel().setValue("eafc_credit_loc", Double.valueOf(Double.valueOf(rate + "") * Double.valueOf(credit + "")), rowIndex);
            }
        } else if ("eafc_debit".equals(propertyName)) {
            Object rate = getModel().getValue("fpy_rate");
            // Only the first change in the set decides which row is recomputed.
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            Object debit = getModel().getValue("eafc_debit", rowIndex);
            if (StringUtil.isNotEmpty(rate)) {
                getModel().setValue("eafc_debit_loc", Double.valueOf(Double.valueOf(rate + "") * Double.valueOf(debit + "")), rowIndex);
            }
        } else if ("eafc_credit".equals(propertyName)) {
            Object rate = getModel().getValue("fpy_rate");
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            Object credit = getModel().getValue("eafc_credit", rowIndex);
            if (StringUtil.isNotEmpty(rate)) {
                getModel().setValue("eafc_credit_loc", Double.valueOf(Double.valueOf(rate + "") * Double.valueOf(credit + "")), rowIndex);
            }
        }
    }

    /**
     * 将临时缓存中的文件上传到附件文件服务
     *
     * @param name 文件名称
     * @param url  临时文件地址
     * @return 文件服务返回的文件地址
     */
    private String uploadTempFile(String name, String url) {
        // The stream is consumed by the file service upload and closed in finally whether or not
        // the upload succeeds; a failed close is only logged.
        InputStream inputStream = TEMP_FILE_CACHE.getInputStream(url);

        try {
            // The storage path comes from the inherited getFileNewUrl for this file name.
            FileItem fileItem = new FileItem(name, getFileNewUrl(name), inputStream);
            return FILE_SERVICE.upload(fileItem);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.warn("close temp file stream failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 控件必录性设置
     *
     * @param isMust       是否必录
     * @param controlNames 控件名称
     */
    private void setMustInput(boolean isMust, String... controlNames) {
        for (String controlName : controlNames) {
            // Controls missing from the view are skipped; for each one found, the flag is set on
            // the edit control and, for field or base-data properties, on the model property too.
            FieldEdit fieldEdit = (FieldEdit) this.getView().getControl(controlName);
            if (null != fieldEdit) {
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


}
