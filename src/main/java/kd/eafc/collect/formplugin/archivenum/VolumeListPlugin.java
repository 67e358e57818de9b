/*
 * Runs a list of volume records whose behaviour depends on custom parameters passed in when the
 * list opens: "menu", "selectdata", "orgId", "arcOrgId", "parentViewId", "billstatus",
 * "CUS_USE_ORGS" and "isStorageOut". setFilter narrows the query by these parameters, and
 * filterContainerInit pins the organization filter columns to the passed ids. afterCreateNewData
 * shows the toolbar buttons that fit the menu mode. Toolbar clicks archive the selected volumes
 * through a modal process form, start an appraisal, or return the selected keys to the parent view
 * when the list acts as a picker. A row click loads that volume's catalogue files into a panel of
 * the parent view.
 */
package kd.eafc.collect.formplugin.archivenum;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.QueryBillDataCountEvent;
import kd.bos.list.events.QueryBillDataCountListener;
import kd.bos.list.events.QueryRealCountEvent;
import kd.bos.list.events.QueryRealCountListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.service.OpenCommonFormService;
import kd.eafc.common.service.impl.OpenCommonFormServiceImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements both count listener interfaces; of their callbacks, only the real-count one acts on
 * its value, and all it does is print it.
 */
public class VolumeListPlugin extends AbstractCommonListPlugin implements QueryRealCountListener ,
        QueryBillDataCountListener{

    /**
     * Toolbar item keys: QUIT closes the parent view, PUT_IN_STORGE archives, PUT_IN_APPRAISAL
     * starts an appraisal, PUT_IN_OK returns the selection, and afterCreateNewData toggles these
     * together with EXPORT and REFRESH.
     */
    private static final String QUIT = "eafc_baritemap1";
    private static final String REFRESH = "eafc_baritemap";
    private static final String PUT_IN_STORGE = "eafc_baritemap2";
    private static final String EXPORT = "eafc_baritemap3";
    private static final String PUT_IN_APPRAISAL = "eafc_baritemap4";
    private static final String PUT_IN_OK = "eafc_baritemap5";

    /**
     * Only when both selectdata and orgId are passed does each common filter column whose field
     * name contains "org" get orgId as its default. A combo column's items are also cut down to
     * the one whose value equals orgId. filterArcOrg then runs on the same columns with arcOrgId,
     * so its default is the one left in place.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs contInitEvent) {
        super.filterContainerInit(contInitEvent);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object selectdata = formShowParameter.getCustomParam("selectdata");
        Object orgId = formShowParameter.getCustomParam("orgId");
        if ((null != selectdata)&&(null != orgId)){
            List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                if (filterColumn.getFieldName().contains("org")|| filterColumn.getFieldName().contains("eafc_org")){
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn)filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // A column with no combo items keeps only the default set above.
                        if (comboItemList.isEmpty()) {
                            continue;
                        } else {
                            List<ComboItem> filterItems = comboItemList.stream().filter((item) -> {
                                // Both sides go through Long.parseLong, so a non-numeric item
                                // value or id throws NumberFormatException. Example: orgId 100
                                // keeps only the item whose value is "100".
                                return Long.parseLong(item.getValue()) == Long.parseLong(orgId+"");
                            }).collect(Collectors.toList());
                            common.setComboItems(filterItems);
                        }
                    }
                }
            }
        }
        filterArcOrg(contInitEvent);

    }

    /**
     * Works like the org pass in filterContainerInit, but takes its id from arcOrgId and is still
     * gated on selectdata. It runs after that pass, so it filters items that have already been
     * narrowed: with orgId 100 and arcOrgId 200, no item survives both passes.
     */
    public void filterArcOrg(FilterContainerInitArgs contInitEvent){
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if ((null != selectdata)&&(null != orgId)){
            List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
            for (FilterColumn cFilterColumn : commonFilterColumns) {
                if (cFilterColumn.getFieldName().contains("org")){
                    cFilterColumn.setDefaultValue(String.valueOf(orgId));
                    if (cFilterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn)cFilterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        if (comboItemList.isEmpty()) {
                            continue;
                        } else {
                            List<ComboItem> filterItems = comboItemList.stream().filter((item) -> {
                                return Long.parseLong(item.getValue()) == Long.parseLong(orgId+"");
                            }).collect(Collectors.toList());
                            common.setComboItems(filterItems);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billlistap = this.getView().getControl("billlistap");
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Selecting row index 0 after binding gives the list a focused row as soon as it opens;
        // with no rows there is nothing to select.
        BillList billList = (BillList)this.getView().getControl("billlistap");
        if (billList != null) {
            billList.selectRows(0);
        }
    }

    /**
     * With no "menu" parameter no custom filter is added at all, including the business-number
     * exclusion and the organization limits further down.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object menu = formShowParameter.getCustomParam("menu");
        if(null==menu){
            return;
        }

        Object isStorageOut = formShowParameter.getCustomParam("isStorageOut");
        // isStorageOut limits the storage status to its string form and the entity status to the
        // VAR_2 or VAR_3 values.
        if(null!=isStorageOut){
            e.addCustomQFilter(new QFilter("fpy_storage_status","=",isStorageOut.toString()));
            e.addCustomQFilter(new QFilter("eafc_eafc_eafc_entity_status","in", Arrays.asList(EafcVolumeConstant.EafcEafcEntityStatus.VAR_2.getValue(), EafcVolumeConstant.EafcEafcEntityStatus.VAR_3.getValue())));
        }
        // The "search" mode shows only VAR_8 volumes, while "collect" shows volumes in status "2"
        // or "8"; any other menu value adds no status filter.
        if("search".equals(menu.toString())){
            e.addCustomQFilter(new QFilter("eafc_volume_stauts","=",EafcVolumeConstant.VolumeStauts.VAR_8.getValue()));
        }else if("collect".equals(menu.toString())){
            e.addCustomQFilter(new QFilter("eafc_volume_stauts","in",new String[]{"2","8"}));

        }
        // Volumes whose business number is DY, HD or FP are excluded whenever a menu is given.
        e.addCustomQFilter(new QFilter("eafc_eafc_business.number","not in", new String[]{"DY", "HD","FP"}));
        Object selectdata = formShowParameter.getCustomParam("selectdata");
        Object orgId = formShowParameter.getCustomParam("orgId");
        // The cast requires a JSONArray; a parameter of any other type throws ClassCastException.
        JSONArray useOrgs = (JSONArray) formShowParameter.getCustomParam("CUS_USE_ORGS");
        // The single-org filter and the CUS_USE_ORGS list filter are independent checks, so both
        // can be added to the same query.
        if ((null != selectdata)&&(null != orgId)){
            e.addCustomQFilter(new QFilter("eafc_arcorg","=",orgId));
        }
        if (useOrgs != null && !useOrgs.isEmpty()) {
            e.addCustomQFilter(new QFilter("eafc_arcorg","in",useOrgs.toJavaList(Long.class)));
        }

    }

    /**
     * In "search" mode, EXPORT shows only when there is no parentViewId. Without selectdata, the
     * appraisal button shows and the select button hides; with it, the reverse. Quit, archive and
     * refresh stay hidden. "collect" mode shows exactly that last group and hides the other three.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object menu = formShowParameter.getCustomParam("menu");
        Object selectdata = formShowParameter.getCustomParam("selectdata");
        if(null==menu){
            return;
        }
        if("search".equals(menu.toString())){
            Object parentViewId = formShowParameter.getCustomParam("parentViewId");
            this.getView().setVisible(null==parentViewId,EXPORT);
            if(null==selectdata){
                this.getView().setVisible(true,PUT_IN_APPRAISAL);
                this.getView().setVisible(false,PUT_IN_OK);
            }else{
                this.getView().setVisible(false,PUT_IN_APPRAISAL);
                this.getView().setVisible(true,PUT_IN_OK);
            }
            this.getView().setVisible(false,QUIT,PUT_IN_STORGE,REFRESH);
        }else if("collect".equals(menu.toString())){
            this.getView().setVisible(false,EXPORT,PUT_IN_APPRAISAL,PUT_IN_OK);
            this.getView().setVisible(true,QUIT,PUT_IN_STORGE,REFRESH);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Closing happens on the parent view, so the parent's form actions are sent explicitly
        // after the close.
        if(StringUtils.equals(QUIT,evt.getItemKey())){ //退出
            this.getView().getParentView().close();
            this.getView().sendFormAction(this.getView().getParentView());
        }else if(StringUtils.equals(PUT_IN_STORGE,evt.getItemKey())){
            ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
            List<Object> volumeIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // If any selected volume has a status other than "2", the whole batch is rejected with
            // an error and nothing is opened.
            if (ORM.create().exists("eafc_volume", new QFilter("id", "in", volumeIds).and("eafc_volume_stauts", "!=", "2").toArray())){
                this.getView().showErrorNotification("存在不是可归档状态的案卷");
                return;
            }
            // Collects the ids of base bills linked to the selected volumes through
            // eafc_volume_relationid. The process form receives these, the volume ids and the
            // volume record type as custom parameters.
            QFilter qFilter = new QFilter("eafc_volume_relationid", "in", volumeIds);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_base_bill", "id", new QFilter[]{qFilter});
            List<Object> ids = new ArrayList<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
               Object id = dynamicObject.get("id");
               ids.add(id);
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setCustomParam("IDS",ids);
            fsp.setCustomParam("VOLUME_IDS",volumeIds);
            fsp.setCustomParam("RECORD_TYPE","RECORD_TYPE_VOLUME");
            fsp.setFormId("eafc_rs_process");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setShowTitle(true);
            this.getView().showForm(fsp);
            // The parent view's actions are sent as well, mirroring the quit branch.
            this.getView().sendFormAction(this.getView().getParentView());

        }else if(StringUtils.equals(PUT_IN_APPRAISAL,evt.getItemKey())){
            //addAppraisal 加入鉴定件
            addAppraisal(evt);
        }else if(StringUtils.equals(PUT_IN_OK,evt.getItemKey())){
            //选择
            selectData(evt);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs arg) {
        // Default hyperlink navigation is always cancelled. When opened from a parent view, links
        // work only if billstatus is "3"; otherwise the click does nothing.
        arg.setCancel(true);
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null!=parentViewId){
            String billstatus = (String)this.getView().getFormShowParameter().getCustomParam("billstatus");
            if(!"3".equals(billstatus)){
                return;
            }
        }
        String name = arg.getFieldName();
        // Only the shelf location column opens a form; a link in any other column shows a message
        // instead.
        if (StringUtils.equals(name, "eafc_shelf_location_obj_name")) {
            Object focusPkValue = getFocusRowPkId();//获取焦点行信息
            // The focused row's volume is loaded in full so its shelf location reference can be
            // read. A volume without one ends the click silently.
            DynamicObject eafcArchiveBox = BusinessDataServiceHelper.loadSingle(focusPkValue, "eafc_volume");
            DynamicObject eafcShelfLocationObj = eafcArchiveBox.getDynamicObject("eafc_shelf_location_obj");
            if (eafcShelfLocationObj == null) {
                return;
            }
            OpenCommonFormService openCommonFormService = new OpenCommonFormServiceImpl();
            openCommonFormService.openShelfLocationForm(this,eafcArchiveBox);

        } else {
            this.getView().showMessage("数据原因,跳转失败!");
        }
    }

    /**
     * 鉴定功能
     */
    private void addAppraisal(ItemClickEvent evt) {

        // An empty selection does nothing. When opened from a parent view, the selected keys go
        // back to the parent and this list closes; otherwise an appraisal form opens in a new
        // window with dimension "1" and the keys as "additems".
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)){
            return;
        }
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null!=parentViewId){
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            this.getView().returnDataToParent(primaryKeyValues);
            this.getView().close();
        }else{
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId("eafc_appraise_info");
            bsp.getOpenStyle().setShowType(ShowType.NewWindow);
            bsp.setShowTitle(true);
            bsp.setCustomParam("eafc_dimension","1");
            bsp.setCustomParam("additems",selectedRows.getPrimaryKeyValues());
            this.getView().showForm(bsp);

        }

    }

    private void selectData(ItemClickEvent evt) {

        // Acts only when there is a parentViewId: it returns the selected primary keys to the
        // parent and closes. Without a parent, the click has no effect.
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)){
            return;
        }
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null!=parentViewId){
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            this.getView().returnDataToParent(primaryKeyValues);
            this.getView().close();
        }

    }

    /**
     * Each clicked row opens the catalogue file list in the parent view's eafc_eafc_flexpanelap
     * panel. The list is opened in lookup mode with the volume's primary key as "volumeId", and
     * the parent's actions are sent because the form is shown on that view.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        if(null!=currentListSelectedRow){
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId("eafc_cataloguefile_inh");

            lsp.getOpenStyle().setShowType(ShowType.InContainer) ;
            // 这里的panelap就是你要打开的面板标识
            lsp.getOpenStyle().setTargetKey("eafc_eafc_flexpanelap");
            Map<String, Object> stringObjectMap = new HashMap<>();
            stringObjectMap.put("volumeId",currentListSelectedRow.getPrimaryKeyValue());
            lsp.setCustomParams(stringObjectMap);
            lsp.setShowTitle(false);
            lsp.setHasRight(true);
            lsp.setLookUp(true);
            this.getView().getParentView().showForm(lsp);
            this.getView().sendFormAction(this.getView().getParentView());
        }

    }

    @Override
    public void expandClick(ListExpandEvent e) {
        super.expandClick(e);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject rowData = e.getRowData();
        rowData.getLong("id");
    }


    /**
     * Prints the real count to standard output and leaves the event unchanged.
     */
    @Override
    public void queryRealCount(QueryRealCountEvent evt) {
        int realcount = evt.getRealcount();
        System.out.println(realcount);
    }

    @Override
    public void queryBillDataCount(QueryBillDataCountEvent evt) {
        evt.getBillDataCount();
    }
}
