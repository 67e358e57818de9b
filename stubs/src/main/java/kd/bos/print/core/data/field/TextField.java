// Stand-in for the host platform's text print field.
package kd.bos.print.core.data.field;

public class TextField extends Field {
    public TextField(String value) {
        super(value);
    }
}
