// Stand-in for the host platform's date-time field property.
package kd.bos.entity.property;

import stubs.host.Values;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        this.propertyType = java.util.Date.class;
        this.defaultValue = null;
    }

    @Override
    public Object convert(Object value) {
        return Values.convertTo(java.util.Date.class, value);
    }
}
