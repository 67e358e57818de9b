// Stand-in for the host platform's list filter event: plug-ins add custom filters and the order.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source == null ? "" : source);
        this.qFilters = qFilters == null ? new ArrayList<QFilter>() : qFilters;
    }

    public List<QFilter> getQFilters() { return qFilters; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }

    public void addCustomQFilter(QFilter filter) {
        if (filter != null) {
            customQFilters.add(filter);
        }
    }

    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
}
