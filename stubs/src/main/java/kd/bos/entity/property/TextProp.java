// Stand-in for the host platform's text field property.
package kd.bos.entity.property;


public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TextProp() {
        this.propertyType = String.class;
        this.defaultValue = "";
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof String) {
            return value;
        }
        if (value instanceof java.util.Date) {
            // a date read into a text field reads as the database gives it, so it converts back
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
        }
        return String.valueOf(value);
    }
}
