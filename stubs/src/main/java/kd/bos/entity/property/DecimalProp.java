// Stand-in for the host platform's decimal field property.
package kd.bos.entity.property;

import stubs.host.Values;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        this.propertyType = java.math.BigDecimal.class;
        this.defaultValue = java.math.BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        return Values.convertTo(java.math.BigDecimal.class, value);
    }
}
