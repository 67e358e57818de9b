// Stand-in for the host platform's event of a filter container's search click (the filters it built).
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private final List<QFilter> qFilters;
    private final List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, List<QFilter> qFilters, List<QFilter> fastQFilters) {
        super(source == null ? "" : source);
        this.qFilters = qFilters == null ? new ArrayList<QFilter>() : qFilters;
        this.fastQFilters = fastQFilters == null ? new ArrayList<QFilter>() : fastQFilters;
    }

    public List<QFilter> getQFilters() { return qFilters; }
    public List<QFilter> getFastQFilters() { return fastQFilters; }

    /** The filter the user entered on one field (null if none). */
    public QFilter getQFilter(String fieldName) {
        for (QFilter f : qFilters) {
            if (f != null && fieldName.equals(f.getProperty())) {
                return f;
            }
        }
        return null;
    }
}
