// Stand-in for the host platform's design-time field appearance (a field editor on a form).
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
    private Field<?> field;
    private boolean fireUpdEvt;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    protected String getType() {
        return "fieldap";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("fireUpdEvt", fireUpdEvt);
        if (field != null) {
            control.put("field", field.getKey());
            control.put("fieldKind", field.getKind());
        }
        return control;
    }
}
