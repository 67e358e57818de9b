// Stand-in for the host platform's dynamic entity type (name, properties, primary key, parent for entries).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected String dbRouteKey;
    protected DynamicObjectType parent;
    protected DynamicSimpleProperty primaryKey;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        return (DynamicProperty) properties.get(propName);
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicSimpleProperty pk) {
        this.primaryKey = pk;
        pk.setPrimaryKey(true);
    }

    public DynamicProperty registerProperty(DynamicProperty prop) {
        prop.setParent(this);
        prop.setOrdinal(properties.size());
        properties.add(prop);
        if (prop instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) prop).isPrimaryKey()) {
            primaryKey = (DynamicSimpleProperty) prop;
        }
        return prop;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty prop) {
        registerProperty(prop);
        return prop;
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty prop) {
        registerProperty(prop);
        return prop;
    }

    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty prop) {
        registerProperty(prop);
        return prop;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
