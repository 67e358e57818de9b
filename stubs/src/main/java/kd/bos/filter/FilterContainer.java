// Stand-in for the host platform's filter container control: its filter columns, the listeners of its initialisation and of its search click (the QFilters built from the columns' values).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
    private String billFormId;
    private boolean needShareScheme = true;
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> searchClickListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isNeedShareScheme() {
        return needShareScheme;
    }

    public void setNeedShareScheme(boolean needShareScheme) {
        this.needShareScheme = needShareScheme;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    /** Initialises the columns: the listeners may change defaults and add columns. */
    public FilterContainerInitEvent fireInit() {
        FilterContainerInitEvent event = new FilterContainerInitEvent(this, commonFilterColumns, schemeFilterColumns);
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(event);
        }
        show("filterColumns", describe());
        return event;
    }

    /** A user clicks search: the listeners get the QFilters of the columns' current values. */
    public void fireSearchClick() {
        List<QFilter> filters = getQFilters();
        SearchClickEvent event = new SearchClickEvent(this, filters, filters);
        for (AfterSearchClickListener l : new ArrayList<>(searchClickListeners)) {
            l.click(event);
        }
    }

    /** One condition per column with values: "field = value" for one value, "field in (values)" for several. */
    public List<QFilter> getQFilters() {
        List<QFilter> filters = new ArrayList<>();
        List<FilterColumn> all = new ArrayList<>(commonFilterColumns);
        all.addAll(schemeFilterColumns);
        for (FilterColumn column : all) {
            List<Object> values = column.getFilterValues();
            if (column.getFieldName() == null || values.isEmpty()) {
                continue;
            }
            filters.add(values.size() == 1 ? new QFilter(column.getFieldName(), "=", values.get(0))
                    : new QFilter(column.getFieldName(), "in", values));
        }
        return filters;
    }

    private List<String> describe() {
        List<String> columns = new ArrayList<>();
        for (FilterColumn column : commonFilterColumns) {
            columns.add(column.getFieldName() + "=" + column.getFilterValues());
        }
        return columns;
    }
}
