// Stand-in for the host platform's listener of a list's real row count.
package kd.bos.list.events;

public interface QueryRealCountListener {
    default void queryRealCount(QueryRealCountEvent evt) {
    }
}
