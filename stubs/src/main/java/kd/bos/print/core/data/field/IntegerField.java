// Stand-in for the host platform's integer print field.
package kd.bos.print.core.data.field;

public class IntegerField extends Field {
    public IntegerField(Integer value) {
        super(value);
    }
}
