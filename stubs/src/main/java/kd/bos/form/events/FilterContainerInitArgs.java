// Stand-in for the host platform's args of a list filter container being initialised.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends CancelEventArgs {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        super(filterContainerInitEvent.getSource());
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() { return filterContainerInitEvent; }
    public List<FilterColumn> getCommonFilterColumns() { return filterContainerInitEvent.getCommonFilterColumns(); }
    public List<FilterColumn> getSchemeFilterColumns() { return filterContainerInitEvent.getSchemeFilterColumns(); }

    /** The common or scheme filter column of a field (null if none). */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : getCommonFilterColumns()) {
            if (fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        for (FilterColumn c : getSchemeFilterColumns()) {
            if (fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        return null;
    }

    /** Adds a common filter column (replacing the one of the same field). */
    public void addFilterColumn(FilterColumn column) {
        if (column == null) {
            return;
        }
        List<FilterColumn> common = getCommonFilterColumns();
        for (int i = 0; i < common.size(); i++) {
            if (common.get(i) == column || column.getFieldName() != null && column.getFieldName().equals(common.get(i).getFieldName())) {
                common.set(i, column);
                return;
            }
        }
        common.add(column);
    }
}
