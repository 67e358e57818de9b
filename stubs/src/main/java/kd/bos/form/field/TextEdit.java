// Stand-in for the host platform's text field editor (with an optional button the user clicks).
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    /** The button inside the field: its clicks reach the listener like a control click. */
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
