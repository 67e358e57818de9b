// Stand-in for the host platform's check-box field property.
package kd.bos.entity.property;

import stubs.host.Values;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        this.propertyType = Boolean.class;
        this.defaultValue = Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        return Values.convertTo(Boolean.class, value);
    }
}
