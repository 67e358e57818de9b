/*
 * Runs a list page of archive volumes. Toolbar items, row operations and hyperlinks open the forms
 * for adding, editing, assembling, archive registration, box loading, printing and deletion. Each
 * of those forms carries a close-callback id, and closedCallBack refreshes the list when one of
 * them returns. Most lifecycle events are also passed to a VoucherTidyDyFormChildrenHandle built
 * over the current view and model; while that handle reports it is running, it supplies the filter
 * and the column and button visibility. Reverse archiving takes two passes through
 * beforeDoOperation, linked by a page-cache flag that confirmCallBack sets. Subclasses supply the
 * volume form id and the input form type.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.CanArchivedService;
import kd.eafc.collect.servicehelper.CanArchivedFactory;
import kd.eafc.collect.servicehelper.FormalArchiveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.handle.ShelfOnOffFormChildrenHandle;
import kd.eafc.common.handle.VoucherTidyDyFormChildrenHandle;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 档案系统-凭证组卷列表 公共父类
 */
public abstract class AbstractVoucherVolumeListPlugin extends AbstractCommonListPlugin implements BeforePackageDataListener,
        AfterBindDataListener {

    /**
     * Close-callback id for the modal add, edit and view volume form opened by eafc_add and
     * openVoucherVolume; closedCallBack refreshes the list when it comes back.
     */
    protected static final String VOLUME_LIST_OPEN_TAB = "VOLUME_LIST_OPEN_TAB";
    /**
     * Close-callback id for the assembly tab opened by showVolumeForm; its return also triggers a
     * list refresh.
     */
    protected static final String VOLUME_DEAL_CLOSE_TAB = "VOLUME_DEAL_CLOSE_TAB";
    /**
     * Close-callback id for the eafc_rs_process form opened by showRsProcessForm, for both archive
     * registration and viewing a registration.
     */
    protected static final String RS_FORM_CLOSE_TAB = "RS_FORM_CLOSE_TAB";

    /**
     * Custom show-parameter key holding a business type number. preOpenForm uses it for the
     * caption, setFilter uses it to restrict rows, and eafc_add passes it on to the new volume
     * form.
     */
    public static final String MENU_FILTER_BUSINESS = "MENU_FILTER_BUSINESS";

    /**
     * This form id also serves as the close-callback id for both box forms ("new" and
     * "specified"), so the same constant appears as a case label in closedCallBack.
     */
    private static final String BOX_INFO_FORM_ID = "eafc_voucher_box_edit";

    /**
     * Confirm id shared by both prompts in confirmDelete; confirmCallBack runs the platform delete
     * operation on eafc_volume when the answer is Yes.
     */
    private static final String DELETE_VOLUME_CALLBACK_ID = "DELETE_VOLUME_CALLBACK_ID";

    private static final String CONFIRM_DELETE_ARCHIVE_CACHE = "CONFIRM_DELETE_ARCHIVE_CACHE";
    /**
     * Confirm id of the reverse-archive prompt. On Yes, confirmCallBack sets
     * CONFIRM_REVERSE_ARCHIVE_CACHE to "true" and invokes reverse_archive again.
     */
    private static final String REVERSE_ARCHIVE_CALLBACK_ID = "REVERSE_ARCHIVE_CALLBACK_ID";
    /**
     * Page-cache flag that lets the second pass of reverse_archive through beforeDoOperation run
     * without prompting; that pass resets it to "false".
     */
    private static final String CONFIRM_REVERSE_ARCHIVE_CACHE = "CONFIRM_REVERSE_ARCHIVE_CACHE";

    /**
     * Confirm id for the quick-archive question. Both wordings of the question use it, and
     * confirmCallBack decides the actual path after Yes.
     */
    private static final String TO_QUICK_ARCHIVE_QES_CALLBACK = "TO_QUICK_ARCHIVE_QES_CALLBACK";

    /**
     * Confirm id of the cannot-archive result dialog; confirmCallBack has no branch for it, so
     * closing the dialog only dismisses it.
     */
    private static final String TO_QUICK_ARCHIVE_ERROR_CALLBACK = "TO_QUICK_ARCHIVE_ERROR_CALLBACK";

    @Override
    public void setView(final IFormView formView) {
        super.setView(formView);
        // 加载自定义菜单变量：名称、环境
        VoucherTidyDyFormChildrenHandle.setView(formView);
    }

    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 加载自定义菜单变量：名称、环境
        VoucherTidyDyFormChildrenHandle.preOpenForm(e);

        // When a business number is passed in, the caption becomes "整理案卷-" plus the name of the
        // first matching business type. A blank parameter or no match leaves the caption
        // unchanged.
        final String filterBusiness = (String)e.getFormShowParameter().getCustomParam(MENU_FILTER_BUSINESS);
        if (StringUtil.isNotBlank(filterBusiness)) {
            final DynamicObjectCollection query =
                QueryServiceHelper.query("eafc_business_type", "name", new QFilter("number", "=", filterBusiness).toArray());
            if (!query.isEmpty()) {
                e.getFormShowParameter().setCaption("整理案卷-" + query.get(0).getString("name"));
            }
        }
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);

        // The helper resolves the TIDY_MENU category entries; it is used below to turn the unique
        // id from the show parameter into a menu entry with a business number.
        final TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"TIDY_MENU"});

        final VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        voucherTidyDyFormChildrenHandle.beforeBindData(e);
        // This branch applies only when the list is hosted by the tidy menu handle. The shelf
        // on/off hiding below is reached only when the handle is not running.
        if (voucherTidyDyFormChildrenHandle.getIsRun()) {
            // The unique id is read from the nested show parameter of this form's show parameter,
            // not from the form's own custom params.
            final String uniqueId = (String)getView().getFormShowParameter().getShowParameter().getCustomParam("FILTER_UNIQUE_ID_CACHE");
            // 缓存需要隐藏的列
            PageUtils.putPageCacheSer(getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE", Arrays.asList("eafc_volume_stauts"));

            final TidyMenuTreeCategoryDto enumByName = helper.getTidyMenuTreeTipEnumByName(uniqueId);
            final String filterBusiness = enumByName.getBusNum();
            // 获取档案业务对应的纸质档案管理方式 0 卷 1 盒 2 件
            String paperManageMode = CategoryManagerHelper.getPaperManageMode(filterBusiness);
            // Paper management mode "2" (per item, per the comment above) has no boxes, so the
            // new-box and unbind-box buttons are hidden.
            if("2".equals(paperManageMode)){
                getView().setVisible(Boolean.FALSE, "eafc_load_new_box", "eafc_unbind_box");
            }
            // When the parent is the tidy dy form, new-box loading and remove-storage are also
            // hidden; eafc_load_new_box can be hidden by both checks without conflict.
            if ("eafc_voucher_tidy_dy_form".equals(getView().getParentView().getFormShowParameter().getFormId())) {
                getView().setVisible(Boolean.FALSE, "eafc_load_new_box", "eafc_remove_storage");
            }
            final BillList billList = getView().getControl("billlistap");
            billList.getListFieldsControlColumns();
            final List<IListColumn> columns = billList.getShowListColumns();
            // Walks the columns currently shown and hides the box number column in per-item mode;
            // every other column keeps its visibility.
            for (IListColumn column : columns) {
                String fieldName = column.getListFieldKey();
                // 纸质档案管理方式为件时，隐藏  盒号
                if("2".equals(paperManageMode) && "eafc_boxnumber".equals(fieldName)) {
                    column.setVisible(0);
                }
            }
        } else if (getView().getParentView() != null
                && "eafc_shelf_on_off".equals(getView().getParentView().getFormShowParameter().getFormId())) {
            getView().setVisible(Boolean.FALSE, "eafc_quick_archive_qes", "eafc_print_box_cover", "eafc_bar_reverse_archive",
                "eafc_confirm_delete", "fpy_print_volume");
        }
    }

    @Override
    public void afterBindData(final EventObject evt) {
        super.afterBindData(evt);
        // A new handle is built on every event over the same view and model, so this class keeps
        // no handle state between events.
        final VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        voucherTidyDyFormChildrenHandle.afterBindData(evt);
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        voucherTidyDyFormChildrenHandle.registerListener(e);
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);

        // The handle sees every item click first; this class's own dispatch on the item key
        // follows for all keys.
        final VoucherTidyDyFormChildrenHandle handle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        handle.itemClick(evt);

        final String key = evt.getItemKey();

        // The business number is read once here but only the eafc_add branch uses it.
        final String filterBusiness = (String)getView().getFormShowParameter().getCustomParam(MENU_FILTER_BUSINESS);
        if ("eafc_volume".equals(key)) {
            // Assembly needs exactly one selected row: none gives "请先选择数据再组卷!" and more than one
            // gives "只能编辑一个卷!" before showVolumeForm is reached.
            final ListSelectedRowCollection selectedRows = ((ListView)this.getView()).getSelectedRows();
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification("请先选择数据再组卷!");
                return;
            }
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification("只能编辑一个卷!");
                return;
            }
            showVolumeForm(selectedRows);
        } else if ("eafc_add".equals(key)) {
            // Opens the subclass's volume form as a 1366x768 modal in add-new status. It passes
            // the input type and business number, and closing it refreshes this list.
            final BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(getVolumeFormId());
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            billShowParameter.setCustomParam("PARAMS_INPUTTYPE", "eafc_voucher_volume_list_add");
            billShowParameter.setCustomParam("PARAMS_INPUTBUSINESS", filterBusiness);
            final StyleCss styleCss = new StyleCss();
            styleCss.setHeight("768");
            styleCss.setWidth("1366");
            billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            billShowParameter.setCloseCallBack(new CloseCallBack(this, VOLUME_LIST_OPEN_TAB));
            this.getView().showForm(billShowParameter);
        } else if ("eafc_edit".equals(key)) {
            // Editing also requires exactly one row. The primary key is cast to Long, and
            // openVoucherVolume checks the status before the form opens.
            final ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                this.getView().showTipNotification("请选择要编辑的数据");
                return;
            }
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification("只能选择一条数据进行编辑");
                return;
            }
            final ListSelectedRow listSelectedRow = selectedRows.get(0);
            final Long id = (Long)listSelectedRow.getPrimaryKeyValue();
            openVoucherVolume(id, OperationStatus.EDIT);
        } else if ("eafc_archive".equals(key)) {
            // Type 1 means archive registration; checkRsProcess applies the empty-volume and
            // status checks before the process form opens.
            final ListSelectedRowCollection selectedRows = this.getSelectedRows();
            showRsProcessForm(selectedRows, 1);
        } else if ("eafc_load_new_box".equals(key)) {
            // "new" opens a new-box bill and "specified" opens a filtered list of existing boxes;
            // both go through the same selection checks in volumeLoadingBox.
            volumeLoadingBox("new");
        } else if ("eafc_load_specified_box".equals(key)) {
            volumeLoadingBox("specified");
        } else if ("eafc_unbind_box".equals(key)) {
            volumeUnbindBox();
        } else if ("eafc_print_box_cover".equals(key)) {
            // 打印
            printVolumeBox("eafc_volume_prt");
        } else if ("eafc_print_box_ridge".equals(key)) {
            // 打印脊柱面
            printVolumeBox("eafc_volume_ridge_prt");
        } else if ("eafc_quick_archive_qes".equals(key)) {
            // checkRsProcess returns an empty list after it has already shown its own tip, so an
            // empty result just ends the click.
            final ListSelectedRowCollection selectedRows = this.getSelectedRows();
            final List<Object> volumeIds = checkRsProcess(selectedRows, 1);
            if (volumeIds.isEmpty()) {
                return;
            }

            // 系统参数开启时，先校验来源系统是否允许正式归档
            if (ConfigHelper.getSysConfig("eafc_archive_check")) {
                // The service is looked up by the key "EAS". A null result is treated as a failed
                // call; a non-empty array lists failing groups and goes to showCantArchiveInfo.
                final CanArchivedService canArchivedService = (CanArchivedService)CanArchivedFactory.getService("EAS");
                final JSONArray result = canArchivedService.isCanArchived(volumeIds);
                if (null == result) {
                    this.getView().showErrorNotification("请求是否允许正式归档接口失败，请检查接口配置或者重试");
                    return;
                }
                if (result.size() > 0) {
                    showCantArchiveInfo(volumeIds, result);
                    return;
                }
            }

            // 系统参数未开启正式归档申请时直接归档登记；开启时生成正式归档申请
            if (!ConfigHelper.getSysConfig("fpy_eafc_formal_archive")) {
                // 确认是否归档
                final ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(TO_QUICK_ARCHIVE_QES_CALLBACK, this);
                this.getView().showConfirm("已选择" + volumeIds.size() + "份案卷，是否确认归档？", MessageBoxOptions.YesNo, callBackListener);
            } else {
                final ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(TO_QUICK_ARCHIVE_QES_CALLBACK, this);
                this.getView().showConfirm(
                    "已选择" + volumeIds.size() + "条数据进行归档，确认后系统将按照归档组织，机构问题，分类维度自动生成正式归档申请，请在【收集整理-正式归档处理-正式归档申请】中进行审核！",
                    MessageBoxOptions.YesNo, callBackListener);
            }
        } else if ("eafc_confirm_delete".equals(key)) {
            confirmDelete();
        } else if ("eafc_remove_storage".equals(key)) {
            final ListSelectedRowCollection selectedRows = this.getSelectedRows();
            this.removeStorage(selectedRows);
        }
    }

    /**
     * Builds the failure details as one line "number_name，message；" per volume in each failing
     * group. For example, a group {volumeIds:[10,11], errorMsg:"X"} yields two lines, one for
     * volume 10 and one for volume 11, both ending with X. A volume listed in two groups gets two
     * lines.
     */
    protected void showCantArchiveInfo(List<Object> volumeIds, JSONArray result) {
        StringBuilder info = new StringBuilder();

        // Number and name of all candidate volumes are fetched in one query; each result group
        // then filters this collection in memory.
        DynamicObjectCollection queryVolumeObjs =
            QueryServiceHelper.query("eafc_volume", "id,eafc_eafc_volume,eafc_volume_name", new QFilter[] {new QFilter("id", "in", volumeIds)});
        StringBuilder infoItemsSb = new StringBuilder();
        result.forEach(resultItem -> {
            JSONObject resultItemObj = (JSONObject)resultItem;
            // Each failing group names the volumes holding its files; each of them gets the group's
            // message line.
            JSONArray groupVolumeIds = resultItemObj.getJSONArray("volumeIds");
            String errorMsg = resultItemObj.getString("errorMsg");
            queryVolumeObjs.stream()
                .filter(obj -> groupVolumeIds.contains(obj.getLong("id")))
                .forEach(volumeObj -> {
                    String volumeNo = volumeObj.getString("eafc_eafc_volume");
                    String volumeName = volumeObj.getString("eafc_volume_name");
                    infoItemsSb.append(volumeNo).append("_").append(volumeName).append("，").append(errorMsg).append("；").append("\n");
                });
        });
        // The fixed sentence is the dialog's main message and the collected lines are its detail
        // text, shown with only an OK button and the Fail style.
        info.append("很抱歉！ 以下数据无法正式归档，请先从来源系统重新执行归档操作或重新选择归档数据！");
        final ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(TO_QUICK_ARCHIVE_ERROR_CALLBACK, this);
        this.getView().showConfirm(info.toString(),
            infoItemsSb.toString(),
            MessageBoxOptions.OK,
            ConfirmTypes.Fail,
            callBackListener);
    }

    /**
     * Clears storage for the selected volumes in two stages: first the base bills whose
     * eafc_volume_relationid points at a selected volume, then the volume records. Both get entity
     * status VAR_1 of their own constant enums.
     */
    private void removeStorage(ListSelectedRowCollection rows) {
        if (rows.isEmpty()) {
            getView().showTipNotification("请勾选需要移除库房的数据");
            return;
        }
        // Keys are parsed via toString, so both Long and numeric string keys become Long; a
        // non-numeric key would throw NumberFormatException.
        List<Long> volumeIds = Arrays.stream(rows.getPrimaryKeyValues())
            .map(item -> Long.parseLong(item.toString())).collect(Collectors.toList());
        QFilter qFilterBill = new QFilter("eafc_volume_relationid", "in", volumeIds);
        DynamicObject[] volumeBills = BusinessDataServiceHelper.load("eafc_base_bill",
                "id,eafc_entity_status,id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,"
                        + "eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,"
                        + "eafc_remove_reason,eafc_sign_status,eafc_entity_status",
                new QFilter[] {qFilterBill});

        Arrays.stream(volumeBills).forEach(item ->
                item.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_1.getValue())
        );
        // The base bills are handed to VolumeUtil.syncBaseBillData after the status change rather
        // than saved here; the volumes below are saved with SaveServiceHelper.update.
        VolumeUtil.syncBaseBillData(volumeBills);
        QFilter qFilterVolume = new QFilter("id", "in", volumeIds);
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_eafc_eafc_entity_status",
                new QFilter[] {qFilterVolume});
        Arrays.stream(volumes).forEach(volume -> volume.set("eafc_eafc_eafc_entity_status", EafcVolumeConstant.EafcEafcEntityStatus.VAR_1.getValue()));
        SaveServiceHelper.update(volumes);
        // The list is refreshed before the success toast, so the changed statuses show at once.
        getView().invokeOperation("refresh");
        getView().showSuccessNotification("移除成功");
    }

    @Override
    public void initialize() {
        super.initialize();
        // 加载自定义菜单变量：名称、环境
        final VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        voucherTidyDyFormChildrenHandle.initialize();

        // Registering this plugin on billlistap is what makes beforePackageData and the
        // AfterBindDataEvent overload of afterBindData run for this list.
        final BillList billlistap = getControl("billlistap");
        billlistap.addBeforePackageDataListener(this);
        billlistap.addAfterBindDataListener(this);
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);

        // At most one filter source applies. The tidy menu handle wins, then the shelf on/off
        // handle, and only when neither runs is the business-number filter added.
        if (VoucherTidyDyFormChildrenHandle.getIsRun(getView().getFormShowParameter())) {
            final VoucherTidyDyFormChildrenHandle handle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
            handle.setFilter(e);
            return;
        } else if (ShelfOnOffFormChildrenHandle.getIsRun(getView().getFormShowParameter())) {
            final ShelfOnOffFormChildrenHandle handle = new ShelfOnOffFormChildrenHandle(getView(), getModel());
            handle.setFilter(e);
            return;
        }
        final String filterBusiness = (String)getView().getFormShowParameter().getCustomParam(MENU_FILTER_BUSINESS);
        if (StringUtil.isNotBlank(filterBusiness)) {
            // Restricts rows to the business type with the given number and leaves out volume
            // status "8"; a blank parameter adds no filter.
            e.addCustomQFilter(new QFilter("eafc_eafc_business.number", "=", filterBusiness)
                .and("eafc_volume_stauts", "not in", Arrays.asList("8")));
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        final VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        voucherTidyDyFormChildrenHandle.afterCreateNewData(e);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        final VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        voucherTidyDyFormChildrenHandle.filterContainerSearchClick(args);
    }

    @Override
    protected void reload() {
        super.reload();
    }

    /**
     * Opens the registration process form for the selected volumes. type 1 registers and type 2
     * views an existing registration. The form receives the base bill ids linked to the volumes as
     * IDS, the volume ids as VOLUME_IDS and the record type RECORD_TYPE_VOLUME.
     */
    protected void showRsProcessForm(ListSelectedRowCollection selectedRows, int type) {
        final List<Object> volumeIds = checkRsProcess(selectedRows, type);
        // The null check matches the contract of checkRsProcess, which returns an empty list after
        // showing its message.
        if (volumeIds == null || volumeIds.isEmpty()) {
            return;
        }

        final QFilter qFilter = new QFilter("eafc_volume_relationid", "in", volumeIds);
        final DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load("eafc_base_bill", "id", new QFilter[] {qFilter});
        List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        final FormShowParameter fsp = new FormShowParameter();
        // Only the first selected volume is loaded. Its eafc_record_pk is passed as rsId only when
        // viewing (type 2) and only when non-zero, so a volume without a record opens the form
        // without rsId.
        DynamicObject volumeObj =
            BusinessDataServiceHelper.loadSingle(volumeIds.get(0), "eafc_volume", "eafc_record_pk");
        if (2 == type) {
            long recordPk = volumeObj.getLong("eafc_record_pk");
            if (recordPk != 0) {
                fsp.setCustomParam("rsId", recordPk);
            }
        }

        fsp.setCustomParam("IDS", ids);
        fsp.setCustomParam("VOLUME_IDS", volumeIds);
        fsp.setCustomParam("RECORD_TYPE", "RECORD_TYPE_VOLUME");
        fsp.setFormId("eafc_rs_process");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, RS_FORM_CLOSE_TAB));
        fsp.setShowTitle(true);
        this.getView().showForm(fsp);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Validates the selection for registration. It shows a message and returns an empty list
     * (never null) on failure, and returns the primary keys on success. For type 1, every volume
     * must be non-empty and in status "2", awaiting archiving per the tip. For any other type,
     * every volume must be in status "3", the archiving-in-progress state per the error.
     */
    private List<Object> checkRsProcess(ListSelectedRowCollection selectedRows, int type) {
        final List<Object> nullRet = new ArrayList<>();
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification("请选择要登记归档的数据");
            return nullRet;
        }
        // Primary keys are collected unchecked as Object; later code casts them to Long, so the
        // list's keys are expected to be Long.
        @SuppressWarnings("unchecked")
        final List<Object> volumeIds =
            selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        if (1 == type) {
            // The empty-volume check runs one VolumeUtil call per selected id and stops at the
            // first empty volume, before the single status query.
            for (Object volumeId : volumeIds) {
                if (VolumeUtil.isEmptyVolume((Long)volumeId)) {
                    this.getView().showTipNotification("选择案卷存在空卷,不可登记归档");
                    return nullRet;
                }
            }

            final String[] filterVolumeStatus = {"2"};
            // The exists query asks whether any selected id has a status outside the allowed set.
            // For example, ids 5 (status "2") and 6 (status "3") with type 1 match on id 6, show
            // the tip and return empty.
            if (ORM.create().exists("eafc_volume",
                    new QFilter("id", "in", volumeIds).and("eafc_volume_stauts", "not in", filterVolumeStatus).toArray())) {
                this.getView().showTipNotification("请选择待归档的案卷进行登记归档");
                return nullRet;
            }
        } else {
            final String[] filterVolumeStatus = {"3"};
            if (ORM.create().exists("eafc_volume",
                    new QFilter("id", "in", volumeIds).and("eafc_volume_stauts", "not in", filterVolumeStatus).toArray())) {
                this.getView().showErrorNotification("存在不是归档中状态的案卷");
                return nullRet;
            }

        }

        final StringBuffer errorMsg = new StringBuffer();
        return volumeIds;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String optKey = args.getOperateKey();
        // Both reverse archiving and quick archiving change volume status, so the list is reloaded
        // after either operation.
        if ("reverse_archive".equals(optKey)) {
            PageUtils.refreshList((IListView)this.getView());
        }
        if ("quick_volume_archive".equals(optKey)) {
            PageUtils.refreshList((IListView)this.getView());
        }
    }

    /**
     * 跳入组卷界面
     *
     * @param selectedRows 选中的案卷行
     */
    protected void showVolumeForm(final ListSelectedRowCollection selectedRows) {
        @SuppressWarnings("unchecked")
        final List<Long> rsIds = selectedRows.stream().map(v -> (Long)v.getPrimaryKeyValue()).collect(Collectors.toList());
        final String[] filterVolumeStatus = {"1", "2", "7"};
        QueryServiceHelper.exists("eafc_volume", new QFilter("id", "in", rsIds).and("eafc_volume_stauts", "in", filterVolumeStatus).toArray());

        // The id is turned into a string so it can be compared with the FORM_DEAL_VOLUME_ID string
        // kept in each open tab's page cache.
        final String volumeId = rsIds.get(0) + "";

        final IFormView thisView = this.getView();
        final IFormView parentView = thisView.getParentView();

        // Inside the collect app home, the main sub-tab container is scanned for a tab whose view
        // already handles this volume. When one is found, the method returns without opening a
        // second tab.
        if (null != parentView && "eafc_collect_apphome".equals(parentView.getEntityId())) {
            final Tab submaintab = parentView.getControl("_submaintab_");
            // tabPage获取主选项卡中所有标签页
            final List<Control> tabContList = submaintab.getItems();
            // 遍历标签页
            for (Control tabCont : tabContList) {
                final TabPage tabPage = (TabPage)tabCont;
                final String key = tabCont.getKey();
                // 获取标签页视图
                final IFormView view = thisView.getView(key);
                if (null != view) {
                    final String tmpVolumeId = view.getPageCache().get("FORM_DEAL_VOLUME_ID");
                    final String proName = view.getPageCache().get("FORM_DEAL_PAGE_NAME");
                    if (StringUtil.equals(volumeId, tmpVolumeId)) {
                        final String currentTabId = submaintab.getCurrentTab();
                        // 找到此案卷对应的处理页面
                        return;
                    }
                }
            }
        }

        // Only the first loaded volume supplies the caption and business number; if no volume is
        // found, nothing opens.
        final DynamicObject[] volumeDyObjs = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_volume_name,eafc_eafc_business",
            new QFilter("id", "in", rsIds).toArray());
        if (null == volumeDyObjs || volumeDyObjs.length == 0) {
            return;
        }
        final DynamicObject volumeDyObj = volumeDyObjs[0];
        String volumeName = volumeDyObj.getString("eafc_volume_name");

        // A non-blank name is cached in this list's page cache under FORM_DEAL_PAGE_NAME and used
        // as the tab caption. A blank name leaves the cache untouched and uses the caption "组卷".
        if (StringUtils.isNotBlank(volumeName)) {
            getView().getPageCache().put("FORM_DEAL_PAGE_NAME", volumeName + "");
        } else {
            volumeName = "组卷";
        }

        final FormShowParameter billShowParameter = new FormShowParameter();
        // The assembly tree form opens in a new main tab in edit status. It gets all selected ids,
        // the subclass input form type, the business number, the CUS_TYPE marker for editing from
        // this list and the first volume's id.
        billShowParameter.setFormId("eafc_voucher_tree_dyform");
        billShowParameter.setCaption(volumeName);
        // 主页签新标签页打开
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.EDIT);
        billShowParameter.setCustomParam("PARAMS_VOLUMEIDS", rsIds);
        billShowParameter.setCustomParam("PARAMS_INPUT_FORMTYPE", getInputFormType());
        billShowParameter.setCustomParam("bus_type", volumeDyObj.getString("eafc_eafc_business.number"));
        //中间列表过来
        billShowParameter.setCustomParam("CUS_TYPE", "CUS_TYPE_TREE_VOLUME_EDIT");
        billShowParameter.setCustomParam("CUS_ID", volumeDyObj.getPkValue());

        final CloseCallBack closeCallBack = new CloseCallBack(this, VOLUME_DEAL_CLOSE_TAB);
        billShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        final BillList billList = this.getControl("billlistap");
        final ListView view = (ListView)this.getView();

        // 被传入的值
        final String actionId = evt.getActionId();
        // Every known callback id just refreshes the list; any other action id falls to default
        // and does nothing here.
        switch (actionId) {
            case VOLUME_LIST_OPEN_TAB:
                PageUtils.refreshList((IListView)this.getView());
                break;
            case VOLUME_DEAL_CLOSE_TAB:
                PageUtils.refreshList((IListView)this.getView());
                break;
            case BOX_INFO_FORM_ID:
                PageUtils.refreshList((IListView)this.getView());
                break;
            case RS_FORM_CLOSE_TAB:
                PageUtils.refreshList((IListView)this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate)args.getSource();
        final String optKey = formOperate.getOperateKey();

        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // The open-form cases do not cancel the operation; they only open the matching form.
        // quick_volume_archive and delete pass through unchanged.
        switch (optKey) {
            // 组卷
            case "zu_volume_opt":
                this.showVolumeForm(listSelectedData);
                break;
            // 查看案卷
            case "view_volume_opt":
                // View and edit act on the first selected key only and do nothing when no key is
                // selected; both go through the status check in openVoucherVolume.
                final Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                if (primaryKeyValues.length > 0) {
                    final Long primaryKeyValue = (Long)primaryKeyValues[0];
                    openVoucherVolume(primaryKeyValue, OperationStatus.VIEW);
                }
                break;
            // 编辑 案卷
            case "edit_volume_opt":
                final Object[] primaryKeyValues1 = listSelectedData.getPrimaryKeyValues();
                if (primaryKeyValues1.length > 0) {
                    final Long primaryKeyValue = (Long)primaryKeyValues1[0];
                    openVoucherVolume(primaryKeyValue, OperationStatus.EDIT);
                }
                break;
            // 登记归档
            case "file_volume_opt":
                showRsProcessForm(listSelectedData, 1);
                break;
            // 查看登记归档
            case "file_view_volume_opt":
                showRsProcessForm(listSelectedData, 2);
                break;
            case "reverse_archive":
                // 选中的数据
                final Object[] primaryKeyValues2 = listSelectedData.getPrimaryKeyValues();
                final DynamicObjectCollection queryDyObj = QueryServiceHelper.query("eafc_volume", "eafc_volume_name",
                    new QFilter("id", "in", primaryKeyValues2).toArray());
                if (null == queryDyObj || queryDyObj.isEmpty()) {
                    getView().showTipNotification("选择的数据不存在!");
                    return;
                }
                String confirmReverse = getPageCache().get(CONFIRM_REVERSE_ARCHIVE_CACHE);
                // Two-pass flow. First pass: the flag is not "true", so the confirm box shows and
                // the operation is cancelled. After Yes, confirmCallBack sets the flag to "true"
                // and invokes reverse_archive again. That second pass skips the prompt and resets
                // the flag to "false", so the next click asks again.
                if (!Boolean.TRUE.toString().equals(confirmReverse)) {
                    // 防止重新拼接提示文本
                    String confirmTip = String.format("已选择%s个案卷，是否确定反归档", queryDyObj.size());
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(REVERSE_ARCHIVE_CALLBACK_ID, this);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        confirmCallBacks);
                    // 未确定直接取消
                    args.setCancel(true);
                } else {
                    // 已确定，不再弹框
                    getPageCache().put(CONFIRM_REVERSE_ARCHIVE_CACHE, Boolean.FALSE.toString());
                }
                break;
            case "quick_volume_archive":
                break;
            case "delete":
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        final String callBackId = evt.getCallBackId();
        final MessageBoxResult result = evt.getResult();
        if (REVERSE_ARCHIVE_CALLBACK_ID.equals(callBackId)) {
            // Setting the flag before invokeOperation matters, because the invoked reverse_archive
            // re-enters beforeDoOperation and reads the flag there.
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                getPageCache().put(CONFIRM_REVERSE_ARCHIVE_CACHE, Boolean.TRUE.toString());
                getView().invokeOperation("reverse_archive");
            }
        } else if (TO_QUICK_ARCHIVE_QES_CALLBACK.equals(callBackId)) {
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                // The setting is read again at answer time. When formal archive applications are
                // off, the quick_volume_archive operation runs and afterDoOperation then refreshes
                // the list.
                if (!ConfigHelper.getSysConfig("fpy_eafc_formal_archive")) { // 不开启
                    this.getView().invokeOperation("quick_volume_archive");
                } else {    // 开启申请
                    // 校验通过后再确认归档
                    final ListSelectedRowCollection selectedRows = this.getSelectedRows();
                    final List<Object> volumeIds = checkRsProcess(selectedRows, 1);
                    if (volumeIds.isEmpty()) {
                        return;
                    }
                    FormalArchiveServiceHelper formalArchiveServiceHelper = new FormalArchiveServiceHelper();
                    // A formal archive application is created for the checked volumes under the
                    // current request context, then the list is reloaded.
                    formalArchiveServiceHelper.createFormalArchive(RequestContext.get(), volumeIds);
                    PageUtils.refreshList((IListView)this.getView());
                }

            }
        } else if (DELETE_VOLUME_CALLBACK_ID.equals(callBackId)) {
            final ListSelectedRowCollection selectedRows = this.getSelectedRows();
            final Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                // The selected volumes are loaded by primary key and the platform delete operation
                // runs on eafc_volume. On failure, all error and validation messages are appended
                // to the toast.
                final DynamicObject[] queryDyObj = BusinessDataServiceHelper.load(primaryKeyValues,
                    EntityMetadataCache.getDataEntityType("eafc_volume"));
                final OperationResult operationResult =
                    OperationServiceHelper.executeOperate("delete", "eafc_volume", queryDyObj, OperateOption.create());
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification("拆卷成功");
                    PageUtils.refreshList((IListView)this.getView());
                } else {
                    this.getView().showErrorNotification("拆卷失败:" + operationResult.getAllErrorOrValidateInfo());
                }
            }
        }
    }

    /**
     * Intercepts two list hyperlinks. The volume number link opens the assembly tab for the
     * clicked row. The check result link opens the inspection details for the focused row.
     */
    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        final String fieldName = args.getFieldName();
        // The default hyperlink action is cancelled and a one-row selection is built, so
        // showVolumeForm acts only on the clicked row whatever else is ticked.
        if ("eafc_eafc_volume".equals(fieldName)) {
            // 先得到该对象的ID
            BillList billlistap = (BillList)this.getControl("billlistap");
            ListSelectedRow selectedRow = billlistap.getCurrentSelectedRowInfo();
            Long id = (Long)selectedRow.getPrimaryKeyValue();
            args.setCancel(true);
            final ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            listSelectedRows.add(selectedRow);
            showVolumeForm(listSelectedRows);
        } else if ("eafc_check_result".equals(fieldName)) {
            args.setCancel(true);
            final Object pkValue = this.getFocusRowPkId();
            final DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_volume");
            if (baseBill == null) {
                this.getView().showTipNotification("找不到当前单据信息");
                return;
            }
            // An eafc_inspect_detail of 0 means no detail record is linked, which the toast treats
            // as a passed inspection with nothing to show.
            Long detailPkValue = baseBill.getLong("eafc_inspect_detail");
            if (detailPkValue == 0L) {
                this.getView().showSuccessNotification("检测通过单据无详情展示");
                return;
            }
            final FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eafc_inspect_detail_tips");
            // 获取检测结果ID
            formShowParameter.setCustomParam("detailId", detailPkValue);
            // 获取案卷id
            formShowParameter.setCustomParam("rowId", pkValue);
            // 获取操作dom的pageId
            formShowParameter.setCustomParam("preListPage", this.getView().getPageId());
            // 类型是案卷
            formShowParameter.setCustomParam("fileType", "volume");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 确认删除
     */
    private void confirmDelete() {

        // Both prompts below share DELETE_VOLUME_CALLBACK_ID, so the deletion in confirmCallBack
        // runs the same way whichever wording was shown.
        final ListSelectedRowCollection selectedRows = this.getSelectedRows();
        final Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        DynamicObjectCollection queryDyObj = QueryServiceHelper.query("eafc_volume", "eafc_volume_name, eafc_box",
                new QFilter("id", "in", primaryKeyValues).toArray());
        if (null == queryDyObj || queryDyObj.isEmpty()) {
            getView().showTipNotification("选择的数据不存在!");
            return;
        }
        final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                DELETE_VOLUME_CALLBACK_ID, this);
        // The first volume with a non-zero box id switches to the prompt that also mentions
        // unbinding the box, and the loop stops there. If no volume is boxed, the generic
        // irreversible-delete prompt is shown.
        for (DynamicObject volume : queryDyObj) {
            long boxId = volume.getLong("eafc_box");
            if (boxId != 0) {
                this.getView().showConfirm("存在已装盒案卷，是否继续拆卷并同步解绑盒号？",
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                return;
            }
        }
        this.getView().showConfirm("删除选中记录后将无法恢复，确定要删除该记录吗？",
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * Opens the subclass volume form as a 1366x768 modal for one volume, in the given status. The
     * volume must have status "1", "2" or "5"; this check also blocks view_volume_opt, which uses
     * VIEW status. The id is set both as the form's pk and as PARAMS_ID.
     */
    protected void openVoucherVolume(final Long id, OperationStatus operationStatus) {
        FormMetadataCache.getFormConfig(getVolumeFormId());
        // 已经组卷的才能编辑
        final List<String> allowList = Arrays.asList("1", "2", "5");
        final QFilter qFilter = new QFilter("id", "=", id).and("eafc_volume_stauts", "in", allowList);
        if (!QueryServiceHelper.exists("eafc_volume", qFilter.toArray())) {
            getView().showTipNotification("当前案卷不可编辑");
            return;
        }

        final BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(getVolumeFormId());
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(operationStatus);
        billShowParameter.getCustomParams().put("PARAMS_INPUTTYPE", "eafc_voucher_volume_list_edit");
        billShowParameter.getCustomParams().put("PARAMS_ID", id);
        billShowParameter.setPkId(id);
        final StyleCss styleCss = new StyleCss();
        styleCss.setHeight("768");
        styleCss.setWidth("1366");
        billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, VOLUME_LIST_OPEN_TAB));

        this.getView().showForm(billShowParameter);
    }

    @Override
    public void beforePackageData(final BeforePackageDataEvent e) {
        super.beforePackageData(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        final VoucherTidyDyFormChildrenHandle handle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        handle.filterContainerInit(args);
    }

    /**
     * Runs after the list control binds data. When the tidy menu handle is running, the menu
     * entry's tab key selects a status value: eafc_tabpageap2 gives VAR_2, eafc_tabpageap3 gives
     * VAR_8 and any other tab gives "0". That value is passed to getOpKeyShowList for each row of
     * the bound query result.
     */
    @Override
    public void afterBindData(final AfterBindDataEvent evt) {
        super.afterBindData(evt);
        final VoucherTidyDyFormChildrenHandle handle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        handle.afterBindData(evt);
        if (handle.getIsRun()) {
            final TidyMenuTreeCategoryDto tipEnum = handle.getVoucherTidyTipEnum();

            String volumeStauts = "0";
            if ("eafc_tabpageap2".equals(tipEnum.getTabKey())) {
                volumeStauts = EafcVolumeConstant.VolumeStauts.VAR_2.getValue();
            } else if ("eafc_tabpageap3".equals(tipEnum.getTabKey())) {
                volumeStauts = EafcVolumeConstant.VolumeStauts.VAR_8.getValue();
            }

            final Control source = (Control)evt.getSource();
            final String key = source.getKey();
            if ("billlistap".equals(key)) {
                final BillList billlistap = this.getControl("billlistap");
                final DynamicObjectCollection queryColl = billlistap.getListModel().getQueryResult().getCollection();
                for (int i = 0; i < queryColl.size(); i++) {
                    DynamicObject dynamicObject = queryColl.get(i);

                    final String[] elementsToAdd = {"edit_volume_opt", "file_volume_opt", "view_volume_opt", "zu_volume_opt", "file_view_volume_opt"};
                    final ArrayList<String> elements = new ArrayList<>(Arrays.asList(elementsToAdd));
                    final List<String> opKeyHideList = getOpKeyShowList(i, volumeStauts);
                    elements.removeAll(opKeyHideList);
                }
            }
        }
    }

    /**
     * Maps a volume status value to a list of row operation keys. Only "2" yields an entry
     * (file_volume_opt); "1", "3", "5", "7" and every other value yield an empty list, and the row
     * index does not change the base result. Subclasses can override it to vary the keys per row
     * or status.
     */
    protected List<String> getOpKeyShowList(int row, String value) {
        final List<String> ret = new ArrayList<>();
        if ("1".equals(value)) {
            // nothing
        } else if ("2".equals(value)) {
            ret.add("file_volume_opt");
        } else if ("3".equals(value)
            || "7".equals(value)
            || "5".equals(value)) {
        }
        return ret;
    }

    /**
     * Loads the full selected volumes and checks them in order. The selection must be non-empty,
     * no volume may already have a box, all periods must fall in one month, and every status must
     * be VAR_8 or VAR_2. The first failing check shows a tip and stops; only then is the new-box
     * or box-list form opened.
     */
    private void volumeLoadingBox(final String type) {
        final List<DynamicObject> volumes = getSelectedRowsDataEntity();
        if (CollectionUtils.isEmpty(volumes)) {
            getView().showTipNotification("请选择数据");
            return;
        }
        // A volume counts as boxed when eafc_box is non-null and its id is non-zero; the tip lists
        // the volume numbers of all such volumes at once.
        final List<Object> validateResult =
                volumes.stream().filter(item -> item.get("eafc_box") != null && 0 != item.getLong("eafc_box"))
                        .map(item -> item.get("eafc_eafc_volume")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(validateResult)) {
            getView().showTipNotification("档案号为" + validateResult + "的案卷已装盒，请不要重复装盒");
            return;
        }

        // 属期格式化为yyyyMM格式按月分组
        Map<String, List<DynamicObject>> map = volumes.stream().collect(Collectors
                .groupingBy(item -> DateUtils.format(item.getDate("eafc_eafc_period"), "yyyyMM")));
        if (map.size() > 1) {
            getView().showTipNotification("不支持跨月装盒，请选择属期一致的数据");
            return;
        }

        final List<Object> collect = volumes.stream()
                .filter(item -> !EafcVolumeConstant.VolumeStauts.VAR_8.getValue().equals(item.get("eafc_volume_stauts"))
                        && !EafcVolumeConstant.VolumeStauts.VAR_2.getValue().equals(item.get("eafc_volume_stauts")))
                .map(item -> item.get("eafc_eafc_volume")).collect(Collectors.toList());
        if (collect.size() > 0) {
            getView().showTipNotification("档案号为" + collect + "的案卷状态不是待归档或已归档，不支持装盒");
            return;
        }
        // The "new" path opens the box bill in add-new status with boxAddType "volume" and the
        // selected volume ids; the new box form takes care of binding them.
        if ("new".equals(type)) {
            final BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(BOX_INFO_FORM_ID);
            showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("新增盒");
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("boxAddType", "volume");
            showParameter.setCustomParam("volumeIds", getSelectedRows().getPrimaryKeyValues());
            this.getView().showForm(showParameter);

        } else if ("specified".equals(type)) {
            // 按业务、年度、立卷机构过滤可装入的盒
            final ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(BOX_INFO_FORM_ID);
            showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));
            showParameter.setCaption("装入指定盒");

            final StyleCss styleCss = new StyleCss();
            styleCss.setHeight("768");
            styleCss.setWidth("1366");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("boxAddType", "volume");
            showParameter.setCustomParam("volumeIds", getSelectedRows().getPrimaryKeyValues());
            final ListFilterParameter filterParameter = new ListFilterParameter();
            // Only the first volume defines the box filter. Its eafc_year is expanded by
            // VolumeUtil into an inclusive start-to-end range, and the boxes shown must also match
            // its business type and archive organisation.
            final DynamicObject dynamicObject = volumes.get(0);
            final Date year = dynamicObject.getDate("eafc_year");
            final Date[] startAndEnd = VolumeUtil.getDateYearStartAndEnd(year);
            final QFilter filter =
                    new QFilter("eafc_business", "=", dynamicObject.getDynamicObject("eafc_eafc_business").getPkValue())
                            .and(new QFilter("eafc_year", ">=", startAndEnd[0]))
                            .and(new QFilter("eafc_year", "<=", startAndEnd[1]))
                            .and(new QFilter("eafc_arcorg", "=", dynamicObject.get("eafc_arcorg.id")));
            filterParameter.setFilter(filter);
            showParameter.setListFilterParameter(filterParameter);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        super.hyperLinkClick(e);
    }

    /**
     * Unbinding goes straight to the box service for the selected keys; this method does no
     * selection check of its own. The service returns a map: "success" equal to TRUE refreshes the
     * list, and otherwise its "message" is shown as a tip.
     */
    private void volumeUnbindBox() {
        final Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        final IVoucherVolumeBoxService voucherVolumeBoxService = new VoucherVolumeBoxServiceImpl();
        Map<String, Object> map = voucherVolumeBoxService.unbindVolumeBox(primaryKeyValues);
        if (Boolean.TRUE.equals(map.get("success"))) {
            final BillList billlistap = this.getControl("billlistap");
            billlistap.refresh();
            getView().showSuccessNotification("解绑档案盒成功");
        } else {
            getView().showTipNotification((String)map.get("message"));
        }
    }

    /**
     * Prints the selected volumes as a PDF with the print template whose form number is
     * printFormId. The ridge template needs every volume to be boxed; the cover template skips
     * that check and also prints unboxed volumes.
     */
    private void printVolumeBox(String printFormId) {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showTipNotification("请选择要执行的数据。");
            return;
        }
        final Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        final DynamicObject[] volumes =
                BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("eafc_volume"));
        // 盒子脊柱打印校验是否已装盒
        final List<Object> validateResult =
                Arrays.stream(volumes).filter(item -> 0 == item.getLong("eafc_box"))
                        .map(item -> item.get("eafc_eafc_volume")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(validateResult) && "eafc_volume_ridge_prt".equals(printFormId)) {
            getView().showTipNotification("档案号为" + validateResult + "的案卷未装盒，不能执行打印操作");
            return;
        }
        PrintJob printJob = new PrintJob(getView().getPageId(), "eafc_volume");
        printJob.setBillIds(Arrays.asList(primaryKeyValues));
        // The template id is looked up from the form metadata by number, and the PDF URL built by
        // the print service is opened in the browser.
        printJob.setTemplateId(MetadataDao.getIdByNumber(printFormId, MetaCategory.Form));
        final String pdfUrl = PrintServiceHelper.createPdfUrl(Collections.singletonList(printJob));
        this.getView().openUrl(pdfUrl);

    }

    /**
     * Loads the complete eafc_volume entities for the selected keys, so callers can read fields
     * such as eafc_box, eafc_eafc_period and eafc_volume_stauts that the list row may not carry.
     */
    private List<DynamicObject> getSelectedRowsDataEntity() {
        final Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        final DynamicObject[] volumes =
                BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("eafc_volume"));
        return Arrays.stream(volumes).collect(Collectors.toList());
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);

        final ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();

        final BillList billList = this.getView().getControl("billlistap");

    }

    /**
     * Form id of the volume bill that eafc_add and openVoucherVolume open; each concrete list
     * supplies its own.
     */
    protected abstract String getVolumeFormId();

    /**
     * Value passed to the assembly tree form as PARAMS_INPUT_FORMTYPE, which tells that form which
     * kind of list opened it.
     */
    protected abstract String getInputFormType();
}
