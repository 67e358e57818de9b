// Stand-in for the host platform's event of a hyperlink cell clicked in a bill list.
package kd.bos.list.events;

import kd.bos.form.events.HyperLinkClickEvent;

public class ListHyperLinkClickEvent extends HyperLinkClickEvent {
    private final String colId;

    public ListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, String colId) {
        super(source, fieldName, rowIndex);
        this.colId = colId;
    }

    /** Key of the clicked column (its field key). */
    public String getKey() {
        return getFieldName();
    }

    public String getColId() {
        return colId;
    }
}
