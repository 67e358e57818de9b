/*
 * Handles toolbar actions on a custom business list. "eafc_switch" shows or hides the non-header
 * columns from the cached "show_or_hide" value. The identify and cancel keys set
 * eafc_entity_status to 2 or 1 on the selected base bills and report the sync result.
 * "eafc_bar_edit" opens exactly one selected bill in a modal edit form. Both column hooks return
 * empty lists.
 */
package kd.eafc.collect.formplugin.custombus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.formplugin.sort.AbstractSortListPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * @Description 自定义业务列表整理
 */
public class CustomSortListPlugin extends AbstractSortListPlugin {

    /**
     * These constants double as case labels in itemClick, which compiles because final fields with
     * literal initializers are constant expressions.
     */
    private final String eafc_identify_paper = "eafc_identify_paper";

    private final String eafc_cancel_paper = "eafc_cancel_paper";

    @Override
    protected List<String> getBussinessColumn() {
        return new ArrayList<>();
    }

    @Override
    protected List<String> getArchiveColumn() {
        return new ArrayList<>();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IListView listView = (IListView) this.getView();
        // The bill form id opens the edit form; the entity id is passed on to updateEntityStatus.
        String billFormId = listView.getBillFormId();
        String entityId = listView.getListModel().getEntityId();
        switch (key) {
            case "eafc_switch":
                // super.itemClick has toggled the cached flag, so the non-header columns take its
                // new value (0 hides, 63 shows) and header fields stay as they are.
                showItem(Integer.parseInt(this.getPageCache().get("show_or_hide")));
                break;
            case eafc_identify_paper:
                // Status 2 marks the selected bills and 1 cancels the mark; the same number
                // chooses the word used in the result message.
                this.updateEntityStatus(2, entityId);
                break;
            case eafc_cancel_paper:
                this.updateEntityStatus(1, entityId);
                break;
            //修改
            case "eafc_bar_edit":
                // 修改前只能单条数据进行修改
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                // Editing needs exactly one selected row; zero rows or several rows both give the
                // tip.
                if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() != 1) {
                    this.getView().showTipNotification("请选择一条记录！");
                    return;
                }
                BillShowParameter bsp = new BillShowParameter();
                bsp.setPkId(selectedRows.get(0).getPrimaryKeyValue());
                bsp.setFormId(billFormId);
                bsp.getOpenStyle().setShowType(ShowType.Modal);
                bsp.setStatus(OperationStatus.EDIT);
                // 设置弹出容器高度
                StyleCss styleCss = new StyleCss();
                // Fixes the modal at 1366 by 768.
                styleCss.setHeight("768");
                styleCss.setWidth("1366");
                bsp.getOpenStyle().setInlineStyleCss(styleCss);
                this.getView().showForm(bsp);
                break;
            case "eafc_bar_refresh":

                // Refresh adds nothing here beyond what super.itemClick does.
                break;
            default:
        }
    }

    /**
     * 修改选中单据的实物状态
     */
    private void updateEntityStatus(int eafcEntityStatus, String entityName) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请选择一条记录！");
            return;
        }
        String mask = 2 == eafcEntityStatus ? "标识" : "取消";
        String baseBillSql = EafcUtil.getAllFieldSql("eafc_base_bill", new String[]{"eafc_base_bill"});
        // Loads the selected rows from eafc_base_bill with the field list built by getAllFieldSql,
        // matching on the selected primary keys.
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", baseBillSql, (new QFilter("id", "in", selectedRows.getPrimaryKeyValues())).toArray());
        // If none of the selected ids load, no status is changed and no message appears.
        if (baseBills.length > 0) {
            Arrays.stream(baseBills).forEach((item) -> {
                item.set("eafc_entity_status", eafcEntityStatus);
            });
            // The synced id count is compared with the selection count: none synced means failure,
            // and fewer means partial failure. For example, 3 selected and 2 synced shows
            // "部分数据标识失败".
            List<Object> successPkIds = VolumeUtil.syncBaseBillData(baseBills);
            this.getView().updateView();
            if (successPkIds.size() == 0) {
                this.getView().showTipNotification(mask + "失败");
            } else if (selectedRows.size() != successPkIds.size()) {
                this.getView().showTipNotification("部分数据" + mask + "失败");
            } else {
                this.getView().showSuccessNotification(mask + "成功");
            }

        }
    }

    private void showItem(int visible){
        BillList billList = (BillList) this.getControl("billlistap");
        List<IListColumn> columns = billList.getShowListColumns();
        for (IListColumn column : columns) {
            // Header fields are skipped, so they stay as they are whichever value is passed.
            if (!column.isHeaderField()) {
                column.setVisible(visible);
            }
        }
        this.getView().updateView("billlistap");
    }
}
