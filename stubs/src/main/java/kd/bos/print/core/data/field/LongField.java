// Stand-in for the host platform's long print field (ids and long numbers).
package kd.bos.print.core.data.field;

public class LongField extends Field {
    public LongField(Long value) {
        super(value);
    }
}
