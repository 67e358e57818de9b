// Stand-in for the host platform's decimal print field.
package kd.bos.print.core.data.field;

import java.math.BigDecimal;

public class DecimalField extends Field {
    public DecimalField(BigDecimal value) {
        super(value);
    }
}
