// Stand-in for the host platform's event where a list plug-in can set the sort fields.
package kd.bos.list.events;

import java.util.EventObject;

public class MultiFieldsSortEvent extends EventObject {
    private String sortFields;

    public MultiFieldsSortEvent(Object source, String sortFields) {
        super(source);
        this.sortFields = sortFields;
    }

    public String getSortFields() {
        return sortFields;
    }

    public void setSortFields(String sortFields) {
        this.sortFields = sortFields;
    }
}
