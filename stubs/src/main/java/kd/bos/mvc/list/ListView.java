// Stand-in for the host platform's list view: a page showing an entity's bill list with the entity's list plug-ins, its filter container, selection, and operations on the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.host.DataModel;
import stubs.host.FormView;
import stubs.host.Meta;

/**
 * The list of an entity: its metadata's "listPlugins" run on this page; the bill list ("billlistap") queries the
 * entity's rows; the filter container ("filtercontainerap") offers the entity's "filterColumns" (field names, or
 * {"fieldName": ..., "default": value or [values]}).
 */
public class ListView extends FormView implements IListView {
    public static final String BILL_LIST_KEY = "billlistap";
    public static final String FILTER_CONTAINER_KEY = "filtercontainerap";
    public static final String TOOLBAR_KEY = "toolbarap";

    private final String billFormId;

    public ListView(FormShowParameter showParameter) {
        super(showParameter);
        this.billFormId = showParameter instanceof ListShowParameter && ((ListShowParameter) showParameter).getBillFormId() != null
                ? ((ListShowParameter) showParameter).getBillFormId() : showParameter.getFormId();
        getBillList();
        control(FILTER_CONTAINER_KEY, FilterContainer.class);
        if (Meta.exists(billFormId)) {
            // the host keeps the entity a list shows (a list layout's base entity) in its page cache under "blee"
            getPageCache().put("blee", Meta.entityType(billFormId).getName());
        }
    }

    /** Opens the list of an entity as the user's first page, with custom params. */
    public static ListView open(String entityId, Map<String, Object> params) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(entityId);
        param.setCustomParams(params);
        return (ListView) FormView.open(param, null);
    }

    // ---------- page life ----------

    @Override
    protected List<String> pluginClassNames() {
        return Meta.exists(billFormId) ? Meta.listPlugins(billFormId) : new ArrayList<String>();
    }

    /** A list page works on a new, empty bill of its entity. */
    @Override
    protected boolean createModel() {
        if (!Meta.exists(billFormId)) {
            return false;
        }
        model = new DataModel(this, Meta.entityType(billFormId), null);
        return false;
    }

    /** beforeBindData, the filter container's initialisation, the list query, afterBindData. */
    @Override
    protected void bind() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeBindData(e);
        }
        initFilterContainer();
        getBillList().bindData(null);
        for (AbstractFormPlugin p : plugins()) {
            p.afterBindData(e);
        }
    }

    /** The list's own toolbar reaches every list plug-in without registering, as on the host. */
    @Override
    public void itemClick(String toolbarKey, String itemKey, String opKey) {
        if (TOOLBAR_KEY.equals(toolbarKey)) {
            kd.bos.form.control.Control bar = control(TOOLBAR_KEY, kd.bos.form.control.Toolbar.class);
            for (AbstractListPlugin p : getListPlugins()) {
                bar.addItemClickListener(p);
            }
        }
        super.itemClick(toolbarKey, itemKey, opKey);
    }

    /** Queries the list again. */
    @Override
    public void refresh() {
        getBillList().refresh();
    }

    /** Queries the list again, as the host's list does when a plug-in updates its view. */
    @Override
    public void updateView() {
        refresh();
    }

    /** After a successful operation that writes (not a "donothing" one) the list shows the rows as they now are. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationResult result = super.invokeOperation(operateKey, option);
        JSONObject op = Meta.exists(billFormId) ? Meta.operation(billFormId, operateKey) : null;
        boolean writes = op == null || !"donothing".equals(op.getString("kind"));
        if (result != null && result.isSuccess() && writes && !isClosed()) {
            getBillList().refresh();
        }
        return result;
    }

    /** The bills the selected rows show, as the store holds them. */
    @Override
    protected DynamicObject[] operationDataEntities(String operateKey) {
        Object[] pks = getSelectedRows().getPrimaryKeyValues();
        if (pks.length == 0) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(billFormId));
    }

    @Override
    protected ListSelectedRowCollection operationSelectedRows() {
        return getSelectedRows();
    }

    /** The list plug-ins of this page. */
    public List<AbstractListPlugin> getListPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    // ---------- filter container ----------

    private void initFilterContainer() {
        FilterContainer container = getFilterContainer();
        if (container.getCommonFilterColumns().isEmpty()) {
            container.getCommonFilterColumns().addAll(filterColumns());
        }
        FilterContainerInitEvent event = container.fireInit();
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        for (AbstractListPlugin p : getListPlugins()) {
            p.filterContainerInit(args);
        }
        cacheFilterValues();
    }

    /** A user sets the values of a filter column (empty: no condition) and searches; the list queries again. */
    public void search(Map<String, List<Object>> values) {
        FilterContainer container = getFilterContainer();
        for (FilterColumn column : container.getCommonFilterColumns()) {
            if (values.containsKey(column.getFieldName())) {
                column.setDefaultValue(null);
                List<Object> typed = new ArrayList<>(values.get(column.getFieldName()));
                // a date column hands its values on as dates
                IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(billFormId).findProperty(column.getFieldName());
                if (prop instanceof DateTimeProp) {
                    typed.replaceAll(((DateTimeProp) prop)::convert);
                }
                column.setDefaultValues(typed);
            }
        }
        Map<String, Object> filterValues = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> value : values.entrySet()) {
            filterValues.put(value.getKey(), value.getValue());
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(container, filterValues);
        for (AbstractListPlugin p : getListPlugins()) {
            p.filterContainerSearchClick(args);
        }
        if (args.isCancel()) {
            return;
        }
        container.fireSearchClick();
        cacheFilterValues();
        getBillList().refresh();
    }

    /** The conditions of the filter container's current values. */
    public List<QFilter> filterContainerFilters() {
        return getFilterContainer().getQFilters();
    }

    private void cacheFilterValues() {
        FilterContainerFilterValues values = new FilterContainerFilterValues();
        for (FilterColumn column : getFilterContainer().getCommonFilterColumns()) {
            values.getFastFilterValues().put(column.getFieldName(), column.getFilterValues());
        }
        getPageCache().put(FILTER_CONTAINER_KEY + "_cachedFilterValues", values.serialize());
    }

    private List<FilterColumn> filterColumns() {
        List<FilterColumn> columns = new ArrayList<>();
        JSONObject json = Meta.json(billFormId);
        JSONArray declared = json == null ? null : json.getJSONArray("filterColumns");
        if (declared == null) {
            return columns;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
        for (Object item : declared) {
            String fieldName = item instanceof JSONObject ? ((JSONObject) item).getString("fieldName") : String.valueOf(item);
            String root = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
            IDataEntityProperty prop = type.findProperty(root);
            CommonFilterColumn column = prop instanceof BasedataProp ? new CommonBaseDataFilterColumn() : new CommonFilterColumn();
            if (column instanceof CommonBaseDataFilterColumn) {
                ((CommonBaseDataFilterColumn) column).setBaseEntityId(((BasedataProp) prop).getBaseEntityId());
            }
            column.setFieldName(fieldName);
            LocaleString caption = prop == null ? null : prop.getDisplayName();
            column.setCaption(caption != null ? caption : new LocaleString(fieldName));
            if (item instanceof JSONObject && ((JSONObject) item).containsKey("default")) {
                Object def = ((JSONObject) item).get("default");
                if (def instanceof JSONArray) {
                    column.setDefaultValues(new ArrayList<Object>((JSONArray) def));
                } else {
                    column.setDefaultValue(def);
                    column.setDefValue(def);
                }
            }
            columns.add(column);
        }
        return columns;
    }

    /** Keeps the filters the list last queried with in the page cache and shows them on the list's record. */
    public void recordFilters(SetFilterEvent event) {
        getPageCache().put(BILL_LIST_KEY + "_cqfp",
                ControlTypes.toJsonString(new FilterParameter(new ArrayList<>(event.getCustomQFilters()), event.getOrderBy())));
        List<String> shown = new ArrayList<>();
        for (QFilter filter : event.getQFilters()) {
            shown.add(String.valueOf(filter));
        }
        for (QFilter filter : event.getCustomQFilters()) {
            shown.add(String.valueOf(filter));
        }
        recordControl(BILL_LIST_KEY, "filters", shown);
        if (event.getOrderBy() != null) {
            recordControl(BILL_LIST_KEY, "orderBy", event.getOrderBy());
        }
    }

    // ---------- a user's actions on the list ----------

    /** A user selects the rows with these pks. */
    public void selectRows(List<Object> pks) {
        getBillList().selectRowsByPk(pks);
    }

    /** A user confirms the list's selection: the list hands the selected rows back to its parent and closes. */
    public void returnSelectedRows() {
        returnDataToParent(getSelectedRows());
        close();
    }

    /** A user clicks an operation link in a row's operation column: the row is selected and the operation runs. */
    public OperationResult clickOperation(int rowIndex, String operateKey) {
        getBillList().selectRows(rowIndex);
        return invokeOperation(operateKey);
    }

    /**
     * A user assigns the selected rows of a base-data list to the chosen orgs. The control plug-in the entity's metadata
     * names ("ctrlPlugin") checks them first; each refused (row, org) shows with its reason, every other one is recorded
     * as a "bos_assign" row (entity, data id, org).
     */
    public void assign(List<Long> orgIds) throws ReflectiveOperationException {
        List<Long> dataIds = new ArrayList<>();
        for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
            dataIds.add(Long.valueOf(String.valueOf(pk)));
        }
        String ctrl = Meta.json(billFormId).getString("ctrlPlugin");
        Map<Long, Map<Long, String>> refused = ctrl == null ? new LinkedHashMap<Long, Map<Long, String>>()
                : ((IBaseDataCtrlPlugin) Class.forName(ctrl).newInstance()).assignCheckWithDetail(dataIds, orgIds);
        OperationResult result = new OperationResult();
        List<DynamicObject> assigned = new ArrayList<>();
        for (Long dataId : dataIds) {
            for (Long orgId : orgIds) {
                String reason = refused.containsKey(dataId) ? refused.get(dataId).get(orgId) : null;
                if (reason != null) {
                    result.addErrorInfo(new OperateErrorInfo(dataId,
                            ErrorLevel.Error, null, dataId + " -> " + orgId + ": " + reason));
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_assign");
                row.set("entity", billFormId);
                row.set("dataid", dataId);
                row.set("org", orgId);
                assigned.add(row);
            }
        }
        SaveServiceHelper.save(assigned.toArray(new DynamicObject[0]));
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        result.setMessage(assigned.size() + " assigned");
        showOperationResult(result);
    }

    // ---------- IListView ----------

    public BillList getBillList() {
        BillList list = control(BILL_LIST_KEY, BillList.class);
        if (list.getBillFormId() == null) {
            list.setBillFormId(billFormId);
            if (showParameter instanceof ListShowParameter) {
                list.setListFilterParameter(((ListShowParameter) showParameter).getListFilterParameter());
            }
        }
        return list;
    }

    public FilterContainer getFilterContainer() {
        return control(FILTER_CONTAINER_KEY, FilterContainer.class);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    @Override
    public ListModel getListModel() {
        return getBillList().getListModel();
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    /** The entity the list shows. */
    public String getEntityTypeId() {
        return getListModel().getEntityId();
    }

    @Override
    public String getEntityId() {
        return billFormId;
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }
}
