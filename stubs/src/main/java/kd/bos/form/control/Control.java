// Stand-in for the host platform's form control: key, owning view, click/item-click listeners; shows changes on the view's record.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import stubs.host.FormView;

public class Control {
    protected String key;
    protected transient IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Control() {
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public void setCaption(LocaleString caption) {
        show("caption", caption == null ? null : caption.toString());
    }

    /** Stand-in: a user clicks this control (beforeClick may cancel, then click). */
    public void fireClick() {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            BeforeClickEvent before = new BeforeClickEvent(this);
            l.beforeClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }

    /** Stand-in: a user clicks an item of this control's toolbar (beforeItemClick may cancel, then itemClick). */
    public boolean fireItemClick(String itemKey, String operationKey) {
        return fireItemClick(itemKey, operationKey, null);
    }

    /** Stand-in: as above, leaving out listeners that already heard this click on another control (its toolbar). */
    public boolean fireItemClick(String itemKey, String operationKey, Control heard) {
        List<ItemClickListener> listeners = new ArrayList<>(itemClickListeners);
        if (heard != null) {
            listeners.removeAll(heard.itemClickListeners);
        }
        for (ItemClickListener l : listeners) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
            l.beforeItemClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        for (ItemClickListener l : listeners) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        return true;
    }

    /** Puts what the control now shows under its key in the view's record. */
    protected void show(String what, Object content) {
        if (view instanceof FormView) {
            ((FormView) view).recordControl(key, what, content);
        }
    }
}
