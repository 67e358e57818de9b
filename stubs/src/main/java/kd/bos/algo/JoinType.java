// Stand-in for the host platform's algo JoinType.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
