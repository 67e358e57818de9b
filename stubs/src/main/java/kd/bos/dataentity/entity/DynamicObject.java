// Stand-in for the host platform's dynamic data object: typed property values, references by pk, entries as collections.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import stubs.host.Store;
import stubs.host.Values;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (type.getPrimaryKey() != null) {
            set(type.getPrimaryKey().getName(), pk);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** True once the object was saved to or loaded from the store. */
    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Stand-in internal: true when a value was set on (or read into) this object for the property, as the host's dirty flags. */
    public boolean isValueSet(String key) {
        return values.containsKey(key) || values.containsKey(key + "_id");
    }

    public boolean containsProperty(String key) {
        return type.getProperty(key) != null;
    }

    private DynamicProperty requireProp(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p == null) {
            throw new ORMDesignException("ORMDesignException",
                    String.format("实体类型%s中不存在名为%s的属性", type.getName(), key));
        }
        return p;
    }

    // ---------- get ----------

    public Object get(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return getValue(p);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            DynamicProperty hp = requireProp(head);
            if (hp instanceof DynamicComplexProperty && "id".equals(rest) && !(values.get(hp.getName()) instanceof DynamicObject)) {
                Object id = values.get(hp.getName() + "_id");
                return Values.isEmptyPk(id) ? null : id;
            }
            Object hv = getValue(hp);
            if (hv instanceof DynamicObject) {
                return ((DynamicObject) hv).get(rest);
            }
            if (hv instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) hv;
                if (c.isEmpty()) {
                    if (c.getDynamicObjectType() != null) {
                        new DynamicObject(c.getDynamicObjectType()).get(rest);
                    }
                    return null;
                }
                return c.get(0).get(rest);
            }
            if (hv instanceof Map) {
                return ((Map<?, ?>) hv).get(rest);
            }
            return null;
        }
        requireProp(key);
        return null;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public Object get(int index) {
        return getValue((DynamicProperty) type.getProperties().get(index));
    }

    private Object getValue(DynamicProperty p) {
        String n = p.getName();
        if (p instanceof DynamicCollectionProperty) {
            Object v = values.get(n);
            if (v == null) {
                v = p.newDefaultValue(this);
                values.put(n, v);
            }
            return v;
        }
        if (p instanceof DynamicComplexProperty) {
            Object v = values.get(n);
            if (v instanceof DynamicObject) {
                return v;
            }
            Object id = values.get(n + "_id");
            if (Values.isEmptyPk(id)) {
                return null;
            }
            DynamicObject ref = Store.get().resolveRef((DynamicComplexProperty) p, id);
            if (ref != null) {
                values.put(n, ref);
            }
            return ref;
        }
        if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).getRefPropName() != null) {
            Object ref = values.get(((DynamicSimpleProperty) p).getRefPropName());
            if (ref instanceof DynamicObject) {
                return Values.normPk(((DynamicObject) ref).getPkValue());
            }
            Object id = values.get(n);
            return id == null ? 0L : id;
        }
        if (values.containsKey(n)) {
            return values.get(n);
        }
        Object d = p.newDefaultValue(this);
        if (d instanceof Map || d instanceof Collection) {
            values.put(n, d);
        }
        return d;
    }

    // ---------- set ----------

    public void set(String key, Object value) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            setValue(p, value);
            return;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object target = get(key.substring(0, dot));
            if (target instanceof DynamicObject) {
                ((DynamicObject) target).set(key.substring(dot + 1), value);
                return;
            }
            if (target == null) {
                return;
            }
        }
        requireProp(key);
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public void set(int index, Object value) {
        setValue((DynamicProperty) type.getProperties().get(index), value);
    }

    private void setValue(DynamicProperty p, Object value) {
        String n = p.getName();
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection col = (DynamicObjectCollection) getValue(p);
            if (value == col) {
                return;
            }
            Collection<?> items = null;
            if (value instanceof Collection) {
                items = new java.util.ArrayList<Object>((Collection<?>) value);
            } else if (value instanceof Object[]) {
                items = java.util.Arrays.asList((Object[]) value);
            } else if (value != null) {
                items = java.util.Collections.singletonList(value);
            }
            col.clear();
            if (items == null) {
                return;
            }
            DynamicObjectType itemType = col.getDynamicObjectType();
            boolean mulBase = itemType != null && itemType.getProperty("fbasedataid") != null;
            for (Object item : items) {
                if (mulBase && !(item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid"))) {
                    col.addNew().set("fbasedataid", item);
                } else if (item instanceof DynamicObject) {
                    col.add((DynamicObject) item);
                }
            }
            return;
        }
        if (p instanceof DynamicComplexProperty) {
            if (value instanceof DynamicObject) {
                values.put(n, value);
                values.put(n + "_id", Values.normPk(((DynamicObject) value).getPkValue()));
            } else {
                values.put(n, null);
                values.put(n + "_id", Values.normPk(value));
            }
            return;
        }
        if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).getRefPropName() != null) {
            Object id = Values.normPk(value);
            String refName = ((DynamicSimpleProperty) p).getRefPropName();
            Object cur = values.get(refName);
            if (cur instanceof DynamicObject && !Values.eq(((DynamicObject) cur).getPkValue(), id)) {
                values.put(refName, null);
            }
            values.put(n, id);
            return;
        }
        values.put(n, p.convert(value));
    }

    // ---------- typed getters ----------

    public String getString(String key) {
        return Values.toStr(get(key));
    }

    public String getString(IDataEntityProperty prop) {
        return getString(prop.getName());
    }

    public long getLong(String key) {
        return Values.toLong(get(key));
    }

    public long getLong(IDataEntityProperty prop) {
        return getLong(prop.getName());
    }

    public int getInt(String key) {
        return (int) Values.toLong(get(key));
    }

    public int getInt(IDataEntityProperty prop) {
        return getInt(prop.getName());
    }

    public short getShort(String key) {
        return (short) Values.toLong(get(key));
    }

    public boolean getBoolean(String key) {
        return Values.toBoolean(get(key));
    }

    public boolean getBoolean(IDataEntityProperty prop) {
        return getBoolean(prop.getName());
    }

    public BigDecimal getBigDecimal(String key) {
        return Values.toBigDecimal(get(key));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty prop) {
        return getBigDecimal(prop.getName());
    }

    public Date getDate(String key) {
        Object v = get(key);
        Date d = Values.toDate(v);
        if (d == null && v != null && !(v instanceof String && ((String) v).trim().isEmpty())) {
            throw new ClassCastException(v.getClass().getName() + " cannot be cast to java.util.Date (" + key + ")");
        }
        return d;
    }

    public Date getDate(IDataEntityProperty prop) {
        return getDate(prop.getName());
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty prop) {
        return getDynamicObject(prop.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty prop) {
        return getDynamicObjectCollection(prop.getName());
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(Values.toStr(v));
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        if (pk != null) {
            return getValue((DynamicProperty) pk);
        }
        return type.getProperty("id") != null ? get("id") : null;
    }

    // ---------- copies ----------

    /**
     * Deep copy: same type, copied values, entries copied row by row.
     * With {@code refsAsPk} the referenced objects are dropped and only their pks kept (the stored form).
     */
    public DynamicObject copy(boolean refsAsPk) {
        DynamicObject c = new DynamicObject(type);
        c.fromDatabase = fromDatabase;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            DynamicProperty p = type.getProperty(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    DynamicObject r = row.copy(refsAsPk);
                    r.parent = c;
                    dst.addRaw(r);
                }
                v = dst;
            } else if (v instanceof DynamicObject) {
                if (p instanceof DynamicComplexProperty) {
                    c.values.put(e.getKey() + "_id", Values.normPk(((DynamicObject) v).getPkValue()));
                    if (refsAsPk) {
                        v = null;
                    }
                } else {
                    v = ((DynamicObject) v).copy(refsAsPk);
                }
            } else if (v instanceof OrmLocaleValue) {
                OrmLocaleValue l = new OrmLocaleValue();
                l.putAll((OrmLocaleValue) v);
                v = l;
            } else if (v instanceof LocaleString) {
                v = LocaleString.fromMap((LocaleString) v);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            if (e.getKey().endsWith("_id") && values.get(e.getKey().substring(0, e.getKey().length() - 3)) instanceof DynamicObject) {
                continue;
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    /** Copies the value map of another object of the same entity into this one (used after a save). */
    public void copyValuesFrom(DynamicObject other) {
        values.clear();
        values.putAll(other.copy(false).values);
        for (Object v : values.values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                c.setParent(this);
                for (DynamicObject row : c) {
                    row.parent = this;
                }
            }
        }
    }

    @Override
    public String toString() {
        return type.getName() + "[" + getPkValue() + "]";
    }
}
