// Stand-in for the host platform's field editor control (a control bound to a model field).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        show("mustInput", mustInput);
    }

    public void setCaption(String caption) {
        show("caption", caption);
    }

    /** The model property this editor edits (null if the form's entity has no such field). */
    public IDataEntityProperty getProperty() {
        return view == null || view.getModel() == null ? null : view.getModel().getProperty(key);
    }
}
