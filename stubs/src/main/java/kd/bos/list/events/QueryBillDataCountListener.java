// Stand-in for the host platform's listener of a list's bill count.
package kd.bos.list.events;

public interface QueryBillDataCountListener {
    default void queryBillDataCount(QueryBillDataCountEvent evt) {
    }
}
