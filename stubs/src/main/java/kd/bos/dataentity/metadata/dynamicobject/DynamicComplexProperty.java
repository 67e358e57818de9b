// Stand-in for the host platform's reference property (value is another entity's object, stored by its pk).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    protected DynamicObjectType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** Entity id of the referenced rows. */
    public String getReferenceEntityId() {
        DynamicObjectType t = getComplexType();
        return t == null ? null : t.getName();
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    public String getRefIdPropName() {
        return name + "_id";
    }
}
