/*
 * Drives the archive record list. Depending on its CUS_TYPE flag, it hides the download button.
 * For a single archived record, it downloads the printed PDF. For the billno hyperlink, it opens
 * the archive process form unless the record's status is 3 to 6. For the watch-detail operation,
 * it opens the log detail form, passing the serialized record and its billno as batch number.
 * After the list binds data, it hides per-row operation items according to each row's status.
 */
package kd.eafc.collect.formplugin.rs;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.dto.archive.QuickArchiveDto;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.StringUtil;

/**
 * <p>
 * 归档记录列表插件
 * </p>
 */
public class RecordSaveListPlugin extends AbstractCommonListPlugin implements AfterBindDataListener {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        Object cusType = fsp.getCustomParam("CUS_TYPE");
        // The FG flag is set by RecordLogListFormPlugin for its second tab (statuses 4 to 6),
        // where the download button is hidden.
        if ("CUS_TYPE_RECORD_LOG_LIST_FG".equals(cusType)) {
            getView().setVisible(false, "eafc_bar_download_record");
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // After stop_archive the view is refreshed so that changed statuses and row operations are
        // shown.
        if ("stop_archive".equals(opKey)) {
            this.getView().updateView();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "eafc_bar_download_record":
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                // Exactly one selected row is required; zero or several rows show a tip and stop.
                if (selectedRows.size() != 1) {
                    this.getView().showTipNotification("请选择一条数据！");
                    return;
                }
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),
                        "eafc_record_save");
                // Only a record whose eafc_status is 2 can be downloaded.
                if (2 != dynamicObject.getInt("eafc_status")) {
                    this.getView().showTipNotification("不是已归档状态！");
                    return;
                }

                QuickArchiveDto quickArchiveDto = new QuickArchiveDto();
                String printUrl = this.recordTabArchive(dynamicObject);
                // The regex escapes "?", so a URL ending in print.do?x becomes download.do?x while
                // keeping the query part.
                String downLoadUrl = printUrl.replaceAll("print.do\\?", "download.do?");
                if (StringUtil.isNotBlank(downLoadUrl)) {
                    this.getView().download(downLoadUrl);
                } else {
                    this.getView().showTipNotification("打印文件失败");
                }
                break;
            default:
                break;
        }

    }

    /**
     * 获取归档记录打印文件地址
     */
    protected String recordTabArchive(DynamicObject dynamicObject)
    {
        // Builds one print job for the single record, using the print template looked up by number
        // eafc_record_save_prt, with sample mode on. It asks the print service for a PDF URL for
        // that one job.
        PrintJob printJob = new PrintJob();
        String tplId = MetadataDao.getIdByNumber("eafc_record_save_prt", MetaCategory.Form);
        printJob.setTemplateId(tplId);
        printJob.setFormId("eafc_record_save");
        List<Object> billids = new ArrayList<>();
        billids.add(dynamicObject.getLong("id"));
        printJob.setBillIds(billids);
        printJob.setSample(true);
        String tempUrl = PrintServiceHelper.createPdfUrl(Arrays.asList(new PrintJob[] { printJob }));
        return tempUrl;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "billno":
                FormShowParameter fsp = new FormShowParameter();
                // Finds the selected row whose row key equals the clicked row index and takes its
                // primary key. Optional.get throws NoSuchElementException when no selected row
                // matches.
                Object rsId = ((ListView) this.getView()).getSelectedRows().stream().filter(v -> v.getRowKey() == args.getRowIndex())
                        .map(v -> v.getPrimaryKeyValue()).findFirst().get();
                // Records with status values 3 to 6 may not open the process form, so the click is
                // cancelled with a tip.
                QFilter filter =
                        new QFilter("eafc_status", "in", new String[]{"3", "4", "5", "6"});
                filter.and("id", "=", rsId);
                boolean exists = QueryServiceHelper.exists("eafc_record_save", filter.toArray());
                if (exists) {
                    args.setCancel(true);
                    this.getView().showTipNotification("反归档或归档失败的记录不可查看归档界面");
                    break;
                }
                // The process form receives the record id as rsId and opens as a modal dialog.
                fsp.setCustomParam("rsId", rsId);
                fsp.setFormId("eafc_rs_process");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setShowTitle(true);
                this.getView().showForm(fsp);
                // Cancelling stops the list's own hyperlink handling after the custom form is
                // shown.
                args.setCancel(true);

                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        FormOperate source = (FormOperate) args.getSource();
        String optKey = source.getOperateKey();
        if ("eafc_watch_detail".equals(optKey)) {
            Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
            if (primaryKeys.length == 0) {
                this.getView().showTipNotification("请选择一条数据!");
                args.setCancel(true);
                return;
            }
            // 校验单据存在性
            QFilter qFilter = new QFilter("id", "in", primaryKeys);
            DynamicObjectCollection query = QueryServiceHelper.query("eafc_record_save", "id", qFilter.toArray());
            if (query.size() != primaryKeys.length) {
                this.getView().showTipNotification("选择数据不存在,请刷新!");
                args.setCancel(true);
                return;
            }
            // 获取归档记录单据
            Object primaryKey = primaryKeys[0];
            DynamicObject recordSaveDyObj = BusinessDataServiceHelper.loadSingle(primaryKey, "eafc_record_save");
            // 打开单据
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("eafc_record_log_detail");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> param = Maps.newHashMap();
            param.put("CUS_ID", primaryKeys);
            // Serialized with EafcRecordSaveConstant.DT so that
            // RecordLogDetailFormPlugin.getRecordSaveDyObj can deserialize it with the same type.
            param.put("CUS_DyObj", DynamicObjectSerializeUtil.serialize(new Object[]{recordSaveDyObj}, EafcRecordSaveConstant.DT));
            param.put("CUS_TYPE", "CUS_TYPE_RECORD_LOG_WATCH_DETAIL");

            // The billno becomes the batch number that the detail form uses to filter its volume
            // and file lists.
            param.put("CUS_BATCH_NUM", recordSaveDyObj.getString("billno"));
            fsp.setCustomParams(param);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        Object cusType = showParameter.getCustomParam("CUS_TYPE");

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        parameter.setFormId("");
    }

    @Override
    public void initialize() {
        super.initialize();
        // The list's own bind listener is needed to reach each row's query result after data
        // loads.
        BillList billlistap = (BillList) this.getControl("billlistap");
        billlistap.addAfterBindDataListener(this);
    }

    @Override
    public void afterBindData(AfterBindDataEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("billlistap".equals(key)) {
            BillList billlistap = (BillList) this.getControl("billlistap");
            DynamicObjectCollection queryColl = billlistap.getListModel().getQueryResult().getCollection();
            for (int i = 0; i < queryColl.size(); i++) {
                DynamicObject dynamicObject = queryColl.get(i);
                String status = dynamicObject.getString("eafc_status");
                // 所有按钮
                String[] elementsToAdd =
                        {"eafc_watch_detail", "stop_archive"};
                ArrayList<String> elements = new ArrayList<>(Arrays.asList(elementsToAdd));
                List<String> opKeyHideList = this.getOpKeyShowList(i, status);
                elements.removeAll(opKeyHideList);
                if(!elements.isEmpty())
                {
                    billlistap.hideOperateItems("eafc_listoperationcolumnap", i, elements);
                }
            }
        }

    }

    /**
     * Maps a row's status value to the operation keys it may show. Every listed status allows
     * watch-detail and only VAR_4 also allows stop_archive; a status that matches no branch
     * returns an empty list, so both items are hidden.
     */
    protected List<String> getOpKeyShowList(int row, String value)
    {
        List<String> ret = new ArrayList<>();
        EafcRecordSaveConstant.Status status = EafcRecordSaveConstant.Status.getEnumByValue(value);
        if (status == EafcRecordSaveConstant.Status.VAR_1)
        {
            ret.add("eafc_watch_detail");
        }else if (status == EafcRecordSaveConstant.Status.VAR_2)
        {
            ret.add("eafc_watch_detail");
        }else if (status == EafcRecordSaveConstant.Status.VAR_3)
        {
            ret.add("eafc_watch_detail");
        }else if (status == EafcRecordSaveConstant.Status.VAR_4)
        {
            ret.add("eafc_watch_detail");
            ret.add("stop_archive");
        }else if (status == EafcRecordSaveConstant.Status.VAR_5)
        {
            ret.add("eafc_watch_detail");
        }else if (status == EafcRecordSaveConstant.Status.VAR_6)
        {
            ret.add("eafc_watch_detail");
        }
        return ret;
    }

}
