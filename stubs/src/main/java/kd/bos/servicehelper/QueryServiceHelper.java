// Stand-in for the host platform's query service: flat rows keyed by select token or alias, from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stubs.host.DataSets;
import stubs.host.Meta;
import stubs.host.Query;
import stubs.host.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        return Query.toCollection(entityName, Query.query(entityName, selectFields, filters, orderBys, 0, top));
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return query(entityName, selectFields, filters, orderBys, top);
    }

    /** The first matching flat row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        Query.Result r = Query.query(entityName, selectFields, filters, orderBys, 0, top);
        return DataSets.of(r.names, r.rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        Meta.entityType(entityName);
        return !Query.load(entityName, filters, null, 0, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        Meta.entityType(entityName);
        return pk != null && Store.get().contains(entityName, pk);
    }

    /** Pks of the matching rows (top &lt; 0: all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        Meta.entityType(entityName);
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : Query.load(entityName, filters, orderBys, 0, top)) {
            pks.add(o.getPkValue());
        }
        return pks;
    }
}
