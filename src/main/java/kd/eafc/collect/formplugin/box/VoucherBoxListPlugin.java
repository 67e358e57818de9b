/*
 * Handles a list of existing archive boxes, opened so the user can pick a box for volumes, base
 * bills or invoices. Their ids arrive as custom show parameters together with a boxAddType mode. A
 * click on eafc_submit is first checked in beforeItemClick, which requires exactly one selected
 * box and no selected record already in a box. itemClick then hands the ids to the box service,
 * notifies the parent view and closes the list. Clicking a box name opens that box in a modal edit
 * form, and closing that form also closes this list.
 */
package kd.eafc.collect.formplugin.box;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;

/**
 * <p>装盒列表插件</p>
 *
 */
public class VoucherBoxListPlugin extends AbstractListPlugin {

    private final static String BOX_INFO_FORM_ID = "eafc_voucher_box_edit";
    private static final String FILED_BOX_NAME = "eafc_box_name";
    //提交
    private static final String ITEM_SUBMIT = "eafc_submit";

    /**
     * 列表项单击前的校验
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (ITEM_SUBMIT.equals(itemKey)) {
            final ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // An empty selection is cancelled with a notice but the method does not return, so the
            // checks below still run.
            if (CollectionUtils.isEmpty(selectedRows)){
                this.getView().showTipNotification("请选中档案盒");
                evt.setCancel(true);
            }
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            // More than one box is rejected because loadIntoSpecifiedBox uses only the first
            // selected row.
            if(primaryKeyValues!=null && primaryKeyValues.length>1){
                this.getView().showErrorNotification("只允许加入一个档案盒");
                evt.setCancel(true);
                return;
            }
            String boxAddType = (String) this.getView().getFormShowParameter().getCustomParam("boxAddType");
            if("volume".equals(boxAddType)){
                JSONArray volumeIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("volumeIds");
                final DynamicObject[] volumes= BusinessDataServiceHelper.load(
                        volumeIds.toArray(),
                        EntityMetadataCache.getDataEntityType("eafc_volume"));
                // A null eafc_box is filtered out before getLong. The message lists the
                // eafc_eafc_volume values of boxed volumes rather than their titles.
                List<Object> validateResult = Arrays.stream(volumes)
                        .filter(item -> item.get("eafc_box")!=null && 0L != item.getLong("eafc_box"))
                        .map(item -> item.get("eafc_eafc_volume"))
                        .collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(validateResult)){
                    this.getView().showTipNotification("档案号为" + validateResult + "的案卷已装盒，请不要重复装盒");
                    evt.setCancel(true);
                }
            }else if("baseBill".equals(boxAddType)){
                JSONArray baseBillIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("baseBillIds");
                // Without base bill ids the check ends here, so selected invoices are not checked
                // for an existing box.
                if(CollectionUtils.isEmpty(baseBillIds)){
                    return;
                }
                final DynamicObject[] baseBillls= BusinessDataServiceHelper.load(
                        baseBillIds.toArray(),
                        EntityMetadataCache.getDataEntityType("eafc_base_bill"));
                List<Object> validateResult = Arrays.stream(baseBillls)
                        .filter(item -> 0L != item.getLong("eafc_box"))
                        .map(item -> item.get("eafc_file_sign"))
                        .collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(validateResult)){
                    this.getView().showTipNotification("文件题名为" + validateResult + "的档案已装盒，请不要重复装盒");
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * 菜单项的单击行为
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (ITEM_SUBMIT.equals(itemKey)) {
            // The success notice follows directly, because loadIntoSpecifiedBox returns no result
            // to check.
            this.loadIntoSpecifiedBox();
            IFormView parentView = this.getView().getParentView();
            parentView.showSuccessNotification("装盒成功");
            // Sends the parent view's pending actions, including the notice, with this response
            // before the list closes.
            this.getView().sendFormAction(parentView);
            this.getView().close();
        }
    }

    /**
     * 超链接单击事件的处理
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (FILED_BOX_NAME.equals(args.getFieldName())) {
            //取消系统自带的超链接行为
            args.setCancel(true);
            this.showBoxInfo();
        }
    }

    /**
     * 装入指定档案盒
     */
    private void loadIntoSpecifiedBox() {
        final ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Reads the first selected row only. beforeItemClick rejects a selection of more than one
        // box.
        final Object boxPkValue = selectedRows.get(0).getPrimaryKeyValue();
        IVoucherVolumeBoxService boxService = new VoucherVolumeBoxServiceImpl();
        String boxAddType = (String) this.getView().getFormShowParameter().getCustomParam("boxAddType");
        if("volume".equals(boxAddType)){
            JSONArray volumeIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("volumeIds");
            boxService.loadVolumeIntoBox(boxPkValue,volumeIds.toArray());

        }else if("baseBill".equals(boxAddType)){
            JSONArray baseBillIds = (JSONArray)this.getView().getFormShowParameter().getCustomParam("baseBillIds");
            Boolean scanFlag = (Boolean)this.getView().getFormShowParameter().getCustomParam("isScan");
            // A missing isScan parameter counts as false.
            boolean isScan = scanFlag!=null?scanFlag.booleanValue():false;
            if(!CollectionUtils.isEmpty(baseBillIds)){
                // The third argument marks the ids as base bills (false) or invoices (true). Both
                // kinds may go into the same box.
                boxService.loadFileIntoBox(boxPkValue,baseBillIds.toArray(),false,isScan);
            }
            JSONArray invoiceIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("invoiceIds");
            if(invoiceIds!=null && !invoiceIds.isEmpty()){
                boxService.loadFileIntoBox(boxPkValue,invoiceIds.toArray(),true,isScan);
            }
        }
    }

    /**
     * 打开盒信息维护页面
     */
    private void showBoxInfo() {
        // The focused row's key becomes the box that the edit form opens.
        Object focusRowPkId = this.getFocusRowPkId();
        final BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(BOX_INFO_FORM_ID);
        showParameter.setPkId(focusRowPkId);
        // The callback id equals the form id, and closedCallBack matches on it.
        showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption("编辑盒信息");
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    /**
     * 弹窗回调执行行为
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (BOX_INFO_FORM_ID.equals(closedCallBackEvent.getActionId())) {
            // When the edit dialog closes, this list is closed too by invoking its close
            // operation, whether or not the box was saved.
            this.getView().invokeOperation("close");
        }
    }
}
