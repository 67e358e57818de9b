// Stand-in for the host platform's boolean print field.
package kd.bos.print.core.data.field;

public class BooleanField extends Field {
    public BooleanField(Boolean value) {
        super(value);
    }
}
