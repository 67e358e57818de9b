// Stand-in for the host platform's simple (scalar) property.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Values;

public class DynamicSimpleProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    protected Class<?> propertyType = Object.class;
    protected Object defaultValue;
    protected boolean primaryKey;
    /** For the "x_id" companion of a reference property: the reference property's name. */
    protected String refPropName;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name);
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getRefPropName() {
        return refPropName;
    }

    public void setRefPropName(String refPropName) {
        this.refPropName = refPropName;
    }

    @Override
    public Object newDefaultValue(DynamicObject owner) {
        return defaultValue;
    }

    @Override
    public Object convert(Object value) {
        if (refPropName != null || primaryKey) {
            return Values.normPk(value);
        }
        return value;
    }
}
