// Stand-in for the host platform's algo DataSet (an in-memory, read-once row stream; see stubs.host.DataSets).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    /** The rows not yet read; reading them consumes this data set. */
    @Override
    Iterator<Row> iterator();

    @Override
    boolean hasNext();

    @Override
    Row next();

    RowMeta getRowMeta();

    /** Number of non-null values of the field among the remaining rows (distinct values when asked). Consumes. */
    int count(String field, boolean distinct);

    /** Inner join. */
    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    GroupbyDataSet groupBy(String[] fields);

    /** Rows for which the expression is true, e.g. {@code filetype = '1'} or {@code voucher_uuid is null}. */
    DataSet where(String expr);

    /** Comma separated select items: a field, {@code f as alias}, or an expression with an alias. */
    DataSet select(String exprs);

    /** Items {@code "field"}, {@code "field asc"} or {@code "field desc"}. */
    DataSet orderBy(String[] fields);

    DataSet distinct();

    /** A second data set over the remaining rows; this one is left unread. */
    DataSet copy();

    @Override
    void close();
}
