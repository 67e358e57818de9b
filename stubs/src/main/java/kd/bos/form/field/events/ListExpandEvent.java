// Stand-in for the host platform's event of a list row expanded (plug-ins filter the expanded rows).
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ListExpandEvent extends EventObject {
    private final DynamicObject rowData;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public ListExpandEvent(Object source, DynamicObject rowData) {
        super(source == null ? "" : source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() { return rowData; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }

    public void addCustomQFilter(QFilter filter) {
        if (filter != null) {
            customQFilters.add(filter);
        }
    }
}
