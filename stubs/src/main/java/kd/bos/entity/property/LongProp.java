// Stand-in for the host platform's long integer field property.
package kd.bos.entity.property;

import stubs.host.Values;

public class LongProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        this.propertyType = Long.class;
        this.defaultValue = 0L;
    }

    @Override
    public Object convert(Object value) {
        return isPrimaryKey() ? Values.normPk(value) : Values.convertTo(Long.class, value);
    }
}
