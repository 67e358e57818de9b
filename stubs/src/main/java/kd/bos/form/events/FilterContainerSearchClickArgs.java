// Stand-in for the host platform's args of a list filter container search click.
package kd.bos.form.events;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterContainerSearchClickArgs extends CancelEventArgs {
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, Object> filterValues) {
        super(source);
        this.filterValues = filterValues == null ? new LinkedHashMap<String, Object>() : filterValues;
    }

    public Map<String, Object> getFilterValues() { return filterValues; }
}
