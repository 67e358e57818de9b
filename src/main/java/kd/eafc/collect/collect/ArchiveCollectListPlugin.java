/*
 * Backs the archive collection list: the collect toolbar item opens a modal pre-collect dialog,
 * clicking a list hyperlink opens a modal collection form for the focused row, and the submit item
 * turns selected pending voucher records into file trees and saves them through the sync service.
 * Both modal forms are opened with this plugin as their close callback, so closedCallBack
 * refreshes the list whenever either one closes. Each form receives this list's page id as
 * collectListPageId. submitArrange refreshes the list itself after saving.
 */
package kd.eafc.collect.collect;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.model.archive.ArchiveVoucherDTO;
import kd.eafc.collect.model.archive.MsgDto;
import kd.eafc.collect.service.ArchiveCollectSyncService;
import kd.eafc.collect.service.FileTreeService;
import kd.eafc.collect.service.impl.ArchiveCollectSyncServiceImpl;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.PageUtils;

/**
 * 档案采集列表插件
 */
public class ArchiveCollectListPlugin extends AbstractCommonListPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(ArchiveCollectListPlugin.class);

    /**
     * 发起采集
     */
    private static final String ITEM_KEY_COLLECT = "eafc_file_collect";
    /**
     * Form id of the pre-collect dialog, also used as the close callback action id; closedCallBack
     * refreshes without checking which action id closed.
     */
    private static final String PRE_COLLECT_FORM_ID = "eafc_archive_pre_collect";

    /**
     * 提交整理
     */
    private static final String ITEM_KEY_SUBMIT   = "eafc_submit";

    /**
     * 注册监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the collect toolbar item so that its clicks reach itemClick, where the item
        // key chooses the action.
        this.addItemClickListeners(ITEM_KEY_COLLECT);
    }

    /**
     * 页面按钮列表点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if (ITEM_KEY_COLLECT.equals(itemKey)) {
            // The organisation in the list's current filter is passed to the dialog as
            // NEW_FORM_FOCUS_ORG, alongside this list's entity id as HAS_RIGHT_PERM_ENTITY.
            Long arcOrgId = PageUtils.getViewFilterOrgId(getView());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("collectListPageId", getView().getPageId());
            showParameter.setFormId(PRE_COLLECT_FORM_ID);
            // Using this plugin as the close callback makes closedCallBack run when the dialog
            // closes, which reloads the list.
            showParameter.setCloseCallBack(new CloseCallBack(this, PRE_COLLECT_FORM_ID));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setHasRight(true);
            showParameter.setCustomParam("HAS_RIGHT_PERM_ENTITY", getEntityId());
            showParameter.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrgId);
            getView().showForm(showParameter);
        } else if (ITEM_KEY_SUBMIT.equals(itemKey)) {
            // 提交整理
            this.submitArrange();
        }
    }

    /**
     * 超链接点击事件
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        hyperLinkClickEvent.getFieldName();
    }


    /**
     * 列表超链接点击事件
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The focused row's primary key identifies the clicked archive info record, and the
        // default opening is then cancelled so only the checks below decide what opens.
        Object pkValue = this.getFocusRowPkId();

        // 拦截基础资料的打开行为
        args.setCancel(true);
        // 查询该条信息
        DynamicObject archiveInfo = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_archive_info");
        // If no record matches the key, a tip is shown and nothing opens.
        if (archiveInfo == null) {
            this.getView().showTipNotification("找不到采集信息");
            return;
        }
        String taskStatus = (String) archiveInfo.get("eafc_task_status");
        // Status "4" blocks opening, and the tip asks the user to wait until collection finishes;
        // any other status, including null, goes on to the collection form.
        if ("4".equals(taskStatus)) {
            this.getView().showTipNotification("请在采集完成之后打开任务");
            return;
        }
        // 打开采集动态表单
        this.showCollectView();
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Runs for both the pre-collect dialog and the collection form because the action id is
        // not checked, so the list reloads after either one closes.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 展示采集信息
     */
    private void showCollectView() {
        // Reads the focused row again instead of taking a parameter, so it relies on the same row
        // still being focused as in billListHyperLinkClick.
        Object pkValue = this.getFocusRowPkId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eafc_archive_collect");
        showParameter.setCloseCallBack(new CloseCallBack(this, "eafc_archive_collect"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // collectInfoPk tells the collection form which archive info record to load.
        showParameter.setCustomParam("collectInfoPk", pkValue);
        showParameter.setCustomParam("collectListPageId", this.getView().getPageId());
        this.getView().showForm(showParameter);
    }


    /**
     * 提交待提交的凭证进行离线采集整理
     */
    private void submitArrange() {
        // 获取选中行
        ListSelectedRowCollection selectedRowCollection = this.getSelectedRows();
        if (selectedRowCollection == null || selectedRowCollection.isEmpty()) {
            this.getView().showTipNotification("请选择【待提交】的数据进行整理");
            return;
        }
        // 收集采集数据
        List<ArchiveVoucherDTO> voucherNodeList = new ArrayList<>(8);
        // Set when a selected row's business type number is not "PZ"; after the loop it decides
        // between the vouchers-only tip and the pending-status error.
        boolean containOtherClass = false;
        for (ListSelectedRow selectedRow : selectedRowCollection) {
            if (selectedRow == null) {
                continue;
            }

            Object pkValue = selectedRow.getPrimaryKeyValue();
            // Each row is loaded on its own; a single missing record aborts the whole submission,
            // and no voucher gathered so far is saved.
            DynamicObject collectInfo = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_archive_info");
            if (collectInfo == null) {
                this.getView().showTipNotification("找不到采集信息");
                return;
            }
            String businessType = collectInfo.getString("eafc_business_type.number");
            if (!"PZ".equals(businessType)) {
                containOtherClass = true;
                continue;
            }
            DynamicObjectCollection voucherInfos = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
            // A voucher record with no entry rows aborts the whole submission even when other rows
            // are valid; this check comes before the status filter, so it applies to non-pending
            // vouchers too.
            if (voucherInfos == null || voucherInfos.isEmpty()) {
                this.getView().showTipNotification("找不到凭证册信息，请先填入凭证册信息再进行采集");
                return;
            }

            // 判断是否是待提交的数据
            String taskStatus = collectInfo.getString("eafc_task_status");
            // Only status "1" (pending submission) is collected; rows with any other status are
            // skipped without a message.
            if (!"1".equals(taskStatus)) {
                continue;
            }

            String collectDimension = collectInfo.getString("eafc_collect_dimension");
            FileTreeService fileTreeService = new FileTreeService();
            // The record, its entry rows and its collection dimension are built into a file tree,
            // and the tree's root is wrapped with the record in the DTO sent to the sync service.
            TreeNode rootNode = fileTreeService.buildFileTree(collectInfo, voucherInfos, collectDimension);
            ArchiveVoucherDTO archiveVoucherDTO = new ArchiveVoucherDTO(rootNode, collectInfo);

            voucherNodeList.add(archiveVoucherDTO);
        }

        // Example: two non-voucher rows leave the list empty with the flag set, which gives the
        // vouchers-only tip; one non-voucher row plus one pending voucher submits just the
        // voucher.
        if (containOtherClass && voucherNodeList.isEmpty()) {
            this.getView().showTipNotification("目前只支持凭证进行整理");
            return;
        }

        // Reached when no voucher row was pending, or when every selected row was null.
        if (voucherNodeList.isEmpty()) {
            this.getView().showErrorNotification("请选择状态为待提交的凭证进行整理");
            return;
        }

        ArchiveCollectSyncService archiveSyncService = new ArchiveCollectSyncServiceImpl();
        // All collected vouchers go into one saveVoucher call; its flag chooses the success
        // message, or else the returned message is shown as an error.
        MsgDto msgDto = archiveSyncService.saveVoucher(voucherNodeList);
        if (msgDto.isFlag()) {
            this.getView().showSuccessNotification("离线采集成功");
        } else {
            this.getView().showErrorNotification(msgDto.getMsg());
        }
        // The list is refreshed on both outcomes.
        this.getView().invokeOperation("refresh");
    }

}
