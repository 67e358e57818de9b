// Stand-in for the host platform's array helpers.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> T[] addAll(T[] a, T... b) {
        if (a == null) {
            return b == null ? null : b.clone();
        }
        if (b == null) {
            return a.clone();
        }
        T[] r = (T[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotEmpty(Object[] a) {
        return !isEmpty(a);
    }
}
