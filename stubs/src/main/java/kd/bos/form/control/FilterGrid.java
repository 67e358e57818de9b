// Stand-in for the host platform's filter grid control (entity, columns, the filter condition the user entered).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        show("filterColumns", filterColumns);
    }

    public FilterGridState getFilterGridState() { return filterGridState; }

    /** Puts a filter condition into the grid (as the user would enter it). */
    public void SetValue(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition;
        show("value", filterCondition);
    }

    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() { return filterCondition; }
        public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }
    }
}
