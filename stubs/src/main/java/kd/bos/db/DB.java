// Stand-in for the host platform's raw-SQL access: the given SQL runs on an embedded H2 database that mirrors the store (see stubs.host.SqlMirror).
package kd.bos.db;

import java.util.List;

import stubs.host.SqlMirror;

public class DB {

    /** Runs a query; the handler reads the JDBC result set and its return value is returned. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return SqlMirror.query(sql, params, handler);
    }

    /** Runs one writing statement per parameter row; returns the affected row count of each. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return SqlMirror.executeBatch(sql, params);
    }

    /** A new id, unique across the process (the same sequence the ORM uses for new rows). */
    public static long genGlobalLongId() {
        return SqlMirror.newId();
    }
}
