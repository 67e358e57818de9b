// Stand-in for the host platform's design-time text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {
    @Override
    public String getKind() {
        return "text";
    }
}
