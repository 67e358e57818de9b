// Stand-in for the host platform's ORM facade: data sets, exists and count over the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import stubs.host.DataSets;
import stubs.host.Meta;
import stubs.host.Query;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top);
    }

    /** Rows from {@code start}, at most {@code limit} of them (limit &lt; 0: all). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int start, int limit) {
        Query.Result r = Query.query(entityName, selectFields, filters, orderBys, start, limit);
        return DataSets.of(r.names, r.rows);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        Meta.entityType(entityName);
        return !Query.load(entityName, filters, null, 0, 1).isEmpty();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        Meta.entityType(entityName);
        return Query.load(entityName, filters, null, 0, -1).size();
    }
}
