// Stand-in for the host platform's event before a field's typed value is posted to the model.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends CancelEventArgs {
    private final String key;
    private final Object value;

    public BeforeFieldPostBackEvent(Object source, String key, Object value) {
        super(source);
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }
    public Object getValue() { return value; }
}
