// Stand-in for the host platform's bill list control: queries the entity's rows from the store with the list's filters, lets plug-ins and listeners shape columns, filters and cell values, and records the rows it shows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.QueryBillDataCountEvent;
import kd.bos.list.events.QueryBillDataCountListener;
import kd.bos.list.events.QueryRealCountEvent;
import kd.bos.list.events.QueryRealCountListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import stubs.host.Meta;

public class BillList extends AbstractGrid {
    /** Rows one bind reads (the stand-in shows every row on one page). */
    private static final int PAGE_SIZE = 10000;

    private String billFormId;
    private FilterParameter queryFilterParameter = new FilterParameter();
    private FilterParameter clientQueryFilterParameter = new FilterParameter();
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private List<IListColumn> showListColumns;
    private List<Map<String, Object>> listFieldsControlColumns = new ArrayList<>();
    private String rowSortField;
    private int rowSortType;
    private ListModel listModel;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int focusRow = -1;
    /** The bill (index into the query result) of each shown row: one row a bill, or one a bill's entry line. */
    private final List<Integer> shownBills = new ArrayList<>();
    private final Map<Integer, List<String>> hiddenOperateItems = new LinkedHashMap<>();
    private final Map<String, Object> listUserOption = new LinkedHashMap<>();

    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> beforePackageDataListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<QueryRealCountListener> queryRealCountListeners = new ArrayList<>();
    private final List<QueryBillDataCountListener> queryBillDataCountListeners = new ArrayList<>();

    // ---------- what the list shows ----------

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return billFormId;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter == null ? new FilterParameter() : queryFilterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter clientQueryFilterParameter) {
        this.clientQueryFilterParameter = clientQueryFilterParameter == null ? new FilterParameter() : clientQueryFilterParameter;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    /** The filter the list was opened with (its show parameter's). */
    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new ListFilterParameter() : listFilterParameter;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /**
     * The list's columns: the entity's header fields, or the "listColumns" its metadata names; then the entry fields
     * its "entryColumns" names ("entry.field": non-header columns; while one shows, each entry line is a row of its
     * own) and its "operationColumns" ({column key: [operation keys]}: each row shows the links packageData leaves visible).
     */
    public List<IListColumn> getShowListColumns() {
        if (showListColumns == null) {
            showListColumns = defaultColumns();
        }
        return showListColumns;
    }

    public List<Map<String, Object>> getListFieldsControlColumns() {
        return listFieldsControlColumns;
    }

    public void setListFieldsControlColumns(List<Map<String, Object>> listFieldsControlColumns) {
        this.listFieldsControlColumns = listFieldsControlColumns == null ? new ArrayList<>() : listFieldsControlColumns;
        show("listFieldsControlColumns", this.listFieldsControlColumns);
    }

    public Map<String, Object> getListUserOption() {
        return listUserOption;
    }

    /** Sorts the rows by one field: 1 ascending, 2 descending, 0 no sort. */
    public void setRowSort(String fieldKey, int sortType) {
        this.rowSortField = fieldKey;
        this.rowSortType = sortType;
    }

    public ListModel getListModel() {
        if (listModel == null) {
            // a list of a layout works on the entity it shows
            listModel = new ListModel(Meta.exists(billFormId) ? Meta.entityType(billFormId).getName() : billFormId);
        }
        return listModel;
    }

    /** Hides the given operations of an operation column in one row. */
    public void hideOperateItems(String operationColumnKey, int row, List<String> operationKeys) {
        hiddenOperateItems.put(row, new ArrayList<>(operationKeys));
        show("hiddenOperateItems", hiddenOperateItems);
    }

    // ---------- listeners ----------

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        afterBindDataListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        beforePackageDataListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public void addQueryRealCountListener(QueryRealCountListener listener) {
        queryRealCountListeners.add(listener);
    }

    public void addQueryBillDataCountListener(QueryBillDataCountListener listener) {
        queryBillDataCountListeners.add(listener);
    }

    // ---------- binding ----------

    public void refresh() {
        bindData(null);
    }

    public void refreshData() {
        bindData(null);
    }

    /**
     * Binds the list: beforeBindData, columns, filters (setFilter of the list plug-ins), data provider, query, then
     * beforePackageData/packageData per cell, the counts and afterBindData. The rows shown and their count go to the
     * view's record.
     */
    public void bindData(Object bindingContext) {
        if (billFormId == null) {
            return;
        }
        // The row the user last clicked keeps the focus when the list is queried again and still shows it.
        Object focusPk = focusRow >= 0 ? getFocusRowPkId() : null;
        for (BeforeBindDataListener l : new ArrayList<>(beforeBindDataListeners)) {
            l.beforeBindData(new BeforeBindDataEvent(this));
        }
        List<AbstractListPlugin> plugins = listPlugins();

        List<IListColumn> columns = new ArrayList<>(getShowListColumns());
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        for (AbstractListPlugin p : plugins) {
            p.beforeCreateListColumns(columnsArgs);
        }
        for (CreateListColumnsListener l : new ArrayList<>(createListColumnsListeners)) {
            l.createListColumns(columnsArgs);
        }
        columns = columnsArgs.getListColumns();

        SetFilterEvent filterEvent = new SetFilterEvent(this, baseFilters());
        for (AbstractListPlugin p : plugins) {
            p.setFilter(filterEvent);
        }
        List<QFilter> filters = new ArrayList<>(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        if (getView() instanceof ListView) {
            ((ListView) getView()).recordFilters(filterEvent);
        }

        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener l : new ArrayList<>(createListDataProviderListeners)) {
            l.createListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() != null
                ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(billFormId);
        provider.setQFilters(filters);
        provider.setOrderBy(orderBy(filterEvent.getOrderBy()));
        getListModel().setDataProvider(provider);
        DynamicObjectCollection rows = provider.getData(0, PAGE_SIZE);
        if (rows == null) {
            rows = new DynamicObjectCollection();
        }
        provider.getQueryResult().setCollection(rows);

        BeforePackageDataEvent beforePackage = new BeforePackageDataEvent(this, rows);
        for (AbstractListPlugin p : plugins) {
            p.beforePackageData(beforePackage);
        }
        for (BeforePackageDataListener l : new ArrayList<>(beforePackageDataListeners)) {
            l.beforePackageData(beforePackage);
        }
        List<Map<String, Object>> shown = new ArrayList<>();
        shownBills.clear();
        for (int i = 0; i < rows.size(); i++) {
            // a list showing entry columns shows each entry line of a bill as a row of its own
            for (int line = 0, lines = Math.max(1, entryLines(columns, rows.get(i))); line < lines; line++) {
                shown.add(packageRow(columns, rows.get(i), i, line, plugins));
                shownBills.add(i);
            }
        }
        selectedRows.clear();
        focusRow = -1;
        for (int i = 0; focusPk != null && focusRow < 0 && i < shownBills.size(); i++) {
            if (String.valueOf(focusPk).equals(String.valueOf(getRowData(i).getPkValue()))) {
                focusRow = i;
            }
        }
        hiddenOperateItems.clear();

        int count = provider.getQueryResult().getDataCount();
        for (QueryRealCountListener l : new ArrayList<>(queryRealCountListeners)) {
            l.queryRealCount(new QueryRealCountEvent(this, count));
        }
        for (QueryBillDataCountListener l : new ArrayList<>(queryBillDataCountListeners)) {
            l.queryBillDataCount(new QueryBillDataCountEvent(this, count));
        }
        show("rows", shown);
        show("count", count);
        show("selectedRows", new ArrayList<>());
        for (AfterBindDataListener l : new ArrayList<>(afterBindDataListeners)) {
            l.afterBindData(new AfterBindDataEvent(this));
        }
    }

    /** Filters before the plug-ins': the opening filter, the filter container's values and the query filters set. */
    private List<QFilter> baseFilters() {
        List<QFilter> filters = new ArrayList<>(listFilterParameter.getAllFilters());
        if (getView() instanceof ListView) {
            filters.addAll(((ListView) getView()).filterContainerFilters());
        }
        filters.addAll(queryFilterParameter.getAllFilters());
        filters.addAll(clientQueryFilterParameter.getAllFilters());
        return filters;
    }

    private String orderBy(String pluginOrderBy) {
        if (rowSortField != null && rowSortType != 0) {
            return rowSortField + (rowSortType == 2 ? " desc" : " asc");
        }
        if (pluginOrderBy != null && !pluginOrderBy.isEmpty()) {
            return pluginOrderBy;
        }
        if (queryFilterParameter.getOrderBy() != null) {
            return queryFilterParameter.getOrderBy();
        }
        return listFilterParameter.getOrderBy();
    }

    /** The most entry lines a bill has in the entries of the visible entry columns. */
    private static int entryLines(List<IListColumn> columns, DynamicObject row) {
        int lines = 0;
        for (IListColumn column : columns) {
            String key = column.getListFieldKey();
            if (column.getVisible() != 0 && !column.isHeaderField() && key != null && key.indexOf('.') > 0
                    && row.get(rootOf(key)) instanceof DynamicObjectCollection) {
                lines = Math.max(lines, row.getDynamicObjectCollection(rootOf(key)).size());
            }
        }
        return lines;
    }

    /** One row as shown (a bill, or one entry line of it): every visible column's value after packageData. */
    private Map<String, Object> packageRow(List<IListColumn> columns, DynamicObject row, int index, int line,
            List<AbstractListPlugin> plugins) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("id", row.getPkValue());
        for (IListColumn column : columns) {
            if (column.getVisible() == 0) {
                continue;
            }
            ColumnDesc desc = column instanceof ListColumn ? ((ListColumn) column).createColumnDesc()
                    : new ColumnDesc(column.getKey(), column.getListFieldKey());
            Object value;
            if (desc instanceof ListOperationColumnDesc) {
                List<OperationColItem> items = new ArrayList<>();
                for (String opKey : ((ListOperationColumnDesc) desc).getOperationKeys()) {
                    items.add(new OperationColItem(opKey, new LocaleString(opKey)));
                }
                value = items;
            } else {
                value = cellValue(row, desc.getFieldKey(), line);
                if (column instanceof ListColumn) {
                    value = ((ListColumn) column).formatValue(value);
                }
                // date columns hand their value to packageData as an array, the others as the value itself;
                // a date field with a display format (a year: "yyyy") hands its value in that format
                Object raw = row.getDynamicObjectType().getProperties().containsKey(rootOf(desc.getFieldKey()))
                        ? row.getDynamicObjectType().getProperty(rootOf(desc.getFieldKey())) : null;
                if (raw instanceof kd.bos.entity.property.DateProp || raw instanceof kd.bos.entity.property.DateTimeProp) {
                    String format = Meta.format(billFormId, rootOf(desc.getFieldKey()));
                    value = format == null ? new Object[]{value}
                            : value == null ? null : new java.text.SimpleDateFormat(format).format(value);
                }
            }
            PackageDataEvent event = new PackageDataEvent(desc, row, index, value);
            for (AbstractListPlugin p : plugins) {
                p.packageData(event);
            }
            Object formatted = event.getFormatValue();
            if (formatted instanceof Object[]) {
                Object[] values = (Object[]) formatted;
                formatted = values.length == 0 ? null : values[0];
            } else if (desc instanceof ListOperationColumnDesc && formatted instanceof List) {
                List<String> visible = new ArrayList<>();
                for (Object item : (List<?>) formatted) {
                    if (item instanceof OperationColItem && ((OperationColItem) item).isVisible()) {
                        visible.add(((OperationColItem) item).getOperationKey());
                    }
                }
                formatted = visible;
            }
            shown.put(desc.getKey() == null ? desc.getFieldKey() : desc.getKey(), formatted);
        }
        return shown;
    }

    private static Object cellValue(DynamicObject row, String fieldKey, int line) {
        if (fieldKey == null || !row.getDynamicObjectType().getProperties().containsKey(rootOf(fieldKey))) {
            return null;
        }
        Object entry = fieldKey.indexOf('.') > 0 ? row.get(rootOf(fieldKey)) : null;
        Object value = entry instanceof DynamicObjectCollection && ((DynamicObjectCollection) entry).size() > line
                ? ((DynamicObjectCollection) entry).get(line).get(fieldKey.substring(fieldKey.indexOf('.') + 1))
                : row.get(fieldKey);
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            for (String key : new String[]{"name", "number"}) {
                if (ref.containsProperty(key) && ref.get(key) != null) {
                    return String.valueOf(ref.get(key));
                }
            }
            return ref.getPkValue();
        }
        return value;
    }

    private static String rootOf(String fieldKey) {
        int dot = fieldKey.indexOf('.');
        return dot < 0 ? fieldKey : fieldKey.substring(0, dot);
    }

    private List<IListColumn> defaultColumns() {
        List<IListColumn> columns = new ArrayList<>();
        if (billFormId == null || !Meta.exists(billFormId)) {
            return columns;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
        JSONObject json = Meta.json(billFormId);
        List<String> keys = new ArrayList<>();
        if (json.containsKey("listColumns")) {
            keys.addAll(json.getJSONArray("listColumns").toJavaList(String.class));
        } else {
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof DynamicCollectionProperty
                        || prop instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) prop).getRefPropName() != null) {
                    continue;
                }
                keys.add(prop.getName());
            }
        }
        for (String key : keys) {
            addColumn(columns, new ListColumn(), key, true, type.findProperty(rootOf(key)));
        }
        List<String> entryKeys = json.containsKey("entryColumns")
                ? json.getJSONArray("entryColumns").toJavaList(String.class) : new ArrayList<String>();
        for (String key : entryKeys) {
            addColumn(columns, new ListColumn(), key, false, type.findProperty(key.substring(key.indexOf('.') + 1)));
        }
        JSONObject operations = json.getJSONObject("operationColumns");
        for (String key : operations == null ? new ArrayList<String>() : operations.keySet()) {
            ListOperationColumn column = new ListOperationColumn();
            column.getOperationKeys().addAll(operations.getJSONArray(key).toJavaList(String.class));
            addColumn(columns, column, key, true, null);
        }
        return columns;
    }

    private void addColumn(List<IListColumn> columns, ListColumn column, String key, boolean headerField,
            IDataEntityProperty prop) {
        column.setKey(key);
        column.setListFieldKey(key);
        column.setFieldName(key);
        column.setEntityName(billFormId);
        column.setHeaderField(headerField);
        LocaleString caption = prop == null ? null : prop.getDisplayName();
        column.setCaption(caption != null ? caption : new LocaleString(key));
        column.setSeq(columns.size());
        columns.add(column);
    }

    private List<AbstractListPlugin> listPlugins() {
        if (getView() instanceof ListView && this == ((ListView) getView()).getBillList()) {
            return ((ListView) getView()).getListPlugins();
        }
        return new ArrayList<>();
    }

    // ---------- rows and selection ----------

    /** Every row the list shows, as selected-row infos (pk, bill no, row index). */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        DynamicObjectCollection rows = getListModel().getQueryResult().getCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(rowInfo(rows.get(i), i));
        }
        return all;
    }

    private ListSelectedRow rowInfo(DynamicObject row, int index) {
        ListSelectedRow info = new ListSelectedRow(row.getPkValue());
        info.setRowKey(index);
        if (row.containsProperty("billno")) {
            info.setBillNo(row.getString("billno"));
        } else if (row.containsProperty("number")) {
            info.setBillNo(row.getString("number"));
        }
        return info;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selectedRows);
    }

    /** The focused row (the one last clicked or selected), or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        DynamicObject focused = getRowData(focusRow);
        if (focused != null) {
            return rowInfo(focused, focusRow);
        }
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    /** Pk of the focused row, or null. */
    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    /**
     * Selects the bills of the shown rows at these indexes, each bill once (out-of-range indexes are ignored);
     * focusRow gets the focus.
     */
    @Override
    public void selectRows(int[] rowIndexes, int focusRow) {
        super.selectRows(rowIndexes, focusRow);
        selectedRows.clear();
        for (int index : rowIndexes == null ? new int[0] : rowIndexes) {
            DynamicObject bill = getRowData(index);
            if (bill != null && !java.util.Arrays.asList(selectedRows.getPrimaryKeyValues()).contains(bill.getPkValue())) {
                selectedRows.add(rowInfo(bill, index));
            }
        }
        this.focusRow = getRowData(focusRow) != null ? focusRow : -1;
        show("selectedRows", new ArrayList<>(java.util.Arrays.asList(selectedRows.getPrimaryKeyValues())));
    }

    /** Selects the rows with these pks. */
    public void selectRowsByPk(List<Object> pks) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < shownBills.size(); i++) {
            for (Object pk : pks) {
                if (String.valueOf(getRowData(i).getPkValue()).equals(String.valueOf(pk))) {
                    indexes.add(i);
                }
            }
        }
        int[] array = new int[indexes.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = indexes.get(i);
        }
        selectRows(array, array.length == 0 ? -1 : array[array.length - 1]);
    }

    public void clearSelection() {
        selectedRows.clear();
        focusRow = -1;
        show("selectedRows", new ArrayList<>());
    }

    @Override
    public void fireRowClick(int row) {
        clickRow(row, false);
    }

    /**
     * A user clicks (or double-clicks) a row: it becomes the focused, only selected row; listeners and list plug-ins
     * hear listRowClick (listRowDoubleClick, after which the list opens the bill).
     */
    public void clickRow(int rowIndex, boolean doubleClick) {
        selectRows(rowIndex);
        ListSelectedRow current = getCurrentSelectedRowInfo();
        ListRowClickEvent event = new ListRowClickEvent(this, rowIndex, current, getSelectedRows());
        for (ListRowClickListener l : new ArrayList<>(listRowClickListeners)) {
            if (doubleClick) {
                l.listRowDoubleClick(event);
            } else {
                l.listRowClick(event);
            }
        }
        for (AbstractListPlugin p : listPlugins()) {
            if (doubleClick) {
                p.listRowDoubleClick(event);
            } else {
                p.listRowClick(event);
            }
        }
        if (doubleClick) {
            showBill(rowIndex);
        }
    }

    /**
     * A user clicks a hyperlink cell: the row gets the focus; hyperlink listeners and list plug-ins hear
     * hyperLinkClick, then billListHyperLinkClick; unless a plug-in cancels, the list opens the row's bill.
     */
    @Override
    public void fireHyperLinkClick(String fieldName, int row) {
        // clicking a row's link selects that row, as on the host
        selectRows(new int[] {row}, row);
        ListHyperLinkClickEvent event = new ListHyperLinkClickEvent(this, fieldName, row, fieldName);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(event);
        }
        List<AbstractListPlugin> plugins = listPlugins();
        for (AbstractListPlugin p : plugins) {
            p.hyperLinkClick(event);
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        for (AbstractListPlugin p : plugins) {
            p.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            showBill(row);
        }
    }

    /** Opens the bill of a row (edit status); list plug-ins may change or cancel it in beforeShowBill. */
    public void showBill(int rowIndex) {
        DynamicObject data = getRowData(rowIndex);
        if (data == null || getView() == null) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setPkId(data.getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeShowBill(event);
        }
        if (!event.isCancel()) {
            getView().showForm(parameter);
        }
    }

    /** Focus moves to a row without changing the selection (e.g. a hyperlink click in that row). */
    public void focusRow(int rowIndex) {
        this.focusRow = rowIndex;
    }

    /** The bill of the shown row at this index, or null. */
    public DynamicObject getRowData(int rowIndex) {
        DynamicObjectCollection rows = getListModel().getQueryResult().getCollection();
        int bill = rowIndex >= 0 && rowIndex < shownBills.size() ? shownBills.get(rowIndex) : -1;
        return bill >= 0 && bill < rows.size() ? rows.get(bill) : null;
    }

    /** The hidden operations of each row (row index -> operation keys), for the view's record. */
    public Map<Integer, List<String>> getHiddenOperateItems() {
        return hiddenOperateItems;
    }
}
