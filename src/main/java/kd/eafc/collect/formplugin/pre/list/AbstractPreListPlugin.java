/*
 * Drives a pre-archive list page, where toolbar actions on the selected rows sign or unsign
 * records, mark or unmark paper, load boxes, delete invoices, match bank receipts, re-collect and
 * rerun four-property inspection. Most lifecycle hooks call super and then a newly built
 * PreArchiveReceptChildrenHandle, so no handle is kept between events. Column visibility sits in
 * the page cache under SHOW_OR_HIDE as "63" or "0": afterCreateNewData seeds it, the eafc_switch
 * button flips it through getVisible, and both pass it to the overridable switchColumn hook. Modal
 * forms and confirm dialogs report back through closedCallBack and confirmCallBack, matched by
 * action or callback id.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.formplugin.pre.service.BankMatchVoucherService;
import kd.eafc.collect.service.integrate.ProjectService;
import kd.eafc.collect.util.ConvertFieldUtil;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcVoucherConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.handle.PreArchiveReceptChildrenHandle;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.MetadataUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.formshow.FormShowUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 预归档列表插件
 */
public abstract class AbstractPreListPlugin extends AbstractCommonListPlugin {

    private static Log logger = LogFactory.getLog(AbstractPreListPlugin.class);

    /**
     * Page-cache key for the column visibility flag, stored as the text of an int.
     * afterCreateNewData writes "63" when the entry is blank, and getVisible alternates it between
     * "63" and "0".
     */
    protected static final String SHOW_OR_HIDE ="show_or_hide";
    /**
     * 预归档采集页面Id
     */
    private static final String PRE_COLLECT_FORM_ID = "eafc_archive_pre_collect";

    /**
     * Serves both as the box form id and as the close-callback action id for the new-box and
     * specified-box dialogs that loadingBox opens. closedCallBack refreshes the list when this id
     * comes back.
     */
    private static final String BOX_INFO_FORM_ID = "eafc_voucher_box_edit";

    /**
     * Form id and close-callback action id of the scan-into-box dialog. On close, closedCallBack
     * shows a success tip only for return data "scan_on", and it refreshes the list in every case.
     */
    private static final String SCAN_ON_BOX_FORM_ID = "fpy_scan_box";


    /**
     * The parent's handling runs first, then the static PreArchiveReceptChildrenHandle hook sees
     * the same open-form arguments.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PreArchiveReceptChildrenHandle.preOpenForm(e);
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        PreArchiveReceptChildrenHandle.setView(formView);
    }

    /**
     * The handle's initialize runs only after the parent's initialize has finished.
     */
    @Override
    public void initialize() {
        super.initialize();
        // A new handle is built from this plugin and its model in this hook, and the same
        // construction recurs in the hooks below, so any state a handle holds lasts for one call
        // only.
        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        childrenHandle.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        childrenHandle.registerListener(e);
        // Without this listener the eafc_switch toolbar item would never reach itemClick, where it
        // toggles column visibility.
        addItemClickListeners("eafc_switch");
    }

    /**
     * Sets column visibility once the list data is created. When the handle reports it is running,
     * the archive time column is hidden, and the sign status column is shown or hidden by the
     * CUS_TYPE custom parameter, the category's paper mode and the eafc_open_sign system setting.
     * The method then builds default column settings and applies the cached visibility flag.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        if (childrenHandle.getIsRun()) {
            this.getView().setVisible(false, "eafc_archive_time");
            String cusType = (String) this.getView().getFormShowParameter().getCustomParam("CUS_TYPE");
            // For the box on/off caller the operation column and the data status column are
            // hidden, and the sign status column is shown in their place.
            if (BillTypeEnum.BoxOnOffForm.getName().equals(cusType)) {
                this.getView().setVisible(false, "eafc_listoperationcolumnap", "eafc_data_stauts");
                this.getView().setVisible(true, "eafc_sign_status");
            } else if (BillTypeEnum.VoucherTidyDyForm.getName().equals(cusType)) {
                TidyMenuTreeCategoryDto preTipEnum = childrenHandle.getVoucherTidyTipEnum();
                String paperMode = CategoryManagerHelper.getPaperManageMode(preTipEnum.getBusNum());
                // The paper manage mode of the category resolved from the handle decides here: a
                // mode of "2" hides the sign status column.
                if ("2".equals(paperMode)) {
                    this.getView().setVisible(false, "eafc_sign_status");
                }
            }
            // This check comes last, so a disabled eafc_open_sign setting hides the sign status
            // column even after the box on/off branch made it visible.
            boolean openSign = ConfigHelper.getSysConfig("eafc_open_sign");
            if (!openSign) {
                this.getView().setVisible(false, "eafc_sign_status");
            }
        }
        clearListSetting();
        createColumnSetting();
        // On the first open no flag is cached, so "63" is stored and switchColumn receives 63 with
        // isUpdateBind false. Later getVisible calls flip this stored value.
        String showOrHide = this.getPageCache().get(SHOW_OR_HIDE);
        if (StringUtils.isBlank(showOrHide)) {
            showOrHide = "63";
            this.getPageCache().put(SHOW_OR_HIDE, showOrHide);
        }
        switchColumn(Integer.parseInt(showOrHide), false);
    }

    /**
     * The handle's beforeBindData runs after the parent's, and then the storage buttons are
     * adjusted.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        childrenHandle.beforeBindData(e);
        // The parent view's form id decides which buttons stay. Only under eafc_shelf_on_off is
        // the remove-storage button kept, and under that parent the paper-marking button is
        // hidden. Both checks assume a parent view is present.
        if (!"eafc_shelf_on_off".equals(getView().getParentView().getFormShowParameter().getFormId()))
            this.getView().setVisible(Boolean.FALSE, "eafc_remove_storage");
        if ("eafc_shelf_on_off".equals(getView().getParentView().getFormShowParameter().getFormId()))
            this.getView().setVisible(Boolean.FALSE, "eafc_bar_paper");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        childrenHandle.afterBindData(e);
    }

    /**
     * Shapes the common filter panel. The data status dropdown is cut down to the codes that
     * setFilter also uses. If the caller passed a serialized "filter" custom parameter, its values
     * become the defaults of the matching columns. Without that parameter, org columns that have
     * options but no default get an explicit null default.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        childrenHandle.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            if (StringUtils.equals(filterColumn.getFieldName(), "eafc_data_stauts")) {
                CommonFilterColumn common = ((CommonFilterColumn) filterColumn);
                // Keeps only the combo items whose value is "1", "2", "3", "4" or "9". These are
                // the same codes that setFilter adds as a custom filter when the handle is not
                // running.
                List<ComboItem> comboItems = common.getComboItems().stream().filter(item -> Arrays.asList(new String[]{"1", "2", "3", "4", "9"}).contains(item.getValue())).collect(Collectors.toList());
                common.setComboItems(comboItems);
                continue;
            }
            if (StringUtils.equals(filterColumn.getFieldName(), "eafc_book_type.name")) {
                CommonFilterColumn column = ((CommonFilterColumn) filterColumn);
            }
        }
        Object filter = this.getView().getFormShowParameter().getCustomParam("filter");
        if (filter != null) {
            // The passed filter carries fast values and other values. If either part is missing
            // the method returns here and no defaults are copied.
            FilterContainerFilterValues ffvOld = FilterContainerFilterValues.deSerialize(filter.toString());
            if (ffvOld.getFastFilterValues() == null || ffvOld.getOtherFilterValues() == null)
                return;
            ControlFilters controlFilters = new ControlFilters(ffvOld.getFastFilterValues(), ffvOld.getOtherFilterValues());
            List<FilterColumn> fiList = args.getCommonFilterColumns();
            for (int i = 0; i < fiList.size(); i++) {
                FilterColumn com = fiList.get(i);
                String name = com.getFilterField().getFieldName();
                List<Object> list = controlFilters.getFilter(name);
                // Org columns fall back between prefixed and unprefixed names. A column named
                // "eafc_org" with no value looks up "org", because the leading "eafc_" is
                // stripped. A column named "org" looks up "eafc_org".
                if (list == null || list.isEmpty()) {
                    if (StringUtils.contains(name, "eafc_org")) {
                        list = controlFilters.getFilter(name.replaceAll("^eafc_", ""));
                    } else if (!StringUtils.contains(name, "eafc_org") && StringUtils.contains(name, "org")) {
                        list = controlFilters.getFilter("eafc_" + name);
                    }
                }
                // A non-null list replaces the column's default values, even when it is still
                // empty after the fallback.
                if (list != null) {
                    com.setDefaultValues(list);
                }
            }
        } else {
            // This branch runs only when no "filter" parameter was passed and touches only columns
            // whose field name contains "org".
            for (FilterColumn filterColumn : commonFilterColumns) {
                if (filterColumn.getFieldName().contains("org") || filterColumn.getFieldName().contains("eafc_org")) {
                    // The cast assumes that every column whose field name contains "org" is a
                    // base-data filter column.
                    CommonBaseDataFilterColumn common = ((CommonBaseDataFilterColumn) filterColumn);

                    // Only a column with no single default, a non-empty option list and no default
                    // values gets the explicit null default.
                    if (common.getDefValue() == null
                            && common.getComboItems() != null
                            && !common.getComboItems().isEmpty()
                            && CollectionUtils.isEmpty(common.getDefaultValues())) {
                        common.setDefaultValue(null);
                    }
                }
            }
        }
        String showOrHide = this.getPageCache().get(SHOW_OR_HIDE);
        if (StringUtils.isBlank(showOrHide)) showOrHide = "63";
    }

    /**
     * 期间列格式化为年月
     */
    @Override
    public void packageData(PackageDataEvent e) {
        ColumnDesc column = (ColumnDesc) e.getSource();
        if (column != null && StringUtils.equals("eafc_period", column.getFieldKey())) {
            Object[] values = (Object[]) e.getFormatValue();
            // Only the first format value is rewritten, and only when its text is longer than
            // three characters. The text is parsed with DateUtils.parseDate and printed with the
            // pattern "yyyy年MM月", so a stored period date shows as its year and month.
            if (values[0] != null && values[0].toString().length() > 3) {
                String parseTime = values[0].toString();
                values[0] = DateUtils.formatDate(DateUtils.parseDate(parseTime), "yyyy年MM月");
            }
        }
    }

    /**
     * 设置基础过滤条件
     *
     * @param e 参数对象
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Each filter on eafc_period is moved to the first day of its month, so a date in the
        // middle of a month becomes the 1st of that month. Calendar.DATE is the only field
        // changed, so the time of day stays as it was. The cast assumes each such filter holds a
        // Date.
        List<QFilter> periodFilters = filters.stream().filter(k -> StringUtils.equals("eafc_period", k.getProperty())).collect(Collectors.toList());
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(periodFilters)) {
            for (QFilter filterItem : periodFilters) {
                Date date = (Date) filterItem.getValue();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.DATE, 1);
                Date firstDayOfMonth = calendar.getTime();
                filterItem.__setValue(firstDayOfMonth);
            }
        }
        // When the handle runs, it supplies the filters and the method returns before the data
        // status filter is added, so that restriction applies only to lists outside the handle.
        if (PreArchiveReceptChildrenHandle.getIsRun(this.getView().getFormShowParameter())) {
            PreArchiveReceptChildrenHandle handle = new PreArchiveReceptChildrenHandle(this, this.getModel());
            handle.setFilter(e);
            return;
        }
        // Limits rows to data status codes 1, 2, 3, 4 and 9, which matches the dropdown trimmed in
        // filterContainerInit.
        e.getCustomQFilters().add(new QFilter("eafc_data_stauts", "in", Arrays.asList("1", "2", "3", "4", "9")));
    }

    /**
     * Sends "close" to the parent view as return data whenever this list closes. Super is not
     * called here.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        this.getView().returnDataToParent("close");
    }

    /**
     * The parent's search handling runs first, then the handle's.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        PreArchiveReceptChildrenHandle childrenHandle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        childrenHandle.filterContainerSearchClick(args);
    }

    /**
     * Dispatches toolbar clicks. The business number and tab key come from the category resolved
     * through the FILTER_UNIQUE_ID_CACHE parameter. On tab eafc_tabpageap1 the listed operations
     * are refused while any selected row has data status VAR_12, the state the tip describes as
     * waiting for inspection to finish. Every click that gets past this check reaches the handle
     * before the local switch runs, so one key can be acted on by both.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // The parameter is read from the show parameter nested in this view's own show parameter.
        // afterDoOperation and billListHyperLinkClick resolve the category the same way.
        String uniqueId = (String) this.getView().getFormShowParameter().getShowParameter().getCustomParam("FILTER_UNIQUE_ID_CACHE");
        TidyMenuTreeCategoryDto shelfEnumByName = TidyMenuTreeCategoryHelper.getPreArchiveEnumByName(uniqueId);
        String busNum = shelfEnumByName.getBusNum();
        String tabKey = shelfEnumByName.getTabKey();
        List<String> forbidenOperations = Arrays.asList("bar_check",
                "eafc_batch_view",
                "eafc_sign",
                "eafc_cancel_sign",
                "eafc_on_box",
                "eafc_appoint_box",
                "eafc_bar_match",
                "eafc_del",
                "fpy_delete_inv",
                "fpy_match_voucher");
        if ("eafc_tabpageap1".equals(tabKey) && forbidenOperations.contains(key)) {
            // Full entities are loaded for the selection. With nothing selected, a listed
            // operation on this tab stops here silently, before the handle or the switch, so the
            // per-action "select data" tips are not shown.
            List<DynamicObject> selectedRows = getSelectedRowsDataEntity();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            for (DynamicObject row : selectedRows) {
                if (row == null) {
                    continue;
                }
                String dataStatus = row.getString("eafc_data_stauts");
                if (EafcBaseBillConstant.DataStauts.VAR_12.getValue().equals(dataStatus)) {
                    this.getView().showTipNotification("请先等待检测完成之后再执行此操作");
                    return;
                }
            }
        }
        // This is reached by every key not stopped above, including keys that the switch below
        // ignores.
        PreArchiveReceptChildrenHandle handle = new PreArchiveReceptChildrenHandle(this, this.getModel());
        handle.itemClick(evt);
        switch (key) {
            case "eafc_switch":
                // getVisible flips the cached flag before returning, so the value passed to
                // switchColumn is the new state, 63 or 0.
                int buVisible = getVisible();
                switchColumn(buVisible, true);
                break;
            case "eafc_add":
                // A null id makes openAddForm open the form as a new record.
                openAddForm(busNum, null);
                break;
            case "eafc_batch_add":
                openBatchAddForm();
                break;
            case "bar_check":
                openInspectResult();
                break;
            case "eafc_batch_view":
                batchView();
                break;
            case "eafc_sign":
                signOperate(true);
                break;
            case "eafc_cancel_sign":
                signOperate(false);
                break;
            case "eafc_on_box":
                //装入新盒
                this.loadingBox("new");
                break;
            case "eafc_appoint_box":
                //装入指定盒
                this.loadingBox("specified");
                break;
            case "eafc_bar_paper":
                this.markPaper(true);
                break;
            case "eafc_cancel_paper":
                this.markPaper(false);
                break;
            case "eafc_re_collect":
                reCollect();
                break;
            case "fpy_match_voucher":
                //匹配凭证
                match();
                break;
            case "fpy_delete_inv":
                delInvoice();
                break;
            case "fpy_scan_box":
                this.scanOnBox(key);
                break;
            case "eafc_re_check":
                reCheck();
                break;
            case "fpy_auto_relation":
                openAutoRelationPage(busNum);
                break;
            case "eafc_remove_storage":
                ListSelectedRowCollection rows = getSelectedRows();
                removeStorage(rows);
                break;
            default:
                break;
        }
    }

    /**
     * Sets each selected base bill's storage form back to EntityStatus VAR_1 on the loaded
     * objects, then hands the objects to VolumeUtil.syncBaseBillData. A success tip and a list
     * refresh follow. Any exception ends in the generic failure tip, including a key that does not
     * parse as a number.
     */
    private void removeStorage(ListSelectedRowCollection rows) {
        if (rows.isEmpty()) {
            this.getView().showTipNotification("请勾选需要移除库房的数据");
            return;
        }
        Object[] pkValues = rows.getPrimaryKeyValues();
        try {
            // Keys are converted to Long through their text, so a key held as the number 123 or as
            // the string "123" both become 123L.
            List<Long> billIds = Arrays.stream(pkValues).map(item -> Long.parseLong(item.toString())).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", billIds);
            // Only id, eafc_business and eafc_entity_status are loaded, so the sync call receives
            // just these fields.
            DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_business,eafc_entity_status", new QFilter[]{qFilter});
            Arrays.stream(bills).forEach(item -> item.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_1.getValue()));
            // 同步档案数据
            VolumeUtil.syncBaseBillData(bills);
            this.getView().showSuccessNotification("移除成功");
            this.getView().invokeOperation("refresh");
        } catch (Exception e) {
            this.getView().showErrorNotification("移除失败");
        }
    }

    /**
     * 打开自动关联页面
     *
     * @param busNum 业务编号
     */
    public void openAutoRelationPage(String busNum) {
        // Opens the fpy_relation_choice dialog for one to 10000 selected rows, passing their
        // primary keys and the business number. An empty or larger selection stops with a tip.
        // closedCallBack in this class has no branch for this action id.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请勾选要关联的数据！");
            return;
        }
        if (selectedRows.size() > 10000) {
            this.getView().showTipNotification("勾选数据不能超过10000条！");
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpy_relation_choice");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("rowIds", selectedRows.getPrimaryKeyValues());
        formShowParameter.setCustomParam("businessNumber", busNum);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "fpy_relation_choice"));

        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the scan-box form modally at 1366 by 768 as a new record, tagged with the clicked key
     * as "source". Its return is handled in closedCallBack under SCAN_ON_BOX_FORM_ID.
     */
    private void scanOnBox(String key) {
        FormShowParameter scanParameter = new FormShowParameter();
        scanParameter.setFormId(SCAN_ON_BOX_FORM_ID);
        scanParameter.getOpenStyle().setShowType(ShowType.Modal);
        scanParameter.setStatus(OperationStatus.ADDNEW);
        scanParameter.setCloseCallBack(new CloseCallBack(this, SCAN_ON_BOX_FORM_ID));

        //宽高修改
        StyleCss scanCss = new StyleCss();
        scanCss.setHeight("768");
        scanCss.setWidth("1366");
        scanParameter.getOpenStyle().setInlineStyleCss(scanCss);

        scanParameter.setCustomParam("source", key);
        this.getView().showForm(scanParameter);
    }

    /**
     * Only asks for confirmation and gives the selected count in the message. The deletion itself
     * runs in confirmCallBack under the "deleteInvoice" id, once the user answers Yes.
     */
    private void delInvoice() {
        ListView listview = (ListView) this.getView();
        ListSelectedRowCollection rows = listview.getSelectedRows();
        if (rows.isEmpty()) {
            this.getView().showTipNotification("请勾选要删除的数据");
            return;
        }
        ConfirmCallBackListener listener = new ConfirmCallBackListener("deleteInvoice", this);
        this.getView().showConfirm(String.format("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", rows.size()), MessageBoxOptions.OKCancel, listener);
    }

    /**
     * Loads the selected keys as eafc_bank_receipt records whatever entity the list shows, passes
     * them to BankMatchVoucherService, then reports success and refreshes. The success tip appears
     * whenever bankMatchVoucher returns without throwing.
     */
    private void match() {
        ListView listview = (ListView) this.getView();
        ListSelectedRowCollection rows = listview.getSelectedRows();
        if (rows.isEmpty()) {
            this.getView().showTipNotification("请勾选要匹配的数据");
            return;
        }
        List<Object> pkIds = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            pkIds.add(row.getPrimaryKeyValue());
        }
        DynamicObject[] bankReceipts = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));
        if (bankReceipts == null || bankReceipts.length == 0) {
            this.getView().showTipNotification("获取回单数据失败");
            return;
        }
        BankMatchVoucherService service = new BankMatchVoucherService();
        service.bankMatchVoucher(bankReceipts);
        this.getView().showSuccessNotification("匹配成功");
        this.getView().invokeOperation("refresh");
    }

    /**
     * Opens the voucher details page in a new main tab with the selected primary keys as
     * "voucherId". Invoice lists also pass sourceType 3.
     */
    private void batchView() {
        ListView listview = (ListView) this.getView();
        String entityId = listview.getEntityId();
        String entityTypeId = listview.getEntityTypeId();
        ListSelectedRowCollection rows = listview.getSelectedRows();
        if (rows.isEmpty()) {
            this.getView().showTipNotification("请勾选要调阅的数据");
            return;
        }
        List<Object> pkIds = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            pkIds.add(row.getPrimaryKeyValue());
        }
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_voucher_details");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setCustomParam("voucherId", pkIds);
        if ("eafc_invoice".equals(entityTypeId)) {
            //发票列表传入来源类型
            billShowParameter.setCustomParam("sourceType", 3);
        }
        this.getView().showForm(billShowParameter);
    }

    /**
     * After an "edit" operation, the first successful primary key is opened in the category's form
     * through openAddForm, which puts bills into edit status. Other operation keys are ignored
     * here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "edit":
                String uniqueId = (String) this.getView().getFormShowParameter().getShowParameter().getCustomParam("FILTER_UNIQUE_ID_CACHE");
                TidyMenuTreeCategoryDto shelfEnumByName = TidyMenuTreeCategoryHelper.getPreArchiveEnumByName(uniqueId);
                openAddForm(shelfEnumByName.getBusNum(), args.getOperationResult().getSuccessPkIds().get(0));
                break;
        }
    }

    /**
     * Replaces the default link behavior for two columns. The check result column shows inspection
     * details for the focused row. The file code column opens the focused row's record through
     * openAddForm, and that branch casts the focused key to Long.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("eafc_check_result".equals(fieldName)) {
            //不走默认打开方式了
            args.setCancel(true);
            //检测结果 行号
            Object pkValue = this.getFocusRowPkId();
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            String entityId = billList.getEntityId();
            FormShowUtil.showInspectDetailTips(this.getView(), entityId, pkValue);
        } else if ("eafc_file_code".equals(fieldName)) {
            args.setCancel(true);
            Long pkValue = (Long) this.getFocusRowPkId();
            String uniqueId = (String) this.getView().getFormShowParameter().getShowParameter().getCustomParam("FILTER_UNIQUE_ID_CACHE");
            TidyMenuTreeCategoryDto shelfEnumByName = TidyMenuTreeCategoryHelper.getPreArchiveEnumByName(uniqueId);
            openAddForm(shelfEnumByName.getBusNum(), pkValue);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        String fieldName = e.getKey();
        if ("".equals(fieldName)) {
            String colId = e.getColId();
        }
    }

    /**
     * Guards list deletes in two steps. Unless the eafc_online_allow_edit setting is on, the
     * delete is cancelled when any selected eafc_base_bill row has a source system other than
     * "手工". The delete is also cancelled when any selected row has data status VAR_4 or VAR_5, and
     * the list is then refreshed so the changed state shows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("delete".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            boolean allowDeleteOnline = ConfigHelper.getSysConfig("eafc_online_allow_edit");
            QFilter qFilter = new QFilter("id", "in", primaryKeyValues).and("eafc_source_system", "!=", "手工");
            // exists only answers whether some row matches, so a single non-manual row among many
            // blocks the whole delete.
            if (!allowDeleteOnline && ORM.create().exists("eafc_base_bill", qFilter.toArray())) {
                this.getView().showTipNotification("只能删除来源系统手工的文件");
                args.setCancel(true);
                return;
            }
            qFilter = new QFilter("id", "in", primaryKeyValues).and("eafc_data_stauts", "in",
                    new String[]{EafcBaseBillConstant.DataStauts.VAR_5.getValue(),
                            EafcBaseBillConstant.DataStauts.VAR_4.getValue()});

            // This check runs only after the source check has passed. It cancels the whole delete
            // as soon as one selected row is in either status.
            if (ORM.create().exists("eafc_base_bill", qFilter.toArray())) {
                this.getView().showTipNotification("选中数据的状态已更新,自动刷新界面!");
                args.setCancel(true);
                PageUtils.refreshList((IListView) this.getView());
            }
        }
    }

    /**
     * Marks the two operation columns as fixed before the list is built. map.replace changes
     * "fixed" only when the map already has that key, and all other column maps pass through
     * unchanged.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        List<Map<String, Object>> listcolumn = billList.getListFieldsControlColumns();
        List<Map<String, Object>> listcolumn2 = new ArrayList<>();
        for (Map<String, Object> map : listcolumn) {
            String fieldkey = (String) map.get("listFieldKey");
            if ("eafc_listoperationcolumnap".equals(fieldkey) || "eafc_listoperationcolumnap1".equals(fieldkey)) {
                map.replace("fixed", true);
            }
            listcolumn2.add(map);
        }
        billList.setListFieldsControlColumns(listcolumn2);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both box dialogs share BOX_INFO_FORM_ID, so either one closing refreshes the list. Other
        // action ids are handled only by super.
        if (BOX_INFO_FORM_ID.equals(actionId)) {
            //盒信息回调
            PageUtils.refreshList((IListView) this.getView());
        } else if (SCAN_ON_BOX_FORM_ID.equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                if ("scan_on".equals(closedCallBackEvent.getReturnData().toString())) {
                    this.getView().showSuccessNotification("装盒成功");
                }
            }
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Loads the full selected records: from eafc_invoice on invoice lists and from eafc_base_bill
     * otherwise. itemClick's status guard, loadingBox, markPaper, signOperate and reCollect all
     * read fields from these objects.
     */
    private List<DynamicObject> getSelectedRowsDataEntity() {
        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        String entityId = ((ListView) this.getView()).getEntityTypeId();
        DynamicObject[] baseBills = null;
        if ("eafc_invoice".equals(entityId)) {
            baseBills = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("eafc_invoice"));
        } else {
            baseBills = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        }
        return Arrays.stream(baseBills).collect(Collectors.toList());
    }

    /**
     * Puts the selection into a box. A selected record whose eafc_box is non-zero stops the
     * action, and the tip lists the file codes of such records in List.toString form; two boxed
     * records with codes A1 and A2 give "[A1, A2]". "new" opens the box edit form as a new record,
     * and "specified" opens the box list.
     */
    private void loadingBox(String type) {
        List<DynamicObject> baseBills = this.getSelectedRowsDataEntity();
        if (CollectionUtils.isEmpty(baseBills)) {
            this.getView().showTipNotification("请选择数据");
            return;
        }
        // A record counts as already boxed when its eafc_box reads as any non-zero long.
        List<Object> validateResult = baseBills.stream().filter(item -> 0 != item.getLong("eafc_box"))
                .map(item -> item.get("eafc_file_code")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(validateResult)) {
            this.getView().showTipNotification("文件编号为" + validateResult + "的档案已装盒，请不要重复装盒");
            return;
        }

        if ("new".equals(type)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(BOX_INFO_FORM_ID);
            showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("新增盒");
            showParameter.setStatus(OperationStatus.ADDNEW);
            // Both branches call getVoucherRelatedBillIds once per id list, so its relation and
            // status queries run twice for each dialog.
            showParameter.setCustomParam("baseBillIds", this.getVoucherRelatedBillIds().get("baseBill"));
            showParameter.setCustomParam("invoiceIds", this.getVoucherRelatedBillIds().get("invoice"));
            showParameter.setCustomParam("boxAddType", "baseBill");
            this.getView().showForm(showParameter);
        } else if ("specified".equals(type)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(BOX_INFO_FORM_ID);
            showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));
            showParameter.setCaption("装入指定盒");

            //宽高修改
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("768");
            styleCss.setWidth("1366");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("baseBillIds", this.getVoucherRelatedBillIds().get("baseBill"));
            showParameter.setCustomParam("invoiceIds", this.getVoucherRelatedBillIds().get("invoice"));
            showParameter.setCustomParam("boxAddType", "baseBill");
            ListFilterParameter filterParameter = new ListFilterParameter();
            // The box list is filtered by the business and org of the first selected record only.
            // The org comes from eafc_org.id on invoices and from org.id on base bills.
            DynamicObject dynamicObject = baseBills.get(0);
            String entityName = dynamicObject.getDataEntityType().getName();
            QFilter filter = new QFilter("eafc_business", "=", dynamicObject.getDynamicObject("eafc_business").getPkValue());
            if ("eafc_invoice".equals(entityName)) {
                filter.and("eafc_org", "=", dynamicObject.get("eafc_org.id"));
            }
            if ("eafc_base_bill".equals(entityName)) {
                filter.and("eafc_org", "=", dynamicObject.get("org.id"));
            }
            filterParameter.setFilter(filter);
            showParameter.setListFilterParameter(filterParameter);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 获取凭证装盒的单据ID集合
     */
    private Map<String, List<Object>> getVoucherRelatedBillIds() {
        // Collects the ids to box. The selection goes into the "invoice" or the "baseBill" list
        // according to the list entity. Then, for the FP, HD and DY categories of the default
        // scheme, related invoices, receipts and bills are added through their link tables,
        // together with invoices linked to those bills, unless a category is boxed on its own.
        // With no selection an empty map is returned, so the callers' get yields null.
        Object[] selectedVoucherIds = getSelectedRows().getPrimaryKeyValues();
        if (selectedVoucherIds == null || selectedVoucherIds.length == 0) {
            return new HashMap<>(0);
        }
        List<Object> allBaseBillPkValues = new ArrayList<>(8);
        List<Object> allInvoiceBillPkValues = new ArrayList<>(8);
        // 当前实体单据类型
        String entityId = ((ListView) this.getView()).getEntityTypeId();

        // 当前列表为发票时，选中数据归入发票
        if ("eafc_invoice".equals(entityId)) {
            allInvoiceBillPkValues.addAll(Arrays.asList(selectedVoucherIds));
        } else {
            allBaseBillPkValues.addAll(Arrays.asList(selectedVoucherIds));
        }

        CategoryManagerHelper managerHelper = new CategoryManagerHelper(null, null);
        CategoryScheme categoryScheme = managerHelper.defaultScheme();

        // 获取发票-关联关系，单独分类不包含
        DynamicObject categoryFpObj = categoryScheme.getCategoryDyObjByBusId((Long) VolumeUtil.getBusinessIdByNumber("FP").get(0));
        boolean isFpAloneBox = categoryFpObj.getBoolean("eafc_is_alone_box");
        if (!isFpAloneBox) {
            List<Long> invoiceIds = getRelatedBillIds(selectedVoucherIds, "eafc_voucher_invoice", "eafc_invoiceid");
            if (!invoiceIds.isEmpty()) {
                allInvoiceBillPkValues.addAll(invoiceIds);
            }
        }

        // 获取回单-关联关系，单独分类不包含
        DynamicObject categoryHdObj = categoryScheme.getCategoryDyObjByBusId((Long) VolumeUtil.getBusinessIdByNumber("HD").get(0));
        boolean isHdAloneBox = categoryHdObj.getBoolean("eafc_is_alone_box");
        if (!isHdAloneBox) {
            List<Long> bankIds = getRelatedBillIds(selectedVoucherIds, "eafc_voucher_bank_receipt", "eafc_bankreceiptid");
            if (!bankIds.isEmpty()) {
                allBaseBillPkValues.addAll(bankIds);
            }
        }

        // 获取单据-关联关系，单独分类不包含
        DynamicObject categoryBillObj = categoryScheme.getCategoryDyObjByBusId((Long) VolumeUtil.getBusinessIdByNumber("DY").get(0));
        boolean isBillAloneBox = categoryBillObj.getBoolean("eafc_is_alone_box");
        if (!isBillAloneBox) {
            List<Long> billIds = getRelatedBillIds(selectedVoucherIds, "eafc_voucher_bill", "eafc_billid");
            if (!billIds.isEmpty()) {
                allBaseBillPkValues.addAll(billIds);
                // Invoices linked to the related bills are looked up with the bill ids, which
                // getRelatedBillIds matches on eafc_billid instead of eafc_voucherid.
                List<Long> invoiceIds = getRelatedBillIds(billIds.toArray(), "eafc_bill_invoice", "eafc_invoiceid");
                if (!invoiceIds.isEmpty()) {
                    allInvoiceBillPkValues.addAll(invoiceIds);
                }
            }
        }

        Map<String, List<Object>> relatedBillIds = new HashMap<>(2);
        relatedBillIds.put("invoice", allInvoiceBillPkValues);
        relatedBillIds.put("baseBill", allBaseBillPkValues);
        return relatedBillIds;
    }

    /**
     * Reads linked ids from the relation entity, then keeps only those whose record has data
     * status VAR_4 or VAR_5 and no box. For example, links to 10 and 11, where 10 is VAR_4 with
     * eafc_box 0 and 11 is VAR_4 in box 7, give [10]. Ids that the status query does not return
     * stay in the list.
     */
    private List<Long> getRelatedBillIds(Object[] selectedVoucherIds, String relatedEntityName, String entityIdProp) {
        List<Long> relatedBillIds = new ArrayList<>(8);

        QFilter voucherIdFilter;
        // 从单据查发票的关联关系
        if ("eafc_bill_invoice".equals(relatedEntityName))
            voucherIdFilter = new QFilter("eafc_billid", "in", selectedVoucherIds);
        else
            voucherIdFilter = new QFilter("eafc_voucherid", "in", selectedVoucherIds);
        // Only entityIdProp is loaded from each link row, and each link row adds its id once.
        DynamicObject[] relatedIdObjs = BusinessDataServiceHelper.load(relatedEntityName, entityIdProp, voucherIdFilter.toArray());
        if (relatedIdObjs != null) {
            // 获取关联单据的ID
            for (DynamicObject relatedIdObj : relatedIdObjs) {
                if (relatedIdObj != null) {
                    relatedBillIds.add(relatedIdObj.getLong(entityIdProp));
                }
            }

            // 排除状态不符或已装盒的单据
            DynamicObjectCollection baseBillObjs = null;
            // Status is read from eafc_invoice for invoice links and from eafc_base_bill for every
            // other link.
            if ("eafc_invoiceid".equals(entityIdProp))
                baseBillObjs = QueryServiceHelper.query("eafc_invoice", "id, eafc_box, eafc_box_status, eafc_data_stauts", new QFilter("id", "in", relatedBillIds).toArray());
            else
                baseBillObjs = QueryServiceHelper.query("eafc_base_bill", "id, eafc_box, eafc_box_status, eafc_data_stauts", new QFilter("id", "in", relatedBillIds).toArray());

            // An empty status result returns every linked id without the status and box filtering.
            if (baseBillObjs == null || baseBillObjs.isEmpty()) {
                return relatedBillIds;
            }

            for (DynamicObject invoiceObj : baseBillObjs) {
                if (invoiceObj == null) {
                    continue;
                }
                // 仅保留指定状态且未装盒的单据
                if (!EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(invoiceObj.getString("eafc_data_stauts"))
                        && !EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(invoiceObj.getString("eafc_data_stauts"))) {
                    // relatedBillIds holds Long values, so the long from getLong is boxed and
                    // remove drops a matching value rather than treating it as an index.
                    relatedBillIds.remove(invoiceObj.getLong("id"));
                } else if (invoiceObj.getLong("eafc_box") != 0) {
                    relatedBillIds.remove(invoiceObj.getLong("id"));
                }
            }
        }

        return relatedBillIds;
    }

    /**
     * Toggles paper storage for the selection after checking each record. Marking needs every
     * record to be off EntityStatus VAR_2. Unmarking needs every record at VAR_2 and not in a box.
     * The records are then reloaded by the list's entity type and saved. Marking sets VAR_2 with
     * sign status "1" for "手工" sources and "0" otherwise. Unmarking sets VAR_1 with sign status
     * "2".
     */
    private void markPaper(boolean isPaper) {
        ListView listview = (ListView) this.getView();
        ListSelectedRowCollection rows = listview.getSelectedRows();
        if (rows.isEmpty()) {
            if (isPaper) {
                this.getView().showTipNotification("请勾选需要标识纸质的数据");
            } else {
                this.getView().showTipNotification("请勾选需要取消标记纸质的数据");
            }
            return;
        }
        List<DynamicObject> rowEntities = this.getSelectedRowsDataEntity();
        for (DynamicObject rowEntity : rowEntities) {
            if (rowEntity == null) {
                continue;
            }
            // 标识为纸质时必须选择电子存储形式
            if (isPaper && EafcBaseBillConstant.EntityStatus.VAR_2.getValue().equals(rowEntity.getString("eafc_entity_status"))) {
                this.getView().showTipNotification("请选择电子存储形式的数据");
                return;
            }
            // 取消纸质时必须选择电子+纸质
            if (!isPaper && !EafcBaseBillConstant.EntityStatus.VAR_2.getValue().equals(rowEntity.getString("eafc_entity_status"))) {
                this.getView().showTipNotification("请选择电子+纸质存储形式的数据");
                return;
            }
            // A box value that is empty text or 0 counts as not boxed. The tip for a boxed record
            // then depends on whether the box status is VAR_1.
            if (!isPaper && StringUtil.isNotEmpty((Object) rowEntity.getString("eafc_box")) && rowEntity.getLong("eafc_box") != 0) {
                //数据已装盒时，根据盒是否已上架给出不同提示
                DynamicObject[] box = BusinessDataServiceHelper.load("eafc_voucher_soft_box",
                                "eafc_box_status",
                                new QFilter[]{new QFilter("id", "=", rowEntity.getLong("eafc_box"))});
                if (EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue().equals(box[0].getString("eafc_box_status"))) {
                    this.getView().showTipNotification("数据已上架,请在库房下架后解绑盒号再进行操作");
                } else {
                    this.getView().showTipNotification("数据已装盒,请在库房解绑盒号后再进行操作");
                }
                return;
            }
        }
        String entityTypeId = listview.getEntityTypeId();
        Object[] pkValues = rows.getPrimaryKeyValues();
        // The records saved are loaded again by the list's own entity type, not reused from the
        // checks above.
        Object[] objs = BusinessDataServiceHelper.load(pkValues,
                EntityMetadataCache.getDataEntityType(entityTypeId));
        if (objs == null || objs.length == 0) {
            this.getView().showTipNotification("找不到数据");
            return;
        }
        List<DynamicObject> updatedObjs = new ArrayList<>(objs.length);
        for (Object obj : objs) {
            if (obj != null) {
                DynamicObject updatedObj = (DynamicObject) obj;
                if (isPaper) {
                    updatedObj.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                    String source = updatedObj.getString("eafc_source_system");
                    if ("手工".equals(source)) {
                        updatedObj.set("eafc_sign_status", "1");
                    } else {
                        updatedObj.set("eafc_sign_status", "0");
                    }
                } else {
                    updatedObj.set("eafc_entity_status", EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                    updatedObj.set("eafc_sign_status", "2");
                }
                updatedObjs.add(updatedObj);
            }
        }
        OperationResult result = SaveServiceHelper.saveOperate(entityTypeId,
                updatedObjs.toArray(new DynamicObject[0]),
                OperateOption.create());
        // Only a failed result that carries messages stops here, and it shows the first message.
        // Any other result is reported as success and the list refreshes.
        if (result != null && !result.isSuccess() && result.getAllErrorOrValidateInfo() != null && !result.getAllErrorOrValidateInfo().isEmpty()) {
            this.getView().showErrorNotification("保存失败，" + result.getAllErrorOrValidateInfo().get(0).getMessage());
            return;
        }
        if (isPaper) {
            this.getView().showSuccessNotification("标识为纸质成功");
        } else {
            this.getView().showSuccessNotification("取消标记纸质成功");
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * Counts the selection by state before signing. Signing refuses any record already signed
     * ("1"). If some records are not at storage form "2", it asks whether to convert them: three
     * unsigned records with forms "1", "1" and "2" give a prompt naming 2 files. Cancelling
     * refuses records that are unsigned (empty or "0") or marked "2", and any record whose data
     * status is not VAR_2.
     */
    private void signOperate(boolean sign) {
        ListView listview = (ListView) this.getView();
        ListSelectedRowCollection rows = listview.getSelectedRows();
        if (rows.isEmpty()) {
            if (sign) {
                this.getView().showTipNotification("请勾选需要签收的数据");
            } else {
                this.getView().showTipNotification("请勾选需要取消签收的数据");
            }
            return;
        }
        List<DynamicObject> rowEntities = this.getSelectedRowsDataEntity();
        int nonePaperSize = 0;
        int signedSize = 0;
        int unsignSize = 0;
        int noNeedSignSize = 0;
        int unvolumedSize = 0;
        for (DynamicObject rowEntity : rowEntities) {
            if (rowEntity == null) {
                continue;
            }
            // 存储形式是否为电子
            if (!"2".equals(rowEntity.getString("eafc_entity_status"))) {
                nonePaperSize++;
            }
            // One record can add to several counters. Signing checks only signedSize and
            // nonePaperSize, so records with sign status "2" are not refused when signing.
            if ("1".equals(rowEntity.getString("eafc_sign_status"))) {
                signedSize++;
            }
            if (StringUtils.isEmpty(rowEntity.getString("eafc_sign_status")) ||
                    "0".equals(rowEntity.getString("eafc_sign_status"))) {
                unsignSize++;
            }
            if ("2".equals(rowEntity.getString("eafc_sign_status"))) {
                noNeedSignSize++;
            }
            // 未拆卷的档案不能取消签收
            if (!EafcBaseBillConstant.DataStauts.VAR_2.getValue().equals(rowEntity.getString("eafc_data_stauts"))) {
                unvolumedSize++;
            }
        }
        if (sign) {
            if (signedSize > 0) {
                this.getView().showTipNotification("请选择未签收的数据");
                return;
            }
            if (nonePaperSize > 0) {
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("sign_confirm_back", this);
                this.getView().showConfirm("存在" + nonePaperSize + "份电子文件，是否直接转化为电子+纸质存储形式文件，并进行签收", MessageBoxOptions.OKCancel, callBackListener);
                return;
            }
        } else {
            if (unsignSize > 0 || noNeedSignSize > 0) {
                this.getView().showTipNotification("请选择已签收的数据");
                return;
            }
            if (unvolumedSize > 0) {
                this.getView().showTipNotification("存在未拆卷数据，不能进行取消签收");
                return;
            }
        }
        signUpdate(sign);
    }

    /**
     * Acts only on a Yes answer. "sign_confirm_back" signs the current selection through
     * signUpdate. "deleteInvoice" deletes each selected invoice that still loads, together with
     * its rows in the child entity for its invoice type that match the same serial_no and
     * eafc_arcorg. Link rows go afterwards, and the serial numbers are logged with the current
     * user name.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("sign_confirm_back".equals(callBackId)
                && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            signUpdate(true);
        } else if ("deleteInvoice".equals(callBackId)
                && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            ListView listview = (ListView) this.getView();
            // The selection is read again when the dialog closes, not taken from the moment
            // delInvoice asked.
            ListSelectedRowCollection rows = listview.getSelectedRows();
            List<Object> pkIds = new ArrayList<>();
            for (ListSelectedRow row : rows) {
                pkIds.add(row.getPrimaryKeyValue());
            }
            Set<String> serialsNos = new HashSet<>();
            for (Object pkId : pkIds) {
                DynamicObject delObj = BusinessDataServiceHelper.loadSingle(pkId, "eafc_invoice");
                if (delObj != null) {
                    Long invoiceType = delObj.getDynamicObject("invoice_type").getLong("id");
                    Long arcOrg = delObj.getDynamicObject("eafc_arcorg").getLong("id");
                    String serialNo = delObj.getString("serial_no");
                    serialsNos.add(serialNo);
                    InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getByCode(invoiceType);
                    // The child entity name comes from the class that InputInvoiceTypeEnum maps
                    // for this invoice type id.
                    String sonEntityName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntityClazz());
                    QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
                    QFilter arcOrgFilter = new QFilter("eafc_arcorg", "=", arcOrg);
                    // The invoice row and its child rows are deleted one invoice at a time inside
                    // the loop.
                    DeleteServiceHelper.delete(delObj.getDataEntityType(), new Object[]{pkId});
                    DeleteServiceHelper.delete(sonEntityName, new QFilter[]{serialNoFilter, arcOrgFilter});
                }
            }
            // Link rows in eafc_bill_invoice and eafc_voucher_invoice are removed for every
            // selected key, including keys whose invoice did not load above.
            DeleteServiceHelper.delete("eafc_bill_invoice", new QFilter[]{new QFilter("eafc_invoiceid", "in", pkIds)});
            DeleteServiceHelper.delete("eafc_voucher_invoice", new QFilter[]{new QFilter("eafc_invoiceid", "in", pkIds)});
            if (!serialsNos.isEmpty()) {
                logger.info("手动删除发票，流水号={}，操作人={}", serialsNos, RequestContext.get().getUserName());
            }
            this.getView().showSuccessNotification("删除成功");
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Writes the sign result. Signing sets sign status "1" and storage form "2" together, which is
     * how the confirm path converts electronic-only records. Cancelling sets "0" and leaves the
     * storage form as it is. Save failures that carry messages show the first message; otherwise a
     * success tip and a refresh follow.
     */
    private void signUpdate(boolean sign) {
        ListView listview = (ListView) this.getView();
        String entityTypeId = listview.getEntityTypeId();
        ListSelectedRowCollection rows = listview.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification("请先选择数据");
            return;
        }
        Object[] pkValues = rows.getPrimaryKeyValues();
        Object[] objs = BusinessDataServiceHelper.load(pkValues,
                EntityMetadataCache.getDataEntityType(entityTypeId));
        if (objs == null || objs.length == 0) {
            this.getView().showTipNotification("找不到数据");
            return;
        }
        List<DynamicObject> updatedObjs = new ArrayList<>(objs.length);
        for (Object obj : objs) {
            if (obj != null) {
                DynamicObject updatedObj = (DynamicObject) obj;
                if (sign) {
                    updatedObj.set("eafc_sign_status", "1");
                    //签收是转化为电子+纸质文件
                    updatedObj.set("eafc_entity_status", "2");
                } else {
                    updatedObj.set("eafc_sign_status", "0");
                }
                updatedObjs.add(updatedObj);
            }
        }
        OperationResult result = SaveServiceHelper.saveOperate(entityTypeId,
                updatedObjs.toArray(new DynamicObject[0]),
                OperateOption.create());
        if (result != null && !result.isSuccess() && result.getAllErrorOrValidateInfo() != null && !result.getAllErrorOrValidateInfo().isEmpty()) {
            this.getView().showErrorNotification("保存失败，" + result.getAllErrorOrValidateInfo().get(0).getMessage());
            return;
        }
        if (sign) {
            this.getView().showSuccessNotification("签收成功");
        } else {
            this.getView().showSuccessNotification("取消签收成功");
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * Hook with no body here. It receives 63 or 0 from the cached flag, with isUpdateBind false
     * when the list is created and true when eafc_switch is clicked.
     */
    protected void switchColumn(int buVisible, boolean isUpdateBind) {
    }


    /**
     * Opens the category's layout form in a new main tab. It passes the org from the view's filter
     * as NEW_FORM_FOCUS_ORG and the list entity for permission checks. An unknown business number
     * stops with a tip.
     */
    private void openAddForm(String busNum, Object id) {
        Long arcOrgId = PageUtils.getViewFilterOrgId(getView());
        ListView listview = (ListView) this.getView();
        BusinessTypeConfig typeConfig = new BusinessTypeConfig();
        BusinessTypeDto businessTypeDto = typeConfig.getBusinessObjByBusNum(busNum);
        if (businessTypeDto == null) {
            this.getView().showTipNotification("无法获取当前分类类型");
            return;
        }
        String entityTypeId = listview.getEntityTypeId();
        FormShowParameter bsp = null;
        // Invoice lists use a plain form that gets the focused row's key as "pkValue" and ignores
        // id. Other lists use a bill form that takes id as its primary key.
        if ("eafc_invoice".equals(entityTypeId)) {
            bsp = new FormShowParameter();
            Long pkValue = (Long) this.getFocusRowPkId();
            bsp.setCustomParam("pkValue", pkValue);
        } else {
            bsp = new BillShowParameter();
            if (null != id) {
                ((BillShowParameter) bsp).setPkId(id);
            }
        }
        bsp.setFormId(businessTypeDto.getLayoutFile());
        bsp.setHasRight(true);
        bsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", entityTypeId);
        bsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrgId);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A bill opened by an existing pk is edited; otherwise the form starts as new.
        bsp.setStatus(bsp instanceof BillShowParameter && null != id ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        bsp.setShowTitle(true);
        this.getView().showForm(bsp);
    }

    /**
     * Finds a business number whose mapped entity name in EafcCollectConstant equals the list
     * entity's name, and opens the pre-collect form for it. With no match nothing opens. If
     * several numbers map to that name, findAny may return any of them.
     */
    private void openBatchAddForm() {
        ListView view = (ListView) this.getView();
        String billFormId = view.getBillFormId();
        MainEntityType entity = MetadataUtil.getFormEntityType(billFormId);
        if (kd.bos.entity.earlywarn.kit.StringUtil.isNotEmpty(entity.getName())) {
            Optional<String> optional = EafcCollectConstant.getEntityMap().entrySet().stream().filter(item -> item.getValue().equals(entity.getName())).findAny().map(Map.Entry::getKey);
            optional.ifPresent(businessNumber -> openVoucherPreCollect(businessNumber));
        }
    }

    /**
     * Shows the eafc_four_inspect_result list in a 1100 by 800 modal, with no filter taken from
     * the current selection.
     */
    private void openInspectResult() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setHeight("800");
        css.setWidth("1100");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setBillFormId("eafc_four_inspect_result");
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the pre-collect form modally. It passes this page id, the first business id found for
     * the number, the entity used for permission and the filtered org. The close callback id is
     * PRE_COLLECT_FORM_ID, for which closedCallBack here has no branch.
     */
    public void openVoucherPreCollect(String businessNumber) {
        Long arcOrgId = PageUtils.getViewFilterOrgId(getView());
        Long businessId = (Long) VolumeUtil.getBusinessIdByNumber(businessNumber).get(0);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("collectListPageId", this.getView().getPageId());
        showParameter.setCustomParam("businessType", businessId);
        showParameter.setHasRight(true);
        showParameter.setCustomParam("HAS_RIGHT_PERM_ENTITY", EafcCollectConstant.getEntityMapByBusNum(businessNumber));
        showParameter.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrgId);
        showParameter.setFormId(PRE_COLLECT_FORM_ID);
        showParameter.setCloseCallBack(new CloseCallBack(this, PRE_COLLECT_FORM_ID));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Flips and stores the visibility flag: a cached "0" becomes 63, and anything else, blank
     * included, becomes 0. On a fresh page the cache holds "63", so the first click yields 0 and
     * the next yields 63.
     */
    private int getVisible() {
        String showOrHide = this.getPageCache().get(SHOW_OR_HIDE);
        int visible = StringUtils.equals(showOrHide, "0") ? 63 : 0;
        showOrHide = Integer.toString(visible);
        this.getPageCache().put(SHOW_OR_HIDE, showOrHide);
        return visible;
    }

    /**
     * Entity names listed here get visible 63 in createColumnSetting. This list is checked before
     * the archive list, so a name that appears in both stays visible.
     */
    protected abstract List<String> getBussinessColumn();

    /**
     * Entity names listed here get visible 0 in createColumnSetting, unless getBussinessColumn
     * already lists them.
     */
    protected abstract List<String> getArchiveColumn();

    /**
     * Builds a new map on each call, pairing 16 keys ending in "_pre" with their sort keys, so a
     * caller can change the result without affecting other callers.
     */
    public static Map<String, String> getPreMap() {
        Map<String, String> preMap = Maps.newHashMap();
        preMap.put("eafc_voucher_pre", "eafc_voucher_sort_file");
        preMap.put("eafc_bill_pre", "eafc_bill_sort_file");
        preMap.put("eafc_bank_receipt_pre", "eafc_receipt_sort_file");
        preMap.put("eafc_invoice_pre", "eafc_invoice_sort");
        preMap.put("eafc_ledger_pre", "eafc_ledger_sort_file");
        preMap.put("eafc_subledger_pre", "eafc_subledger_sort_file");
        preMap.put("eafc_assetscard_pre", "eafc_assetscard_sort_file");
        preMap.put("eafc_journal_cash_pre", "eafc_cash_sort_file");
        preMap.put("eafc_journal_deposit_pre", "eafc_bank_sort_file");
        preMap.put("eafc_report_month_pre", "eafc_month_sort");
        preMap.put("eafc_report_quarter_pre", "eafc_quarter_sort");
        preMap.put("eafc_report_year_pre", "eafc_year_sort");
        preMap.put("eafc_report_half_year_pre", "eafc_half_year_sort_file");
        preMap.put("eafc_bank_reconciliat_pre", "eafc_reconciliation_sort");
        preMap.put("eafc_bank_statement_pre", "eafc_bank_statement_sort");
        // 申报表
        preMap.put("eafc_tax_declaration_pre", "eafc_tax_declaration_sort");
        return preMap;
    }

    /**
     * 无列设置时初始化列表列设置，按业务列、档案列及配置隐藏列设置可见性
     */
    @SuppressWarnings("unchecked")
    protected void createColumnSetting() {
        BillList billList = (BillList) this.getControl("billlistap");
        List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
        List<String> hideColumnList = PageUtils.getPageCacheSerOrElse(this.getView().getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE", new ArrayList<>());
        // Column settings are built only when the list has none. Each shown column gets one map
        // with its caption, key and alignment, an empty width, fixed set to false and a running
        // seq that starts at 0.
        if (listFieldsControlColumns.size() == 0) {
            List<Map<String, Object>> listColumns = new ArrayList<>();
            int i = 0;
            List<IListColumn> columns = billList.getShowListColumns();
            for (IListColumn column : columns) {
                Map<String, Object> listColumn = new HashMap<>();
                String entityName = column.getEntityName();
                String listFieldKey = column.getListFieldKey();
                listColumn.put("class", column.getClass());
                listColumn.put("caption", column.getCaption().getLocaleValue());
                listColumn.put("listFieldKey", column.getListFieldKey());
                listColumn.put("textAlign", column.getTextAlign());
                listColumn.put("width", "");
                // Visibility is decided in this order: a business column gets 63; an archive
                // column gets 0; a column named in the HIDE_COLUME_BY_CONFIG_CACHE list gets 0;
                // any other column keeps its own value. For example, a name in both the archive
                // and the hide lists gets 0 from the archive branch.
                if (getBussinessColumn().contains(entityName)) {
                    listColumn.put("visible", 63);
                } else if (getArchiveColumn().contains(entityName)) {
                    listColumn.put("visible", 0);
                } else if (hideColumnList.contains(entityName)) {
                    listColumn.put("visible", 0);
                } else {
                    int visible = column.getVisible();
                    listColumn.put("visible", visible);
                }
                listColumn.put("fixed", false);
                listColumn.put("seq", i++);
                listColumns.add(listColumn);
            }

            // The settings are saved as JSON for the current user under the list's settings key
            // when that key is not blank, and then applied to the list. Any exception only logs a
            // warning, and in that case the columns are not applied.
            try {
                String listFieldsControlKey = getListFieldsControlColumnsKey();
                if (StringUtils.isNotBlank(listFieldsControlKey)) {
                    UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), listFieldsControlKey, SerializationUtils.toJsonString(listColumns));
                }
                billList.setListFieldsControlColumns(listColumns);
            } catch (Exception e) {
                logger.warn(e);
            }
        }
    }

    /**
     * Re-runs collection for the selected records through ProjectService, but only when every
     * source system among them matches the name of an enabled eafc_im_system entry. For example,
     * sources {A, B} with only A enabled leave {B}, and the action stops with a tip.
     */
    private void reCollect() {
        List<DynamicObject> selectedRows = getSelectedRowsDataEntity();
        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showTipNotification("请选择数据");
            return;
        }
        Set<String> sourceSystems = selectedRows.stream().map(dynamicObject -> dynamicObject.getString("eafc_source_system")).collect(Collectors.toSet());
        // Only enabled systems are loaded, so a source that names a disabled system also blocks
        // the action.
        Map<Object, DynamicObject> systemMap = BusinessDataServiceHelper.loadFromCache("eafc_im_system", "name", new QFilter[]{new QFilter("enable", "=", "1")});
        // 过滤系统设置中不存在的系统
        sourceSystems.removeAll(systemMap.values().stream().map(dynamicObject -> dynamicObject.getString("name")).collect(Collectors.toList()));
        if (!sourceSystems.isEmpty()) {
            getView().showTipNotification("请选择从集成平台采集的数据");
            return;
        }
        // The record ids are passed in selection order, and the success tip follows once reExecute
        // returns.
        ProjectService.getInstance().reExecute(selectedRows.stream().map(dynamicObject -> dynamicObject.get("id")).collect(Collectors.toList()));
        getView().showSuccessNotification("操作成功，请到系统设置->集成设置->方案执行日志页面中查看采集进度。");
    }

    /**
     * 重新四性检测
     */
    private void reCheck() {
        // With no selection, every eafc_voucher with data status VAR_11 and a non-null eafc_arcorg
        // is queued instead. In either case the keys are loaded as eafc_voucher.
        List<Object> fileIds = Arrays.asList(getSelectedRows().getPrimaryKeyValues());
        if (fileIds.isEmpty()) {
            QFilter fileFilter = new QFilter("eafc_data_stauts", "=", EafcVoucherConstant.DataStauts.VAR_11.getValue()).and("eafc_arcorg", "is not null", null);
            fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher", fileFilter.toArray(), null, -1);
        }
        if (fileIds.isEmpty()) {
            this.getView().showSuccessNotification("没有重新四性检测数据！");
            return;
        }
        // The success tip and the count are shown before any work starts. The inspection itself
        // runs on a pool thread that carries the request context.
        this.getView().showSuccessNotification("重新四性检测操作成功,共" + fileIds.size() + "条凭证,操作将在后台执行！");
        // The lambda needs an effectively final variable, and fileIds may have been reassigned
        // above.
        List<Object> finalFileIds = fileIds;
        ThreadPools.executeOnceIncludeRequestContext(getPluginName(), () -> {
            // The id list goes to the pager with a page size of 1000, and each page's records are
            // loaded with all their fields.
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(finalFileIds, 1000, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObject[] fileList = BusinessDataServiceHelper.load("eafc_voucher", EafcUtil.getAllFieldSql("eafc_voucher"), new QFilter[]{new QFilter("id", "in", idList)});
                    for (DynamicObject file : fileList) {
                        logger.info("开始重新四性检测,组织:{},文件题名:{},文件编码:{}", file.getDynamicObject("eafc_arcorg").getString("name"), file.getString("eafc_file_sign"), file.getString("eafc_file_code"));
                        // Each file is inspected on its own. A failure is logged, and the loop
                        // moves on to the next file.
                        try {
                            AbstractFourInspect.startHandleInspect(file, null);
                        } catch (Exception e) {
                            logger.error("重新四性检测失败", e);
                        }
                    }
                }
            });
            logger.info("结束重新四性检测");
        });
    }

}
