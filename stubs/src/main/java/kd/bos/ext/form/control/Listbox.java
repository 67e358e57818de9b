// Stand-in for the host platform's list box control: items, the active item, click listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();
    private final List<ListboxClickListener> listboxClickListeners = new ArrayList<>();
    private String activeItem;

    public void addListboxClickListener(ListboxClickListener listener) {
        listboxClickListeners.add(listener);
    }

    public void addItems(List<ListboxItem> list) {
        items.addAll(list);
    }

    public List<ListboxItem> getItems() { return items; }

    public void activeItem(String itemId) {
        activeItem = itemId;
        show("activeItem", itemId);
    }

    /** Stand-in: a user clicks an item (it becomes active). */
    public void fireListboxClick(String itemId) {
        activeItem = itemId;
        for (ListboxClickListener l : new ArrayList<>(listboxClickListeners)) {
            l.listboxClick(new ListboxEvent(this, itemId));
        }
    }
}
