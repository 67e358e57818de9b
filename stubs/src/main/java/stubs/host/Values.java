// Stand-in internals: value conversion and comparison shared by DynamicObject, QFilter and the store.
package stubs.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd", "yyyy-MM", "yyyy"};

    private Values() {
    }

    /** Primary-key form of a value: numbers and numeric strings become Long; empty becomes 0L. */
    public static Object normPk(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return normPk(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Long) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return 0L;
            }
            if (isInteger(s)) {
                return Long.parseLong(s);
            }
            return s;
        }
        return v;
    }

    public static boolean isEmptyPk(Object v) {
        Object p = normPk(v);
        return p instanceof Long && (Long) p == 0L;
    }

    public static boolean isInteger(String s) {
        if (s.isEmpty() || s.length() > 19) {
            return false;
        }
        int i = s.charAt(0) == '-' ? 1 : 0;
        if (i == s.length()) {
            return false;
        }
        for (; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNumber(String s) {
        try {
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Converts to the given type when the value can be read as one; otherwise returns the value unchanged. */
    public static Object convertTo(Class<?> type, Object v) {
        if (v == null || type.isInstance(v)) {
            return v;
        }
        if (v instanceof LocaleString) {
            v = ((LocaleString) v).getLocaleValue();
            if (v == null) {
                return null;
            }
        }
        try {
            if (type == Long.class) {
                if (v instanceof Number) {
                    return ((Number) v).longValue();
                }
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
                }
                if (v instanceof Boolean) {
                    return (Boolean) v ? 1L : 0L;
                }
            } else if (type == Integer.class) {
                if (v instanceof Number) {
                    return ((Number) v).intValue();
                }
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
                }
                if (v instanceof Boolean) {
                    return (Boolean) v ? 1 : 0;
                }
            } else if (type == BigDecimal.class) {
                if (v instanceof Double || v instanceof Float) {
                    return BigDecimal.valueOf(((Number) v).doubleValue());
                }
                if (v instanceof Number) {
                    return new BigDecimal(v.toString());
                }
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
                }
            } else if (type == Boolean.class) {
                return toBoolean(v);
            } else if (type == Date.class) {
                Date d = toDate(v);
                return d == null ? v : d;
            } else if (type == String.class) {
                return toStr(v);
            }
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        if (isInteger(s)) {
            return Long.parseLong(s);
        }
        return new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = toStr(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        Object c = convertTo(BigDecimal.class, v);
        if (c instanceof BigDecimal) {
            return (BigDecimal) c;
        }
        throw new NumberFormatException("not a number: " + v);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Long) {
            return new Date((Long) v);
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return null;
            }
            for (String p : DATE_PATTERNS) {
                if (p.replace("'", "").length() != s.length()) {
                    continue;
                }
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    /** Value read for comparisons: locale strings as text, objects as their pk. */
    public static Object plain(Object v) {
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    public static boolean isNullLike(Object v) {
        v = plain(v);
        return v == null || v instanceof String && ((String) v).trim().isEmpty();
    }

    /** Loose equality: numbers by value, numeric strings against numbers, booleans against 1/0/true/false. */
    public static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof String && b instanceof String) {
            return rtrim((String) a).equals(rtrim((String) b));
        }
        Integer c = tryCompare(a, b);
        if (c != null) {
            return c == 0;
        }
        return a.equals(b);
    }

    private static String rtrim(String s) {
        int n = s.length();
        while (n > 0 && s.charAt(n - 1) == ' ') {
            n--;
        }
        return s.substring(0, n);
    }

    /** Compares two values; nulls sort first. Falls back to string comparison. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = tryCompare(a, b);
        if (c != null) {
            return c;
        }
        return toStr(a).compareTo(toStr(b));
    }

    private static Integer tryCompare(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
            return null;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = num(a);
            BigDecimal nb = num(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
            return null;
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return null;
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
