// Stand-in for the host platform's design-time control appearance; createControl gives the control's runtime description.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.AbstractElement;

public abstract class ControlAp<T> extends AbstractElement {
    private String backColor;

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /** The control's type name as the client knows it. */
    protected abstract String getType();

    /** The runtime description of the control (key, type, caption and the appearance set). */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getId() == null ? getKey() : getId());
        control.put("key", getKey());
        control.put("type", getType());
        if (getName() != null) {
            control.put("name", getName().getLocaleValue());
        }
        if (backColor != null) {
            control.put("backColor", backColor);
        }
        return control;
    }
}
