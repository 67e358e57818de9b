// Stand-in for the host platform's event of a list box item clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ListboxEvent extends EventObject {
    private final String itemId;

    public ListboxEvent(Object source, String itemId) {
        super(source == null ? "" : source);
        this.itemId = itemId;
    }

    public String getItemId() { return itemId; }
}
