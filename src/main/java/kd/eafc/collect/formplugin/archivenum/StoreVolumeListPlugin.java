/*
 * Runs a list of volume records that can be opened for one archive box. When the "menu" custom
 * parameter is "VolumeListMode", the list is narrowed to that box and unrelated toolbar buttons
 * are hidden. Clicking a row shows that volume's catalogue files in the parent view. The
 * "eafc_apart_volume" button checks the selection, caches the box id and the box's volume count in
 * the page cache, then asks for confirmation. confirmCallBack reads those cached values to take
 * the volumes out of the box. If the whole box was selected, it also clears the box number and
 * deletes the box in one transaction.
 */
package kd.eafc.collect.formplugin.archivenum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 案卷列表
 *
 */
public class StoreVolumeListPlugin extends AbstractCommonListPlugin {

    /**
     * Used only when unbinding a whole box throws, to log the box id with the exception.
     */
    private static final Log logger = LogFactory.getLog(StoreVolumeListPlugin.class);

    /**
     * 退出盒卷
     */
    private static final String QUIT = "eafc_baritemap1";
    /**
     * 刷新
     */
    private static final String REFRESH = "eafc_baritemap";
    /**
     * 案卷入库
     */
    private static final String PUT_IN_STORGE = "eafc_baritemap2";
    /**
     * 导出
     */
    private static final String EXPORT = "eafc_baritemap3";
    /**
     * 入库鉴定
     */
    private static final String PUT_IN_APPRAISAL = "eafc_baritemap4";
    /**
     * 入库完毕
     */
    private static final String PUT_IN_OK = "eafc_baritemap5";
    /**
     * 拆卷删除回调id
     */
    private static final String DELETE_VOLUME_CALLBACK_ID = "DELETE_VOLUME_CALLBACK_ID";
    /**
     * 删除回调id
     */
    private static final String DELETE_VOLUME_BOX_CALLBACK_ID = "DELETE_VOLUME_BOX_CALLBACK_ID";

    /**
     * Subscribes to the "toolbarap" toolbar so button keys such as "eafc_apart_volume" arrive in
     * itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs evt) {
        super.filterContainerInit(evt);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object menu = formShowParameter.getCustomParam("menu");
        Object selectdata = formShowParameter.getCustomParam("selectdata");
        Object orgId = formShowParameter.getCustomParam("orgId");
        // In VolumeListMode the period and archive-org columns are re-added with empty defaults so
        // they do not preset a value, and the filter container is hidden; setFilter supplies the
        // box filter instead.
        if (null != menu && "VolumeListMode".equals(menu.toString())) {
            //把默认的财务年度和档案馆组织给隐藏掉
            FilterColumn periodFilter = evt.getFilterColumn("eafc_eafc_period");
            periodFilter.setDefaultValue("");
            evt.addFilterColumn(periodFilter);
            FilterColumn arcOrgFilter = evt.getFilterColumn("eafc_arcorg.name");
            arcOrgFilter.setDefaultValue("");
            evt.addFilterColumn(arcOrgFilter);
            getView().setVisible(false, "filtercontainerap");
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object menu = formShowParameter.getCustomParam("menu");
        if (null == menu)
            return;

        // Computed before the mode check, but the permitted org ids are only used by the
        // VolumeListMode branch below.
        HasEafcPermOrgResult PermOrgResult = PageUtils.hasPermOrgIds("eafc_store", "eafc_base_bill", "47150e89000000ac");
        List<Long> PermOrgs = PermOrgResult.getHasPermOrgs();

        Object isStorageOut = formShowParameter.getCustomParam("isStorageOut");
        if (null != isStorageOut) {
            e.addCustomQFilter(new QFilter("fpy_storage_status", QCP.equals, isStorageOut.toString()));
            // Rows must also be in one of the two entity statuses VAR_2 or VAR_3, not just match
            // the passed storage status string.
            e.addCustomQFilter(new QFilter("eafc_eafc_eafc_entity_status", QCP.in, Arrays.asList(EafcVolumeConstant.EafcEafcEntityStatus.VAR_2.getValue(), EafcVolumeConstant.EafcEafcEntityStatus.VAR_3.getValue())));
        }

        if ("VolumeListMode".equals(menu.toString())) {
            Object archiveBoxId = formShowParameter.getCustomParam("archiveBoxId");
            DynamicObject box = BusinessDataServiceHelper.loadSingle(archiveBoxId, "eafc_voucher_soft_box");
            // Requires archiveBoxId to be present and numeric in this mode; a null value or a
            // non-numeric string makes the parse throw.
            e.addCustomQFilter(new QFilter("eafc_box", QCP.equals, Long.parseLong(archiveBoxId.toString())));
            //数据权限
            e.addCustomQFilter(new QFilter("eafc_arcorg.id", QCP.in, PermOrgs));
            // Newest box serial first.
            e.setOrderBy("fpy_box_serial desc");

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object menu = formShowParameter.getCustomParam("menu");
        if (null == menu) {
            return;
        }
        if ("VolumeListMode".equals(menu.toString())) {
            Object archiveBoxId = getView().getFormShowParameter().getCustomParam("archiveBoxId");
            // Caching the box id lets listRowClick reload the box later without reading the show
            // parameters; a missing archiveBoxId throws on toString here.
            getPageCache().put("boxId", archiveBoxId.toString());
            //隐藏案卷入库
            getView().setVisible(false, PUT_IN_STORGE);
            //隐藏退出盒卷
            getView().setVisible(false, QUIT);
            //隐藏导出
            getView().setVisible(false, EXPORT);
            //隐藏入库鉴定
            getView().setVisible(false, PUT_IN_APPRAISAL);
            //隐藏入库完毕
            getView().setVisible(false, PUT_IN_OK);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // confirmDelete only validates and raises the dialog; the actual removal happens later
            // in confirmCallBack. The catalogue file list is then opened in the parent's
            // "eafc_bill_layout" container with an empty parameter map.
            case "eafc_apart_volume":
                confirmDelete();
                ListShowParameter lsp = new ListShowParameter();
                lsp.setFormId("bos_list");
                lsp.setBillFormId("eafc_cataloguefil_str");
                lsp.getOpenStyle().setShowType(ShowType.InContainer);
                lsp.getOpenStyle().setTargetKey("eafc_bill_layout");
                Map<String, Object> stringObjectMap = new HashMap<>();
                lsp.setCustomParams(stringObjectMap);
                lsp.setShowTitle(false);
                lsp.setHasRight(true);
                lsp.setLookUp(true);
                getView().getParentView().showForm(lsp);
                // The parent view was changed from this child view, so its pending actions must be
                // sent explicitly to reach the client.
                getView().sendFormAction(getView().getParentView());
                break;
        }

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        Object menu = getView().getFormShowParameter().getCustomParam("menu");

        if (null != currentListSelectedRow) {
            // Acts only in VolumeListMode with a current row; the box is reloaded from the cached
            // id so its business number can be passed on.
            if (StringUtil.isNotEmpty(menu) && "VolumeListMode".equals(menu.toString())) {
                String boxId = getPageCache().get("boxId");
                DynamicObject box = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
                ListShowParameter lsp = new ListShowParameter();
                boxShowVolumeFile(lsp, currentListSelectedRow, box);
                getView().getParentView().showForm(lsp);
                getView().sendFormAction(getView().getParentView());

            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Keys are read from the selection at callback time, not from when the dialog was raised.
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        if (DELETE_VOLUME_CALLBACK_ID.equals(callBackId)) {
            OperationResult operationResult;
            DynamicObject[] queryDyObj;
            Object boxId = getView().getPageCache().get("boxId");
            // Only a Yes answer to the split dialog does anything. Example: the box holds 3
            // volumes. If all 3 are selected, the box path runs. If 2 are selected, the partial
            // path runs and the count becomes 1.
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                queryDyObj = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("eafc_volume"));
                // boxVolumesSize is written by confirmDelete; if it is absent, the parse throws.
                if (selectedRows.size() == Long.parseLong(getView().getPageCache().get("boxVolumesSize"))) {
                    TXHandle txHandle = TX.required("deleteBox");
                    try {
                        operationResult = OperationServiceHelper.executeOperate("remove_box", "eafc_volume", queryDyObj, OperateOption.create());
                        // A failed operation marks the transaction for rollback before returning;
                        // the finally block still closes the handle.
                        if (!operationResult.isSuccess()) {
                            txHandle.markRollback();
                            getView().showErrorNotification("操作失败:" + operationResult.getAllErrorOrValidateInfo());
                            return;
                        }
                        //移除盒号并删除盒子
                        removeBox(Long.parseLong(boxId.toString()));
                        // The emptied box no longer exists, so the parent returns true to its own
                        // caller and closes instead of refreshing.
                        getView().getParentView().returnDataToParent(true);
                        getView().getParentView().close();
                        getView().sendFormAction(getView().getParentView());
                    } catch (Exception ex) {
                        // Any exception, including one from removeBox, rolls back the whole
                        // transaction and is shown as an unbinding failure.
                        txHandle.markRollback();
                        logger.error("解绑盒号失败，解绑对象的id为{}，报错信息{}", boxId, ex);
                        getView().showErrorNotification("解绑盒号失败," + ex.getMessage());
                    } finally {
                        if (txHandle != null) {
                            txHandle.close();
                        }
                    }
                } else {
                    // No explicit transaction here; the recount below runs before the result is
                    // checked, counting the volumes that still point at the box.
                    operationResult = OperationServiceHelper.executeOperate("remove_box", "eafc_volume", queryDyObj, OperateOption.create());
                    //更新盒子实体的卷数
                    UpdateBoxVolumeBillCount(Long.valueOf(boxId.toString()));
                    if (operationResult.isSuccess()) {
                        this.getView().showSuccessNotification("成功");
                        // The box is reloaded so the parent shows the count just saved by
                        // UpdateBoxVolumeBillCount.
                        DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
                        updateBoxInfo(this.getView().getParentView(), boxObj);
                        this.getView().sendFormAction(this.getView().getParentView());
                        // This plugin is attached to a list, so its view can be cast for the
                        // refresh.
                        PageUtils.refreshList((IListView) this.getView());
                    } else {
                        this.getView().showErrorNotification("操作失败:" + operationResult.getAllErrorOrValidateInfo());
                    }
                }


            }
        }


    }

    /**
     * Wraps the single id in a list for removeArchiveBoxNums, then deletes the box record matched
     * by that id.
     */
    private void removeBox(Long boxId) {
        List<Long> boxIds = new ArrayList<>();
        boxIds.add(boxId);
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        metaGen.removeArchiveBoxNums(boxIds.stream().map(item -> Long.parseLong(item.toString())).collect(Collectors.toList()));
        DeleteServiceHelper.delete("eafc_voucher_soft_box", new QFilter[]{new QFilter("id", QCP.in, boxIds.toArray())});
    }


    /**
     * The box is taken from the first selected volume, so all selected volumes are expected to
     * share it. Any check that fails shows a tip and returns before the page cache is written or a
     * dialog is shown.
     */
    private void confirmDelete() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        DynamicObjectCollection queryDyObj = QueryServiceHelper.query("eafc_volume", "eafc_volume_name, eafc_box", (new QFilter("id", QCP.in, primaryKeyValues)).toArray());
        if (queryDyObj != null && !queryDyObj.isEmpty()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_VOLUME_CALLBACK_ID, this);
            String boxObjId = queryDyObj.get(0).getString("eafc_box");
            //不能选择已出库的卷进行拆卷
            DynamicObject[] volumes = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("eafc_volume"));
            for (DynamicObject volume : volumes) {
                // A selected volume whose fpy_storage_status is "2" (the status the tip calls
                // checked out) blocks the whole split.
                if ("2".equals(volume.get("fpy_storage_status"))) {
                    this.getView().showTipNotification("存在案卷已出库，不允许拆件");
                    return;
                }
            }
            // The box itself must not have storage status "2".
            boolean exists = ORM.create().exists("eafc_voucher_soft_box", (new QFilter("id", QCP.equals, Long.parseLong(boxObjId))).and("fpy_storage_status", QCP.equals, "2").toArray());
            if (exists) {
                this.getView().showTipNotification("该盒子已出库，不允许拆卷");
                return;
            }
            // A box whose eafc_box_status is "1", which the tip calls shelved, cannot be split
            // either.
            boolean exists2 = ORM.create().exists("eafc_voucher_soft_box", (new QFilter("id", QCP.equals, Long.parseLong(boxObjId))).and("eafc_box_status", QCP.equals, "1").toArray());
            if (exists2) {
                this.getView().showTipNotification("该盒子已上架，不允许拆卷");
                return;
            }

            getView().getPageCache().put("boxId", boxObjId);

            // The box's current volume count is cached for confirmCallBack, which compares it with
            // the selection size there.
            DynamicObject[] boxVolumes = BusinessDataServiceHelper.load("eafc_volume", "id", new QFilter[]{new QFilter("eafc_box", QCP.equals, Long.valueOf(Long.parseLong(boxObjId)))});
            getView().getPageCache().put("boxVolumesSize", String.valueOf(boxVolumes.length));
            // Selecting every volume of the box triggers the wording that warns the box number
            // will also be unbound; fewer gets the plain wording. Both dialogs use the same
            // callback id.
            if (boxVolumes.length == primaryKeyValues.length) {
                this.getView().showConfirm("此操作会将卷移出盒子,并自动解绑盒号，确定要执行吗？", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            } else {
                this.getView().showConfirm("此操作会将卷移出盒子,确定要执行吗？", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        } else {
            // Reached when nothing is selected or none of the selected ids exist any more.
            this.getView().showTipNotification("选择的数据不存在!");
        }
    }


    /**
     * Fills the caller's parameter object in place. The file list receives the clicked volume id,
     * the box's business number as "bus_type" and the mode "VOLUME_LIST_MODE", and opens in lookup
     * mode in "eafc_bill_layout".
     */
    private void boxShowVolumeFile(ListShowParameter lsp, ListSelectedRow currentListSelectedRow, DynamicObject boxObj) {
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_cataloguefil_str");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_bill_layout");
        Map<String, Object> stringObjectMap = new HashMap<>();
        stringObjectMap.put("volumeId", currentListSelectedRow.getPrimaryKeyValue());
        stringObjectMap.put("bus_type", boxObj.getString("eafc_business.number"));
        stringObjectMap.put("mode", "VOLUME_LIST_MODE");
        lsp.setCustomParams(stringObjectMap);
        lsp.setShowTitle(false);
        lsp.setHasRight(true);
        lsp.setLookUp(true);
    }


    /**
     * Copies the box's eafc_book and eafc_billcount values into the given view's model, which here
     * is the parent.
     */
    private void updateBoxInfo(IFormView view, DynamicObject boxObj) {
        view.getModel().setValue("eafc_book", boxObj.getLong("eafc_book"));
        view.getModel().setValue("eafc_billcount", boxObj.getLong("eafc_billcount"));
    }


    /**
     * Recounts the volumes whose eafc_box is this box and saves that number as eafc_book. For
     * example, 3 remaining volumes store 3. eafc_billcount is not recalculated here.
     */
    private void UpdateBoxVolumeBillCount(Long boxId) {
        DynamicObject[] boxvolume = BusinessDataServiceHelper.load("eafc_volume", "id", new QFilter[]{new QFilter("eafc_box", QCP.equals, boxId)});
        DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        boxObj.set("eafc_book", boxvolume.length);
        SaveServiceHelper.update(boxObj);
    }


}
