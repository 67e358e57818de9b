package kd.eafc.collect.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 会计期间工具。
 * eafc_period holds the first day of the period month; eafc_period_new holds the period text
 * "yyyy-MM" (e.g. "2023-06").
 */
public class PeriodUtils {

    private static final String PERIOD_NEW_PATTERN = "yyyy-MM";

    /**
     * Accepted period texts, tried in order. Longer patterns first so that "20230615" is not read
     * as year 2023, month 06 and a trailing day.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd",
            "yyyy-MM", "yyyy/MM", "yyyy.MM", "yyyyMM"};

    private PeriodUtils() {
    }

    /**
     * 期间文本转期间首日："2023-06", "202306", "2023-06-15" and "20230615" all give 2023-06-01.
     * Returns null for null, blank or unparseable text.
     */
    public static Date formatPeriod(String period) {
        if (period == null) {
            return null;
        }
        String text = period.trim();
        if (text.isEmpty() || "null".equals(text)) {
            return null;
        }
        for (String pattern : PATTERNS) {
            if (!matchesLength(text, pattern)) {
                continue;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return firstDayOfMonth(format.parse(text));
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * 期间文本转 eafc_period_new 的值（"yyyy-MM"）；无法识别时返回 null
     */
    public static String formatPeriodNew(String period) {
        return formatPeriodNew(formatPeriod(period));
    }

    /**
     * 日期转 eafc_period_new 的值（"yyyy-MM"）；null gives null
     */
    public static String formatPeriodNew(Date period) {
        if (period == null) {
            return null;
        }
        return new SimpleDateFormat(PERIOD_NEW_PATTERN).format(period);
    }

    private static boolean matchesLength(String text, String pattern) {
        // "yyyy-MM" also accepts "2023-6"
        if ("yyyy-MM".equals(pattern) || "yyyy/MM".equals(pattern) || "yyyy.MM".equals(pattern)) {
            return text.length() == 6 || text.length() == 7;
        }
        if ("yyyy-MM-dd".equals(pattern) || "yyyy/MM/dd".equals(pattern)) {
            return text.length() >= 8 && text.length() <= 10;
        }
        return text.length() == pattern.length();
    }

    private static Date firstDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
