/*
 * Drives the account-book sorting list. Toolbar clicks can toggle the visibility of non-header
 * columns, mark or unmark the selected records as paper, or open one selected record in a modal
 * edit form. Marking loads the matching eafc_base_bill records, sets their eafc_entity_status,
 * syncs them through VolumeUtil and reports full, partial or no success. A successful addmatch
 * operation opens the voucher match page in a new main tab. Filter initialisation shows every
 * non-header column.
 */
package kd.eafc.collect.formplugin.sort.accounts;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.formplugin.sort.AbstractSortListPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 账册类整理案卷
 *
 */
public class AccountsSortListPlugin extends AbstractSortListPlugin {
    private static final Log logger = LogFactory.getLog(AccountsSortListPlugin.class);
    private final String eafc_identify_paper = "eafc_identify_paper";//标识为纸质
    private final String eafc_cancel_paper = "eafc_cancel_paper";//取消标识


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds click listeners for the two paper-marking keys after the parent registers its own,
        // so their clicks reach the switch in itemClick.
        this.addItemClickListeners(eafc_identify_paper, eafc_cancel_paper);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IListView listView = (IListView) this.getView();
        String billFormId = listView.getBillFormId();
        String entityId = listView.getListModel().getEntityId();
        switch (key) {
            case "eafc_switch"://切换
                //控制列 按切换后的缓存值显示或隐藏
                this.showItem(Integer.parseInt(this.getPageCache().get("show_or_hide")));
                break;
            case eafc_identify_paper://标识纸质
                // Status 2 is the marked value and 1 is the unmarked one. updateEntityStatus picks
                // its message wording from the same test for 2.
                updateEntityStatus(2, entityId);
                break;
            case eafc_cancel_paper://取消标识
                updateEntityStatus(1, entityId);
                break;
            case "eafc_bar_edit":

                //分录ID
                ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
                // Edit needs exactly one row: an empty selection and a multi-row selection both
                // stop here with the same tip.
                if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() != 1) {
                    this.getView().showTipNotification("请选择一条记录！");
                    return;
                }
                BillShowParameter bsp = new BillShowParameter();
                //  分录ID
                bsp.setPkId(selectedRows.get(0).getPrimaryKeyValue());
                bsp.setFormId(billFormId);
                bsp.getOpenStyle().setShowType(ShowType.Modal);
                bsp.setStatus(OperationStatus.EDIT);
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("768");
                styleCss.setWidth("1366");
                bsp.getOpenStyle().setInlineStyleCss(styleCss);
                this.getView().showForm(bsp);
                break;
            case "eafc_bar_refresh":
                break;
        }
    }

    /**
     * Loads the eafc_base_bill records whose id is among the selected primary keys, writes the new
     * status to each, syncs them with VolumeUtil and refreshes the view. The outcome compares the
     * synced keys with the selection size: with 3 rows selected, 2 successes give the
     * partial-failure tip and 0 give the failure tip. If no key matches a base bill, no tip is
     * shown at all.
     */
    private void updateEntityStatus(int eafcEntityStatus, String entityName) {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();

        // Unlike edit, any non-empty selection is accepted here, though the tip text is shared
        // with the edit case.
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请选择一条记录！");
            return;
        }

        String mask = eafcEntityStatus == 2 ? "标识" : "取消";

        String baseBillSql = EafcUtil.getAllFieldSql("eafc_base_bill",new String[]{"eafc_base_bill"});

        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",baseBillSql,new QFilter("id", "in",
                selectedRows.getPrimaryKeyValues()).toArray());
        if (baseBills.length>0){
            Arrays.stream(baseBills).forEach(item -> item.set("eafc_entity_status", eafcEntityStatus));
            List<Object> successPkIds = VolumeUtil.syncBaseBillData(baseBills);
            // The refresh comes before the tip, so the list shows the new statuses whatever the
            // outcome.
            this.getView().updateView();
            if (successPkIds.size() == 0) {
                getView().showTipNotification(mask + "失败");
            } else if (selectedRows.size() != successPkIds.size()) {
                getView().showTipNotification("部分数据" + mask + "失败");
            } else {
                getView().showSuccessNotification(mask + "成功");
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
                // Nothing opens when the operation produced no succeeded keys. Otherwise only the
                // first succeeded key is passed, wrapped in a one-element array under voucherIds.
                if (CollectionUtils.isEmpty(args.getOperationResult().getSuccessPkIds())) {
                    break;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eafc_voucher_match");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("voucherIds", new Object[]{args.getOperationResult().getSuccessPkIds().get(0)});
                this.getView().showForm(formShowParameter);
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //控制列 原始+业务字段均显示（63，与默认的切换缓存值一致）
        this.showItem(63);
    }

    /**
     * @param i 非表头列的可见值：0 隐藏，63 显示
     *          控制列
     */
    private void showItem(int i) {
        // Header fields keep their current visibility, and every other shown column gets the value
        // i. The billlistap control is then refreshed so the change reaches the page.
        BillList billList = this.getControl("billlistap");
        List<IListColumn> columns = billList.getShowListColumns();
        for (IListColumn column : columns) {
            if (!column.isHeaderField()) {
                column.setVisible(i);
            }
        }
        this.getView().updateView("billlistap");
    }

    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList("eafc_voucher_type", "eafc_vouchernum", "eafc_account_date", "eafc_creater", "eafc_auditing", "eafc_posting", "eafc_review", "eafc_accounter");
    }

    @Override
    protected List<String> getArchiveColumn() {
        // Keys of the archive columns supplied to the parent class, including eafc_entity_status,
        // which the paper buttons change.
        return Lists.newArrayList("eafc_file_code", "eafc_file_sign", "eafc_storage_period", "eafc_encrypt_type", "eafc_file_way", "eafc_entity_status", "eafc_filecount", "eafc_pagecount", "eafc_duty_user", "eafc_open_log");
    }
}
