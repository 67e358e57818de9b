// Stand-in for the host platform's picture field property (stores the picture path).
package kd.bos.entity.property;


public class PictureProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public PictureProp() {
        this.propertyType = String.class;
        this.defaultValue = "";
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof String ? value : String.valueOf(value);
    }
}
