/*
 * Drives a sorting list of archive records and is extended by subclasses that supply the business
 * and archive column keys. Most lifecycle events are passed on to a new
 * VoucherTidyDyFormChildrenHandle, which can take over filtering and hide columns when its
 * getIsRun check is true. Column visibility is shared through the page cache: afterCreateNewData
 * stores the hidden-column list before createColumnSetting reads it, and switchColumn reads the
 * same list later. Toolbar clicks check the selection and then open modal forms or a confirm box.
 * The matching confirmCallBack, closedCallBack and afterDoOperation handlers finish the work and
 * refresh the list.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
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
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.util.RandomUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enums.FileVolumeRelEnum;
import kd.eafc.common.handle.VoucherTidyDyFormChildrenHandle;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.formshow.FormShowUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 凭证分拣列表基类
 */
public abstract class AbstractSortListPlugin extends AbstractCommonListPlugin {
    /**
     * Written to on two paths only: a failed save of the per-user column setting, and the start
     * and end of a smart-volume batch.
     */
    private static Log logger = LogFactory.getLog(AbstractSortListPlugin.class);


    /**
     * Page-cache key for the column toggle value. It holds "0" or "63", and its string is the same
     * as the literal key used in afterCreateNewData.
     */
    protected static final String SHOW_OR_HIDE = "show_or_hide";
    /**
     * Close-callback id for the manual volume form. closedCallBack has no branch for it, so
     * closing that form leads only to the final list refresh.
     */
    protected static final String MANUAL_VOLUME_CLOSE_BACK = "MANUAL_VOLUME_CLOSE_BACK";
    /**
     * Shared by selVolume and barVolume for the volume bill they open. As with the manual form,
     * only the trailing refresh in closedCallBack reacts to it.
     */
    protected static final String CLOSE_BACK_VOLUME = "close_back_volume";
    /**
     * Close-callback id set by showRsProcessForm. closedCallBack has no dedicated branch for it.
     */
    protected static final String RS_FORM_CLOSE_TAB = "RS_FORM_CLOSE_TAB";
    /**
     * Confirm-box id for quick archive. confirmCallBack starts the archive operation only when the
     * answer carries this id and is Yes.
     */
    protected static final String TO_QUICK_ARCHIVE_QES_CALLBACK = "TO_QUICK_ARCHIVE_QES_CALLBACK";
    /**
     * Used as the close-callback id of the removal form, not as a confirm id. The constant name
     * and its string value differ; match on the constant.
     */
    protected static final String TO_REMOVE_QES_CALLBACK = "BACK_REMOVE_QES_CALLBACK";
    /**
     * Serves as both the scan form id and its close-callback id.
     */
    protected static final String TO_SCAN_VOLUME = "eafc_scan_volume";

    @Override
    public void registerListener(EventObject e) {
        // The parent registers its own listeners first, then a new handle registers its listeners
        // on the same event.
        super.registerListener(e);
        // A new handle is built for each event in this class instead of being kept in a field.
        // Anything the handle stores on itself is gone by the next event, so shared state must
        // live in the view, model or page cache.
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.registerListener(e);
        // Only eafc_switch is added here. itemClick still switches on the other keys as they
        // arrive.
        this.addItemClickListeners(new String[]{"eafc_switch"});
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.filterContainerSearchClick(args);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The handle sees the filter container before the status combo is trimmed below.
        VoucherTidyDyFormChildrenHandle handle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        handle.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            if (StringUtil.equals(filterColumn.getFieldName(), "eafc_data_stauts")) {
                CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                // Keeps only the combo items whose value is "1" or "2". This is the same pair that
                // setFilter adds as a custom filter, so the status dropdown offers no status the
                // list excludes.
                List<ComboItem> comboItems = common.getComboItems().stream().filter(item -> Arrays.asList("1", "2").contains(item.getValue())).collect(Collectors.toList());
                common.setComboItems(comboItems);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.afterCreateNewData(e);
        // When the handle reports it is running, the status and operation columns are hidden, and
        // their keys are cached. createColumnSetting and switchColumn read that cache so the
        // columns stay hidden; this store must come before createColumnSetting runs.
        if (voucherTidyDyFormChildrenHandle.getIsRun()) {
            PageUtils.putPageCacheSer(getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE", Arrays.asList("eafc_data_stauts", "eafc_listoperationcolumnap"));
            getView().setVisible(false, "eafc_data_stauts", "eafc_listoperationcolumnap");
        }
        //动态列配置
        clearListSetting();
        // Builds settings only when the list has no control columns, so this depends on the clear
        // call just above.
        createColumnSetting();
        String showOrHide = getPageCache().get("show_or_hide");
        // The toggle is seeded with "63" only when nothing is cached yet. A value left by an
        // earlier getVisible call is kept.
        if (StringUtils.isBlank(showOrHide)) {
            showOrHide = "63";
            getPageCache().put("show_or_hide", showOrHide);
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.afterBindData(e);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        VoucherTidyDyFormChildrenHandle.preOpenForm(e);
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
    }

    @Override
    public void initialize() {
        super.initialize();
        VoucherTidyDyFormChildrenHandle voucherTidyDyFormChildrenHandle = new VoucherTidyDyFormChildrenHandle(getView(), this.getModel());
        voucherTidyDyFormChildrenHandle.initialize();
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Reformats display values by column field key; the stored data is left unchanged. A null
        // source column skips all formatting.
        ColumnDesc column = (ColumnDesc) e.getSource();
        if (column != null) {
            if (StringUtils.equals("eafc_period", column.getFieldKey())) {
                // For eafc_period the format value is an Object array, and its first element is
                // replaced in place instead of through setFormatValue. Strings of three characters
                // or fewer pass unchanged; longer ones are parsed and rewritten in the "yyyy年MM月"
                // pattern.
                Object[] values = (Object[]) e.getFormatValue();
                if (values[0] != null) {
                    if (values[0].toString().length() > 3) {
                        String parseTime = values[0].toString();
                        values[0] = DateUtils.formatDate(DateUtils.parseDate(parseTime), "yyyy年MM月");
                    }
                }
            } else if (StringUtils.equals("eafc_month", column.getFieldKey())) {
                e.setFormatValue(String.format("%s月", e.getFormatValue()));
            } else if (StringUtils.equals("eafc_quarter", column.getFieldKey())) {
                String value = (String) e.getFormatValue();
                // The quarter maps "1", "2" and "3" to their Chinese numerals. Every other value,
                // including null, falls through to the fourth quarter.
                e.setFormatValue(String.format("第%s季度", "1".equals(value) ? "一" : ("2".equals(value) ? "二" : ("3".equals(value) ? "三" : "四"))));
            } else if (StringUtils.equals("eafc_halfyear", column.getFieldKey())) {
                // The value must be a numeric string. Months 1 to 6 give the first half-year and 7
                // or above the second, so 6 gives 上半年 and 7 gives 下半年.
                e.setFormatValue(String.format("%s半年", Integer.parseInt(e.getFormatValue().toString()) < 7 ? "上" : "下"));
            } else if (StringUtils.equals("eafc_year", column.getFieldKey())) {
                e.setFormatValue(String.format("%s年", e.getFormatValue()));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Each filter on eafc_period must hold a Date. Only the day of month is reset to 1 and the
        // time of day is kept, so a value on day 17 becomes day 1 of the same month and year.
        List<QFilter> periodFilters = filters.stream().filter(k -> StringUtils.equals("eafc_period", k.getProperty())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(periodFilters)) {
            for (QFilter filterItem : periodFilters) {
                Date date = (Date) filterItem.getValue();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                Date firstDayOfMonth = calendar.getTime();
                // The existing QFilter is changed in place, so no new filter has to be added to
                // the list.
                filterItem.__setValue(firstDayOfMonth);
            }
        }
        // When the handle is running it owns the rest of the filtering. The status restriction and
        // the ordering below are then skipped.
        if (VoucherTidyDyFormChildrenHandle.getIsRun(getView().getFormShowParameter())) {
            VoucherTidyDyFormChildrenHandle handle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
            handle.setFilter(e);
            return;
        }
        IListView listView = (IListView) this.getView();
        String invoiceSortFileFormId = listView.getBillFormId();
        // Every form except eafc_invoice_sort_file gets the status "1"/"2" restriction, which
        // matches the trimmed combo in filterContainerInit.
        if (!StringUtils.equals("eafc_invoice_sort_file", invoiceSortFileFormId) ) {
            e.addCustomQFilter(new QFilter("eafc_data_stauts", "in", Arrays.asList("1", "2")));
        }

        // Rows are ordered by status first, then by id.
        e.setOrderBy("eafc_data_stauts,id");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Every close sends the string "close" back to the parent view. The superclass handler is
        // not called here.
        this.getView().returnDataToParent("close");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The superclass and the handle get the click before this switch does. The entity id from
        // the list model is the entity name passed to the volume methods.
        super.itemClick(evt);
        VoucherTidyDyFormChildrenHandle handle = new VoucherTidyDyFormChildrenHandle(getView(), getModel());
        handle.itemClick(evt);
        String key = evt.getItemKey();
        IListView listView = (IListView) this.getView();
        String entityId = listView.getListModel().getEntityId();
        switch (key) {
            case "eafc_switch":
                // Flips the cached toggle between "0" and "63". The returned value is not used on
                // this path.
                getVisible();
                break;
            case "eafc_bar_volume":
                barVolume(entityId);
                break;
            case "eafc_sel_volume":
                // 选择组卷
                selVolume(entityId);
                break;
            case "eafc_bar_archive":
                // checkRsProcess has already shown a tip when it returns an empty list. Archiving
                // itself starts only after the user confirms, in confirmCallBack.
                ListSelectedRowCollection selectedRows = getSelectedRows();
                List<Object> fileIds = checkRsProcess(selectedRows);
                if (fileIds.isEmpty()) {
                    return;
                }
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(TO_QUICK_ARCHIVE_QES_CALLBACK, this);
                this.getView().showConfirm("已选择" + fileIds.size() + "份文件，是否确认归档？", MessageBoxOptions.YesNo, callBackListener);
                break;
            case "eafc_bar_remove": {
                // 获取列表选中行
                ListSelectedRowCollection selectedRows3 = ((IListView) this.getView()).getSelectedRows();
                // Removal needs at least one selected row. Each loaded eafc_base_bill row must
                // have a source system of exactly "手工", so any other value, including empty,
                // blocks the whole selection.
                if (kd.bos.orm.util.CollectionUtils.isEmpty(selectedRows3)) {
                    this.getView().showTipNotification("请选择至少一条记录！");
                    return;
                }
                // 移除校验
                Object[] primaryKeyValues = selectedRows3.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
                DynamicObject[] baseBills  = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_source_system", new QFilter[]{qFilter});
                if (baseBills == null || baseBills.length == 0) {
                    this.getView().showTipNotification("找不到选中数据");
                    return;
                }
                for (DynamicObject baseBill : baseBills) {
                    if (!"手工".equals(baseBill.getString("eafc_source_system"))) {
                        this.getView().showTipNotification("选择数据中存在在线接收数据，不可移除。");
                        return;
                    }
                }
                // The removal form is modal. Its return value, expected to be the reason text, is
                // handled in closedCallBack under TO_REMOVE_QES_CALLBACK.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eafc_remove_confirm");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, TO_REMOVE_QES_CALLBACK));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
                break;
            }
            case "eafc_manual_vol":
                // 手工组卷
                Long arcOrgId = PageUtils.getViewFilterOrgId(this.getView());
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("eafc_manual_volume");
                showParameter.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrgId);
                showParameter.setCloseCallBack(new CloseCallBack(this, MANUAL_VOLUME_CLOSE_BACK));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            case "fpy_smart_vol":
                //智能组卷
                smartVolume(entityId);
                break;
            case "eafc_scan_vol":
                // The item key is passed to the scan form as its "source" parameter.
                scanVolume(key);
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        if (TO_QUICK_ARCHIVE_QES_CALLBACK.equals(callBackId)) {
            // Results are compared by their int values. No, or a closed box, does nothing.
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                this.getView().invokeOperation("quick_file_archive");
            }
        } else if (TO_REMOVE_QES_CALLBACK.equals(callBackId)) {
        }
    }

    /**
     * 检查过账流水的合法性
     */
    protected List<Object> checkRsProcess(ListSelectedRowCollection selectedRows) {
        // An empty list, never null, is returned on rejection, so callers only test isEmpty. A
        // single selected row whose eafc_base_bill status is not VAR_2 rejects the whole
        // selection.
        List<Object> nullRet = new ArrayList<>();
        if (null == selectedRows || selectedRows.isEmpty()) {
            this.getView().showTipNotification("请选择要登记归档的数据");
            return nullRet;
        }
        List<Object> fileIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        //先过滤掉非可操作状态
        String[] filterFileStatus = new String[]{EafcBaseBillConstant.DataStauts.VAR_2.getValue()};
        if (ORM.create().exists("eafc_base_bill",
                new QFilter("id", "in", fileIds)
                        .and("eafc_data_stauts", "not in", filterFileStatus)
                        .toArray()
        )) {
            this.getView().showTipNotification("选择文件的状态在归档中,不可登记归档");
            return nullRet;
        }
        return fileIds;
    }

    /**
     * 打开登记归档界面
     */
    protected void showRsProcessForm(ListSelectedRowCollection selectedRows, int type) {
        // Runs the same status check as checkRsProcess, with the literal "2" in place of the enum
        // value.
        if (null == selectedRows || selectedRows.size() == 0) {
            this.getView().showTipNotification("请选择要登记归档的数据");
            return;
        }

        List<Object> billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        //先过滤掉非可操作状态
        String[] filterFileStatus = new String[]{"2"};
        if (ORM.create().exists("eafc_base_bill",
                new QFilter("id", "in", billIds).and("eafc_data_stauts", "not in", filterFileStatus).toArray())) {
            this.getView().showTipNotification("选择数据的状态在归档中,不可登记归档");
            return;
        }
        QFilter qFilter = new QFilter("id", "in", billIds);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_base_bill",
                "id", new QFilter[]{qFilter});
        // IDS is built from the loaded objects, so only ids that exist in eafc_base_bill are
        // handed to the form.
        List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("IDS", ids);
        fsp.setCustomParam("RECORD_TYPE", "RECORD_TYPE_FILE");
        fsp.setFormId("eafc_rs_process");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, RS_FORM_CLOSE_TAB));
        fsp.setShowTitle(true);
        this.getView().showForm(fsp);
        // The parent view is flushed after the modal is shown, so pending actions on the parent
        // reach the client too.
        this.getView().sendFormAction(this.getView().getParentView());
    }


    /**
     * 列表上的选择组卷按钮
     */
    protected void selVolume(String entityName) {
        // 获取列表选中的数据
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // The checks run in order and each one stops at the first failure with a tip. They are: a
        // non-empty selection, an eafc_base_bill row for every selected id, no row in another
        // status than VAR_2, filled references and period on every row, and one shared
        // organisation and book type.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请选择一条记录！");
            return;
        }
        //判断选中的数据是否是完整数据
        if (ORM.create().count(this.getClass().getName(), "eafc_base_bill", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())}) != selectedRows.getPrimaryKeyValues().length) {
            this.getView().showTipNotification("该记录数据不完整!");
            return;
        }
        //判断选中的数据状态 是否全部为待归档
        if (ORM.create().exists(entityName, new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues()), new QFilter("eafc_data_stauts", "!=",
                EafcBaseBillConstant.DataStauts.VAR_2.getValue())})){
            this.getView().showTipNotification(String.format("存在不是%s的记录！",EafcBaseBillConstant.DataStauts.VAR_2.getName()));
            return;
        }

        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] values = BusinessDataServiceHelper.load(entityName, "id,eafc_period,eafc_arcorg.id,org.id,eafc_book_type.id,eafc_business.id", new QFilter[]{qFilter});

        Set<String> dateSet = new HashSet<>();
        for (DynamicObject value : values) {
            Date period = value.getDate("eafc_period");
            Long arcOrgId = value.getLong("eafc_arcorg.id");
            Long bookTypeId = value.getLong("eafc_book_type.id");
            Long businessId = value.getLong("eafc_business.id");
            //校验条件
            if (arcOrgId == 0) {
                this.getView().showTipNotification("归档组织不可为空！");
                return;
            }
            if (bookTypeId == 0) {
                this.getView().showTipNotification("账簿类型不可为空！");
                return;
            }
            if (businessId == 0) {
                this.getView().showTipNotification("三级分类不可为空！");
                return;
            }
            if (period == null) {
                this.getView().showTipNotification("期属不可为空！");
                return;
            }

            // The key holds only organisation and book type. Rows (org 5, book 7) and (org 5, book
            // 8) give "_5_7" and "_5_8", the set grows to 2, and the second row triggers the
            // mismatch tip.
            StringBuilder unique = new StringBuilder();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(period);
            long eafcBookTypeId = value.getLong("eafc_book_type.id");
            unique.append("_").append(arcOrgId).append("_").append(eafcBookTypeId);
            dateSet.add(unique.toString());
            if (dateSet.size() > 1) {
                this.getView().showTipNotification("所选数据组织、账簿类型不一致！");
                return;
            }
        }
        // 单据业务映射关系
        BusinessTypeDto currentBusinessDto = this.getCurrentBusinessDto();
        if (currentBusinessDto == null) {
            this.getView().showTipNotification("映射关系不存在！");
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        // System business types take their volume form from FileVolumeRelEnum by entity name.
        // Other types use the layout volume set on the business DTO.
        if (currentBusinessDto.isSystem()) {
            FileVolumeRelEnum volumeRelEnum = FileVolumeRelEnum.getEnumByFileFormId(entityName);
            billShowParameter.setFormId(volumeRelEnum.getVolumeFormId());
        } else {
            billShowParameter.setFormId(currentBusinessDto.getLayoutVolume());
        }
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        //为新建添加帮助信息
        billShowParameter.setCustomParam("PARAMS_INPUTTYPE", "eafc_voucher_volume_select_list");
        //添加单据ID
        billShowParameter.setCustomParam("PARAMS_IDS", Arrays.stream(selectedRows.getPrimaryKeyValues()).map(id -> Long.valueOf(id.toString())).collect(Collectors.toList()));
        // Same fixed 1366 by 768 modal size that scanVolume uses.
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("768");
        styleCss.setWidth("1366");
        billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // 注册回调函数供刷新使用
        billShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_VOLUME));
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // For the check-result column the default link action is cancelled. The inspection tips
        // are shown for the focused row of the list's own entity.
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("eafc_check_result".equals(fieldName)) {
            args.setCancel(true);
            Object pkValue = getFocusRowPkId();
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            String entityId = billList.getEntityId();
            // 显示校验结果提示
            FormShowUtil.showInspectDetailTips(this.getView(), entityId, pkValue);
        }
    }

    /**
     * Sets business columns to buVisible and archive columns to the opposite value. Cached hidden
     * columns are then forced to 0, and because that step runs last it wins. This differs from
     * createColumnSetting, where the business list wins. The result is saved to the user's setting
     * and, if isUpdateBind is set, the list is rebound.
     */
    protected void switchColumn(int buVisible, boolean isUpdateBind) {
        List<String> bussinessColumnList = getBussinessColumn();
        List<String> archiveColumnList = getArchiveColumn();
        List<String> hideColumnList = PageUtils.getPageCacheSerOrElse(this.getView().getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE", new ArrayList());
        BillList billList = (BillList) this.getControl("billlistap");
        billList.clearSelection();
        billList.getListUserOption();
        // Any non-zero buVisible gives 0. So 63 for business columns gives 0 for archive columns,
        // and 0 gives 63.
        int arVisible = buVisible == 0 ? 63 : 0;
        // 默认加载列（含上次保存个性化设置，如果有的话）
        List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
        List<IListColumn> columns = billList.getShowListColumns();
        for (IListColumn column : columns) {
            column.getEntityName();
            column.getListFieldKey();
            // These updates set fixed values, so running them once for each shown column leaves
            // the same result as a single pass.
            listFieldsControlColumns.stream().filter(item -> bussinessColumnList.contains(item.get("listFieldKey")))
                    .forEach(map -> {
                        map.put("visible", buVisible);
                    });
            listFieldsControlColumns.stream().filter(item -> archiveColumnList.contains(item.get("listFieldKey")))
                    .forEach(map -> {
                        map.put("visible", arVisible);
                    });
            listFieldsControlColumns.stream().filter(item -> hideColumnList.contains(item.get("listFieldKey")))
                    .forEach(map -> {
                        map.put("visible", 0);
                    });
        }
        // An empty list is neither saved nor replaced. A blank settings key skips the save, and
        // any exception there is only logged.
        if (!listFieldsControlColumns.isEmpty()) {
            try {
                String listFieldsControlKey = this.getListFieldsControlColumnsKey();
                if (StringUtils.isNotBlank(listFieldsControlKey)) {
                    // The current user id is parsed from its string form into a long to key the
                    // per-user setting.
                    UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), listFieldsControlKey,
                            SerializationUtils.toJsonString(listFieldsControlColumns));
                }
            } catch (Exception e) {
                logger.warn(e);
            }
        }
        if (isUpdateBind) {
            // Null is passed so the list rebinds with its current state and picks up the changed
            // visibility.
            billList.bindData(null);
        }
    }


    /**
     * A cached "0" becomes 63; any other value, including missing, becomes 0. Starting from the
     * seeded "63", the first click stores "0" and the second stores "63" again.
     */
    private int getVisible() {
        String showOrHide = getPageCache().get(SHOW_OR_HIDE);
        int visible = StringUtils.equals(showOrHide, "0") ? 63 : 0;
        showOrHide = Integer.toString(visible);
        getPageCache().put(SHOW_OR_HIDE, showOrHide);
        return visible;
    }

    /**
     * 初始化列表列设置并保存到用户配置
     */
    protected void createColumnSetting() {
        // Does nothing when the list already has control columns, such as ones loaded from a saved
        // user setting. Otherwise one entry is built per shown column, with seq following display
        // order from 0.
        BillList billList = (BillList) this.getControl("billlistap");
        List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
        List<String> hideColumnList = PageUtils.getPageCacheSerOrElse(this.getView().getPageCache(), "HIDE_COLUME_BY_CONFIG_CACHE", new ArrayList());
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
                // Width is left empty and fixed is set to false, so no column starts pinned or
                // sized.
                listColumn.put("width", "");
                // The business list wins over the archive list, and the archive list wins over the
                // hidden list. Here the lists are matched against the column's list field key.
                if (getBussinessColumn().contains(listFieldKey)) {
                    listColumn.put("visible", 63);
                } else if (getArchiveColumn().contains(listFieldKey)) {
                    listColumn.put("visible", 0);
                } else if (hideColumnList.contains(listFieldKey)) {
                    listColumn.put("visible", 0);
                } else {
                    // A column in none of the three lists keeps its own configured visibility.
                    listColumn.put("visible", column.getVisible());
                }
                listColumn.put("fixed", false);
                listColumn.put("seq", i++);
                listColumns.add(listColumn);
            }
            try {
                String listFieldsControlKey = this.getListFieldsControlColumnsKey();
                if (StringUtils.isNotBlank(listFieldsControlKey)) {
                    UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), listFieldsControlKey,
                            SerializationUtils.toJsonString(listColumns));
                }
                // This sits in the same try block as the save, so if the save throws, the list
                // does not get the new columns either.
                billList.setListFieldsControlColumns(listColumns);
            } catch (Exception e) {
                logger.warn(e);
            }
        }
    }

    /**
     * 列表上的批量建卷按钮
     */
    public void barVolume(String entityName) {
        // 获取列表选中的数据
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请选择一条记录！");
            return;
        }
        //判断选中的数据是否是完整数据
        if (ORM.create().count(this.getClass().getName(), "eafc_base_bill", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())}) != selectedRows.getPrimaryKeyValues().length) {
            this.getView().showTipNotification("该记录数据不完整!");
            return;
        }
        //判断选中的数据状态 是否全部为待归档
        if (ORM.create().exists(entityName, new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues()), new QFilter("eafc_data_stauts", "!=",
                EafcBaseBillConstant.DataStauts.VAR_2.getValue())})){
            this.getView().showTipNotification(String.format("存在不是%s的记录！",EafcBaseBillConstant.DataStauts.VAR_2.getName()));
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        //所选实体单据为半年报、季度报表时，需传递半年、季度
        String selectSqlAppend = "";
        if("eafc_report_half_year".equals(entityName)){
            selectSqlAppend = ",eafc_half_year";
        }else if("eafc_report_quarter".equals(entityName)){
            selectSqlAppend = ",eafc_quarter";
        }
        DynamicObject[] values = BusinessDataServiceHelper.load(entityName,
                "id,eafc_period,eafc_arcorg.id,org.id,eafc_book_type.id,eafc_business.number,eafc_business.id" + selectSqlAppend,
                new QFilter[]{qFilter});

        Set<String> dateSet = new HashSet<>();
        for (DynamicObject value : values) {
            Date period = value.getDate("eafc_period");
            Long arcOrgId = value.getLong("eafc_arcorg.id");
            Long bookTypeId = value.getLong("eafc_book_type.id");
            Long businessId = value.getLong("eafc_business.id");
            value.getString("eafc_business.number");
            //校验条件
            if (arcOrgId == 0) {
                this.getView().showTipNotification("归档组织不可为空！");
                return;
            }
            if (bookTypeId == 0) {
                this.getView().showTipNotification("账簿类型不可为空！");
                return;
            }
            if (businessId == 0) {
                this.getView().showTipNotification("三级分类不可为空！");
                return;
            }
            if (period == null) {
                this.getView().showTipNotification("期属不可为空！");
                return;
            }
            StringBuilder unique = new StringBuilder();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(period);
            String sar = "";
            if ("eafc_report_year".equals(entityName)) {
                sar = calendar.getWeekYear() + "";
            } else if ("eafc_report_half_year".equals(entityName)) {
                sar = calendar.getWeekYear() + value.getString("eafc_half_year");
            } else if ("eafc_report_quarter".equals(entityName)) {
                sar = calendar.getWeekYear() + value.getString("eafc_quarter");
            } else {
                sar = calendar.getWeekYear() + "" + calendar.get(Calendar.MONTH);
            }
            // As in selVolume, rows are grouped only by organisation and book type; two rows from
            // different periods with the same pair are accepted.
            unique.append("_").append(arcOrgId).append("_").append(bookTypeId);
            dateSet.add(unique.toString());
            if (dateSet.size() > 1) {
                this.getView().showTipNotification("所选数据组织、账簿类型不一致！");
                return;
            }
        }

        // 单据业务映射关系
        BusinessTypeDto currentBusinessDto = this.getCurrentBusinessDto();
        if (currentBusinessDto == null) {
            this.getView().showTipNotification("映射关系不存在！");
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        if (currentBusinessDto.isSystem()) {
            FileVolumeRelEnum volumeRelEnum = FileVolumeRelEnum.getEnumByFileFormId(entityName);
            billShowParameter.setFormId(volumeRelEnum.getVolumeFormId());
        } else {
            billShowParameter.setFormId(currentBusinessDto.getLayoutVolume());
        }
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        //为新建添加帮助信息
        billShowParameter.setCustomParam("PARAMS_INPUTTYPE", "eafc_voucher_volume_select_add");
        //添加单据ID
        billShowParameter.setCustomParam("PARAMS_IDS", Arrays.stream(selectedRows.getPrimaryKeyValues()).map(id -> Long.valueOf(id.toString())).collect(Collectors.toList()));
        // 注册回调函数供刷新使用
        billShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_VOLUME));
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if ("quick_file_archive".equals(optKey)) {
            //刷新列表
            PageUtils.refreshList((IListView) this.getView());
        }
        if ("reverse_archive".equals(optKey)) {
            this.getView().showSuccessNotification("反归档成功");
            PageUtils.refreshList((IListView) this.getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        formOperate.getOperateKey();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Every modal close returns here, and the last step refreshes the list whatever the action
        // id. That refresh is the only reaction to the volume, manual, scan and registration
        // forms.
        super.closedCallBack(evt);

        IListView listView = (IListView) this.getView();
        String entityId = listView.getListModel().getEntityId();

        if (TO_REMOVE_QES_CALLBACK.equals(evt.getActionId())) {
            Object returnData = evt.getReturnData();
            // The return value is cast to String, and an empty string means the removal form was
            // closed without a reason. The selection is read again here, at close time.
            if (returnData != null && StringUtils.isNotEmpty((String) returnData)) {
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
                if ("eafc_invoice".equals(entityId)) {
                    DynamicObject[] invoices = BusinessDataServiceHelper.load(entityId, "id,eafc_data_stauts", qFilter.toArray());
                    // Only invoices get status "9" here. The remove flag and reason are set next,
                    // and the objects are saved in one batch.
                    Arrays.stream(invoices).forEach(voucher -> {
                        voucher.set("eafc_data_stauts", "9");
                    });
                    for (DynamicObject invoice : invoices) {
                        if (invoice != null) {
                            invoice.set("eafc_remove_symbol", true);
                            invoice.set("eafc_remove_reason", returnData);
                        }
                    }
                    SaveServiceHelper.save(invoices);
                    // 操作票据 单据验证表
                    AbstractFourInspect.startHandleInspect(selectedRows.getPrimaryKeyValues(), true);
                } else {
                    DynamicObject[] vouchers = BusinessDataServiceHelper.load(entityId,
                            "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business," +
                                    "eafc_volume_relationid,eafc_volume," +
                                    "eafc_remove_symbol,eafc_remove_reason," +
                                    "eafc_sign_status,eafc_entity_status", qFilter.toArray());
                    // 需要拆分案卷的文件id
                    List<Long> needVolumeFileIds = new ArrayList<>(8);
                    for (DynamicObject voucher : vouchers) {
                        if (voucher != null) {
                            voucher.set("eafc_remove_symbol", true);
                            voucher.set("eafc_remove_reason", returnData);
                            // 如果含有案卷关联，需要拆分案卷
                            Long volumeRelationId = voucher.getLong("eafc_volume_relationid");
                            // Zero means no relation. The existence check leaves out ids that no
                            // longer point at an eafc_volume row.
                            if (volumeRelationId != 0 && QueryServiceHelper.exists("eafc_volume", volumeRelationId)) {
                                needVolumeFileIds.add(voucher.getLong("id"));
                            }
                        }
                    }
                    // 同步标识移除信息到主表
                    VolumeUtil.syncBaseBillData(vouchers);
                    // 拆分案卷
                    IVolumeService volumeService = new VolumeServiceImpl();
                    // The list may be empty when no selected file belongs to a volume. The status
                    // value VAR_11 is passed along unchanged.
                    volumeService.splitFileAndBook(needVolumeFileIds, EafcBaseBillConstant.DataStauts.VAR_11.getValue());
                    // 操作凭证 单据验证表
                    AbstractFourInspect.startHandleInspect(selectedRows.getPrimaryKeyValues(), false);
                }
                // The list is refreshed here and again by the final refreshList.
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification("标识移除成功");
            }
        }
        PageUtils.refreshList((IListView) this.getView());
    }

    /**
     * Subclasses return list field keys. They are compared with each column's "listFieldKey" in
     * createColumnSetting and switchColumn.
     */
    protected abstract List<String> getBussinessColumn();

    /**
     * Keys returned here are hidden when business columns are shown and shown when business
     * columns are hidden.
     */
    protected abstract List<String> getArchiveColumn();

    /**
     * 获取当前业务分类
     */
    protected BusinessTypeDto getCurrentBusinessDto() {
        // The business number comes from the form's custom parameter CUS_TYPE_BUSINESS_NUM. A null
        // result makes all three volume actions stop with a mapping tip.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String busNum = (String) showParameter.getCustomParam("CUS_TYPE_BUSINESS_NUM");
        return BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
    }

    /**
     * 智能组卷
     */
    protected void smartVolume(String entityName) {
        // 获取列表选中的数据
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请选择一条记录！");
            return;
        }
        //判断选中的数据是否是完整数据
        if (ORM.create().count(this.getClass().getName(), "eafc_base_bill", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())}) != selectedRows.getPrimaryKeyValues().length) {
            this.getView().showTipNotification("该记录数据不完整!");
            return;
        }
        //判断选中的数据状态 是否全部为待归档
        if (ORM.create().exists(entityName, new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues()), new QFilter("eafc_data_stauts", "!=",
                EafcBaseBillConstant.DataStauts.VAR_2.getValue())})){
            this.getView().showTipNotification(String.format("存在不是%s的记录！",EafcBaseBillConstant.DataStauts.VAR_2.getName()));
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] values = BusinessDataServiceHelper.load(entityName, "id,eafc_period,eafc_arcorg.id,org.id,eafc_book_type.id,eafc_business.id", new QFilter[]{qFilter});

        Set<String> dateSet = new HashSet<>();
        for (DynamicObject value : values) {
            Date period = value.getDate("eafc_period");
            Long arcOrgId = value.getLong("eafc_arcorg.id");
            Long bookTypeId = value.getLong("eafc_book_type.id");
            Long businessId = value.getLong("eafc_business.id");
            //校验条件
            if (arcOrgId == 0) {
                this.getView().showTipNotification("归档组织不可为空！");
                return;
            }
            if (bookTypeId == 0) {
                this.getView().showTipNotification("账簿类型不可为空！");
                return;
            }
            if (businessId == 0) {
                this.getView().showTipNotification("三级分类不可为空！");
                return;
            }
            if (period == null) {
                this.getView().showTipNotification("期属不可为空！");
                return;
            }
            StringBuilder unique = new StringBuilder();
            long eafcBookTypeId = value.getLong("eafc_book_type.id");
            unique.append("_").append(arcOrgId).append("_").append(eafcBookTypeId);
            dateSet.add(unique.toString());
            if (dateSet.size() > 1) {
                this.getView().showTipNotification("所选数据组织、机构问题不一致！");
                return;
            }
        }
        // 单据业务映射关系
        BusinessTypeDto currentBusinessDto = this.getCurrentBusinessDto();
        if (currentBusinessDto == null) {
            this.getView().showTipNotification("映射关系不存在！");
            return;
        }
        // 执行组卷操作
        long startTime = System.currentTimeMillis();
        // The batch number is "smartvol_" followed by ten random characters and tags the start and
        // end log lines.
        String batchNumber = "smartvol_" + RandomUtil.generateString(10);
        logger.info("智能组卷开始，批次号:{}", batchNumber);
        // After the loop every row shares organisation and book type, so the first row stands for
        // all of them.
        long arcOrgId = values[0].getLong("eafc_arcorg.id");
        long bookTypeId = values[0].getLong("eafc_book_type.id");
        // Only the business numbers PZ, MXZ and ZZ start a helper, each in volume mode VAR_2. For
        // any other number no helper runs, and the success tip and refresh still follow.
        if ("PZ".equals(currentBusinessDto.getNumber())) {
            //凭证组卷
            AutoVolumeHelper helperPz = new AutoVolumeHelper(arcOrgId, bookTypeId, "PZ", batchNumber,
                    EafcVolumeConstant.VolumeMode.VAR_2.getValue());
            // If no usable volume scheme is found the method stops with a tip, before any volume
            // is built.
            if (!AutoVolumeHelper.checkAutoVolumeScheme(helperPz.getScheme(), EafcVolumeConstant.VolumeMode.VAR_2.getValue())) {
                this.getView().showTipNotification("没有可用的组卷规则，请先进行配置");
                return;
            }
            // The helper gets the same id filter used to load the rows, so only the selected
            // records are grouped.
            helperPz.autoVolume(qFilter);
        } else if ("MXZ".equals(currentBusinessDto.getNumber())) {
            AutoVolumeHelper helperMxz = new AutoVolumeHelper(arcOrgId, bookTypeId, "MXZ", batchNumber,
                    EafcVolumeConstant.VolumeMode.VAR_2.getValue());
            if (!AutoVolumeHelper.checkAutoVolumeScheme(helperMxz.getScheme(), EafcVolumeConstant.VolumeMode.VAR_2.getValue())) {
                this.getView().showTipNotification("没有可用的组卷规则，请先进行配置");
                return;
            }
            helperMxz.autoVolume(qFilter);
        } else if ("ZZ".equals(currentBusinessDto.getNumber())) {
            AutoVolumeHelper helperZz = new AutoVolumeHelper(arcOrgId, bookTypeId, "ZZ", batchNumber,
                    EafcVolumeConstant.VolumeMode.VAR_2.getValue());
            if (!AutoVolumeHelper.checkAutoVolumeScheme(helperZz.getScheme(), EafcVolumeConstant.VolumeMode.VAR_2.getValue())) {
                this.getView().showTipNotification("没有可用的组卷规则，请先进行配置");
                return;
            }
            helperZz.autoVolume(qFilter);
        }
        this.getView().showSuccessNotification("操作成功");
        // 刷新视图
        this.getView().invokeOperation("refresh");
        // The logged duration is in milliseconds from just before the batch number was made.
        logger.info("智能组卷结束，批次号:{}，耗时:{}", batchNumber, System.currentTimeMillis() - startTime);
    }

    /**
     * 扫描组卷
     */
    private void scanVolume(String key) {
        // The scan form opens in add-new mode as a modal at a fixed size. On close, closedCallBack
        // only refreshes the list.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(TO_SCAN_VOLUME);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, TO_SCAN_VOLUME));
        StyleCss scanCss = new StyleCss();
        scanCss.setHeight("768");
        scanCss.setWidth("1366");
        showParameter.getOpenStyle().setInlineStyleCss(scanCss);
        showParameter.setCustomParam("source", key);
        this.getView().showForm(showParameter);
    }



}
