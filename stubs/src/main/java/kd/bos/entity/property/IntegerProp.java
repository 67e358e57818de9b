// Stand-in for the host platform's integer field property.
package kd.bos.entity.property;

import stubs.host.Values;

public class IntegerProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        this.propertyType = Integer.class;
        this.defaultValue = 0;
    }

    @Override
    public Object convert(Object value) {
        return Values.convertTo(Integer.class, value);
    }
}
