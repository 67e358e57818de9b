// Stand-in for the host platform's string helpers.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Iterator;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static String getEmpty() {
        return "";
    }

    public static String join(Collection<?> items, String sep) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = items.iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(sep);
            }
        }
        return sb.toString();
    }

    public static String join(Object[] items, String sep) {
        if (items == null) {
            return null;
        }
        return join(java.util.Arrays.asList(items), sep);
    }
}
