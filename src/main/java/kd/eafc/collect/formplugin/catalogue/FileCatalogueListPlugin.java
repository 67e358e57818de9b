/*
 * A list plugin for catalogued base bills with three behaviours. A toolbar item opens a modal
 * reprocessing form for the selected rows, and passes their primary keys as the IDS parameter once
 * the selection and status checks pass. setFilter limits the list to bills of the matching
 * business types in status 5 or 6, unless the list was opened with a volumeId. Hyperlink clicks on
 * two columns open either the shelf location form for the bill or a read-only voucher details tab.
 */
package kd.eafc.collect.formplugin.catalogue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.service.OpenCommonFormService;
import kd.eafc.common.service.impl.OpenCommonFormServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件编目
 */
public class FileCatalogueListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(FileCatalogueListPlugin.class);
    /**
     * Item key of the toolbar button that starts the reprocessing flow; itemClick ignores every
     * other item key.
     */
    private static String KEY_MBAR = "eafc_baritemap";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals(KEY_MBAR, evt.getItemKey())) {
            IListView listView = (IListView) this.getView();
            //获取当前列表选中数据
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            //判断是否选中数据
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification("请选择数据！");
                return;
            }
            // These primary keys are used twice: first in the status check against eafc_base_bill,
            // then as the IDS custom parameter of the modal form.
            List<Object> ids = selectedRows.stream().map(selectedRow -> selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
            // 存在不是编目状态的文件不能进行再排操作
            if (ORM.create().exists("eafc_base_bill", new QFilter("id", QCP.in, ids).and("eafc_data_stauts", QCP.not_equals, "5").toArray())) {
                this.getView().showErrorNotification("存在不是编目状态的文件");
                return;
            }
            // The modal eafc_rs_process form gets the ids as a List of primary key values under
            // IDS, and it is shown with its title.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setCustomParam("IDS", ids);
            fsp.setFormId("eafc_rs_process");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setShowTitle(true);
            this.getView().showForm(fsp);
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 如果是从案卷关联的就不用过滤
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A volumeId parameter means the list was opened for a volume; in that case no custom
        // filter is added, so only the caller's own filters apply.
        if (null != customParams.get("volumeId")) {
            return;
        }
        // 过滤文件目录
        QFilter qFilter = new QFilter("eafc_radiogroupfield", QCP.equals, "2")
                .and("eafc_fcategory_code", QCP.equals, "PZ")
                .and("eafc_fuseing", QCP.equals, "1");
        // Loads only the ids of business types with eafc_radiogroupfield 2, category code PZ and
        // eafc_fuseing 1.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_business_type", "id", qFilter.toArray());
        if (dynamicObjects.length > 0) {
            // The two filters are combined, so a row must belong to one of the loaded business
            // types and also have status 5 or 6.
            e.addCustomQFilter(new QFilter("eafc_business", QCP.in, Arrays.stream(dynamicObjects).map(o -> o.get("id")).toArray()));
            e.addCustomQFilter(new QFilter("eafc_data_stauts", QCP.in, Arrays.asList("5", "6")));
        } else {
            // When no business type matches, the list filters on id 0 instead of adding no filter,
            // because adding none would leave the list unrestricted.
            e.addCustomQFilter(new QFilter("id", QCP.equals, 0L));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink action means only the two cases below open anything;
        // clicks on any other field do nothing.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        //获取当前点击行pk
        ListSelectedRow listSelectedRow = billList.getCurrentListAllRowCollection().get(args.getRowIndex());
        switch (fieldName) {
            //档案盒
            case "eafc_shelf_location_obj_name":
                // Reloads the full bill for the clicked row; if that bill has no shelf location,
                // the click ends without opening a form.
                DynamicObject eafcArchiveBox = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "eafc_base_bill");
                DynamicObject eafcShelfLocationObj = eafcArchiveBox.getDynamicObject("eafc_shelf_location_obj");
                if (eafcShelfLocationObj == null) {
                    return;
                }
                OpenCommonFormService openCommonFormService = new OpenCommonFormServiceImpl();
                openCommonFormService.openShelfLocationForm(this, eafcArchiveBox);
                break;
            case "eafc_file_code":
                // When the list was opened with BORROW_USER_ID, that value is forwarded to the
                // voucher view as PARAM_WATERMASK_USER; otherwise that parameter is left unset.
                Object borrowUserId = this.getView().getFormShowParameter().getCustomParam("BORROW_USER_ID");
                RequestContext rc = RequestContext.get();
                // 查看凭证内容
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId("eafc_voucher_details");
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setStatus(OperationStatus.VIEW);
                if (borrowUserId != null) {
                    billShowParameter.setCustomParam("PARAM_WATERMASK_USER", borrowUserId);
                }
                // The voucher view receives the clicked row's key wrapped in a one-element list.
                billShowParameter.setCustomParam("voucherId", Arrays.asList(listSelectedRow.getPrimaryKeyValue()));
                this.getView().showForm(billShowParameter);
                break;
            default:
        }
    }
}
