// Stand-in for the host platform's business-data service: loads full objects (with entries) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import stubs.host.Meta;
import stubs.host.Query;
import stubs.host.Store;
import stubs.host.Values;

/**
 * The select list does not narrow the loaded objects: they carry every declared property. Reading a property the
 * entity does not declare fails, as on the host.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.entityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        Meta.entityType(entityName);
        return Query.load(entityName, filters, orderBy, 0, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        Meta.entityType(entityName);
        return Query.load(entityName, filters, orderBy, pageIndex * pageSize, pageSize).toArray(new DynamicObject[0]);
    }

    /** Objects of the given pks, in the order of the pks (pks without a row are skipped). */
    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        if (pkArray != null) {
            for (Object pk : pkArray) {
                DynamicObject o = Store.get().find(type.getName(), pk);
                if (o != null) {
                    list.add(o);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        Meta.entityType(entityName);
        if (pk == null || Values.isEmptyPk(pk) && !Store.get().contains(entityName, pk)) {
            return null;
        }
        return Store.get().find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        Meta.entityType(entityName);
        List<DynamicObject> list = Query.load(entityName, filters, null, 0, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** Matching objects by pk (in store order). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, selectProperties, filters, orderBy)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        return loadFromCache(pkArray, Meta.entityType(entityName));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(pkArray, type)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
