/*
 * Handles the toolbar and operations of the voucher sorting list. It opens a selected record for
 * editing in a fixed-size modal and opens the voucher match page in a new tab for the selected
 * rows or for the record produced by addmatch. It also sets or clears the entity status of the
 * selected base bills through VolumeUtil, reporting full, partial or no success. The two column
 * lists give the base class the field keys of the business and archive column groups.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.formplugin.sort.AbstractSortListPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * (会计凭证)整理归档表单插件
 */
public class VoucherSortListPlugin extends AbstractSortListPlugin {

    /**
     * Callback id passed when the match page is opened from the toolbar, so its close can be
     * recognised.
     */
    protected static final String BAR_MATCH_CALLBACK = "BAR_MATCH_CALLBACK";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"eafc_show_item", "eafc_hide_item", "eafc_bar_paper",
                "eafc_cancel_paper"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "eafc_bar_edit":
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                // Editing needs exactly one selected row; zero or several rows only produce a tip.
                if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() != 1) {
                    this.getView().showTipNotification("请选择一条记录！");
                } else {
                    BillShowParameter bsp = new BillShowParameter();
                    bsp.setPkId(selectedRows.get(0).getPrimaryKeyValue());
                    bsp.setFormId("eafc_voucher_sort_file");
                    // The edit form opens modally at 1366 by 768 in edit status for the selected
                    // primary key.
                    bsp.getOpenStyle().setShowType(ShowType.Modal);
                    bsp.setStatus(OperationStatus.EDIT);
                    StyleCss styleCss = new StyleCss();
                    styleCss.setHeight("768");
                    styleCss.setWidth("1366");
                    bsp.getOpenStyle().setInlineStyleCss(styleCss);
                    this.getView().showForm(bsp);
                }
                break;
            case "eafc_bar_match":
                selectedRows = ((IListView) this.getView()).getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification("请选择一条记录！");
                } else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("eafc_voucher_match");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // Unlike editing, matching accepts any number of selected rows and passes all
                    // their primary keys as voucherIds.
                    formShowParameter.setCustomParam("voucherIds", selectedRows.getPrimaryKeyValues());
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, BAR_MATCH_CALLBACK));
                    this.getView().showForm(formShowParameter);
                }
                break;
            case "eafc_bar_paper":
                // Status 2 marks the selected bills and status 1 clears the mark, as the method's
                // own comment describes.
                updateEntityStatus(2);
                break;
            case "eafc_cancel_paper":
                updateEntityStatus(1);
                break;
            case "eafc_show_item":
            case "eafc_hide_item":
                break;
            case "eafc_bar_refresh":
            case "eafc_switch":
                String showOrHide = getPageCache().get("show_or_hide");
                // The show item is visible only when the cached "show_or_hide" value equals "63";
                // any other value, including a missing one, hides it.
                Boolean visible = StringUtils.equals(showOrHide, "63") ? true : false;
                getView().setVisible(visible, new String[]{"eafc_show_item"});
                break;
            default:
                break;
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    /**
     * 更新电子凭证归档状态
     * @param eafcEntityStatus 1.未标识电子凭证状态   2.已标识电子凭证状态
     */
    private void updateEntityStatus(int eafcEntityStatus) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请选择一条记录！");
        } else {
            String mask = eafcEntityStatus == 2 ? "标识" : "取消";
            // All fields of eafc_base_bill are loaded so the whole object can be passed on for
            // syncing after the status change.
            String baseBillSql = EafcUtil.getAllFieldSql("eafc_base_bill", new String[]{"eafc_base_bill"});
            DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", baseBillSql,
                    new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray());
            // If none of the selected ids loads a bill, nothing changes and no notification is
            // shown.
            if (baseBills.length > 0) {
                Arrays.stream(baseBills).forEach(item -> {
                    item.set("eafc_entity_status", eafcEntityStatus);
                });
                // Selection is cleared and the view updated whatever the outcome, so the list
                // shows the synced status.
                List<Object> successPkIds = VolumeUtil.syncBaseBillData(baseBills);
                BillList billList = (BillList) this.getControl("billlistap");
                billList.clearSelection();
                this.getView().updateView();
                // For example, with three rows selected and two primary keys returned, the counts
                // differ and the tip reads "部分数据标识失败".
                if (successPkIds.size() == 0) {
                    this.getView().showTipNotification(mask + "失败");
                } else if (selectedRows.getPrimaryKeyValues().length != successPkIds.size()) {
                    this.getView().showTipNotification("部分数据" + mask + "失败");
                } else {
                    this.getView().showSuccessNotification(mask + "成功");
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        evt.getCallBackId();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "addmatch":
                // Only when addmatch succeeded is the match page opened, and only for the first
                // successful primary key.
                if (args.getOperationResult().getSuccessPkIds().isEmpty()) {
                    break;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eafc_voucher_match");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("voucherIds", new Object[]{args.getOperationResult().getSuccessPkIds().get(0)});
                this.getView().showForm(formShowParameter);
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    /**
     * Every non-header column of the list gets the given visibility value; header fields keep
     * theirs.
     */
    private void showItem(int visible) {
        BillList billList = (BillList) getControl("billlistap");
        List<IListColumn> columns = billList.getShowListColumns();
        for (IListColumn column : columns) {
            if (!column.isHeaderField()) {
                column.setVisible(visible);
            }
        }
        // 刷新视图
        getView().updateView("billlistap");
    }

    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList("eafc_voucher_type", "eafc_vouchernum", "eafc_account_date", "eafc_creater",
                "eafc_auditing", "eafc_posting", "eafc_review", "eafc_accounter");
    }

    @Override
    protected List<String> getArchiveColumn() {
        return Lists.newArrayList("eafc_file_code", "eafc_file_sign", "eafc_storage_period", "eafc_encrypt_type",
                "eafc_file_way", "eafc_entity_status", "eafc_filecount", "eafc_pagecount", "eafc_duty_user", "eafc_open_log");
    }

}
