// Stand-in for the host platform's filter values of a filter container by field (fast filter values first, then the others).
package kd.bos.entity.filter;

import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> fastFilterValues;
    private final Map<String, List<Object>> otherFilterValues;

    public ControlFilters(Map<String, List<Object>> fastFilterValues, Map<String, List<Object>> otherFilterValues) {
        this.fastFilterValues = fastFilterValues;
        this.otherFilterValues = otherFilterValues;
    }

    public List<Object> getFilter(String fieldName) {
        if (fastFilterValues != null && fastFilterValues.containsKey(fieldName)) {
            return fastFilterValues.get(fieldName);
        }
        return otherFilterValues == null ? null : otherFilterValues.get(fieldName);
    }
}
