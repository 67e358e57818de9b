// Stand-in for the host platform's main entity type (a form's header with its entries), built by stubs.host.Meta.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Every field of the header and its entries by key (entries, primary keys and "_id" companions left out). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        collectFields(this, map);
        return map;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> map) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collectFields(((EntryProp) p).getItemType(), map);
                continue;
            }
            if (p instanceof DynamicSimpleProperty) {
                DynamicSimpleProperty s = (DynamicSimpleProperty) p;
                if (s.isPrimaryKey() || s.getRefPropName() != null || "seq".equals(s.getName()) && type.getParent() != null) {
                    continue;
                }
            }
            map.putIfAbsent(p.getName(), p);
        }
    }

    /** The header and every entry type (recursively) by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        map.put(getName(), this);
        collectEntities(this, map);
        return map;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, EntityType> map) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (item instanceof EntityType) {
                    map.put(p.getName(), (EntityType) item);
                }
                collectEntities(item, map);
            }
        }
    }

    public EntityType getEntityType(String entityKey) {
        return getAllEntities().get(entityKey);
    }

    public IDataEntityProperty findProperty(String key) {
        IDataEntityProperty p = getProperty(key);
        return p != null ? p : getAllFields().get(key);
    }
}
