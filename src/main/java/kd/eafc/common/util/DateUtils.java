/*
 * Date formatting, lenient parsing and calendar arithmetic. Parsing goes through parseDate, which
 * accepts Date, Calendar, numbers, epoch-millisecond strings and text in a fixed list of patterns;
 * strictParse tries each pattern in turn until one consumes the whole string. Most arithmetic
 * works on a Calendar from getCalendar in the default time zone, which puts the current time in
 * place of a null date, so addDays(null, 1) is tomorrow at this time. getStartAndEndDate builds
 * month boundaries from a year and zero-based month numbers.
 */
package kd.eafc.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 宽松解析时尝试的格式（顺序有意义：长的在前）
     */
    private static final String[] PARSE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMddHHmmss", "yyyyMMdd",
            "yyyy年MM月dd日 HH:mm:ss", "yyyy年MM月dd日", "yyyy年M月d日", "yyyy年MM月", "yyyy-MM", "yyyy/MM", "yyyyMM", "yyyy",
            "EEE MMM dd HH:mm:ss zzz yyyy"
    };

    private DateUtils() {
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A blank pattern falls back to yyyy-MM-dd; a new SimpleDateFormat per call keeps
        // concurrent callers from sharing one, since that class is not thread-safe.
        return new SimpleDateFormat(StringUtil.isBlank(pattern) ? DEFAULT_PATTERN : pattern).format(date);
    }

    /**
     * 按给定格式（取第一个）格式化，没有格式时为 yyyy-MM-dd
     */
    public static String formatDate(Date date, Object... patterns) {
        String pattern = DEFAULT_PATTERN;
        // Only the first pattern is used, turned into text with toString; a null or missing first
        // element keeps the default.
        if (patterns != null && patterns.length > 0 && patterns[0] != null) {
            pattern = patterns[0].toString();
        }
        return format(date, pattern);
    }

    /**
     * 宽松解析：Date 原样返回，数字按毫秒时间戳，字符串按常见格式依次尝试；解析不了返回 null
     */
    public static Date parseDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).getTime();
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return null;
        }
        // A string of 12 or 13 digits is read as epoch milliseconds before any pattern is tried,
        // while an 8-digit string such as 20240102 falls through to yyyyMMdd.
        if (str.matches("\\d{12,13}")) {
            return new Date(Long.parseLong(str));
        }
        // Patterns are tried in array order and the first full match wins: 2024-01-02 10:30 fails
        // the seconds patterns because it ends early, then matches yyyy-MM-dd HH:mm.
        for (String pattern : PARSE_PATTERNS) {
            Date date = strictParse(str, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    private static Date strictParse(String str, String pattern) {
        // Locale.US keeps the English day and month names of the last pattern readable; that
        // pattern has the layout of Date.toString.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(str, position);
        // Parsing with a ParsePosition stops at the first unmatched character, so the index check
        // rejects leftover text, e.g. yyyy-MM-dd stopping before the time in 2024-01-02 10:30.
        if (date == null || position.getIndex() != str.length()) {
            return null;
        }
        return date;
    }

    public static Date stringToDate(String str) {
        return parseDate(str);
    }

    public static Date stringToDate(String str, String pattern) {
        if (StringUtil.isBlank(str)) {
            return null;
        }
        try {
            // This parse is lenient and ignores trailing text, so it can accept input that
            // parseDate rejects; if it throws, the multi-pattern parse is tried on the original
            // string.
            return new SimpleDateFormat(pattern).parse(str.trim());
        } catch (ParseException e) {
            return parseDate(str);
        }
    }

    /**
     * 交易日期：银行回单/发票识别出的各种写法
     */
    public static Date getTradeDate(String tradeDate) {
        if (StringUtil.isBlank(tradeDate)) {
            return null;
        }
        String str = tradeDate.trim();
        Date date = parseDate(str);
        if (date == null) {
            // 去掉空白后再试一次，如 "2024 年 01 月 02 日"
            date = parseDate(str.replaceAll("\\s+", ""));
        }
        return date;
    }

    /**
     * 当前时间按格式输出
     */
    public static String getDate(String pattern) {
        return format(new Date(), pattern);
    }

    public static String getDateTime() {
        return format(new Date(), DATETIME_PATTERN);
    }

    public static Calendar getCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date == null ? new Date() : date);
        return calendar;
    }

    public static Date addDay(Date date, int days) {
        return addDays(date, days);
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = getCalendar(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date addMonth(Date date, int months) {
        Calendar calendar = getCalendar(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * 比较两个日期是否相同
     *
     * @param mode 1 同年，2 同年月，3 同年月日
     */
    public static boolean compare(Date d1, Date d2, int mode) {
        if (d1 == null || d2 == null) {
            // If either date is null, the result is true only when both are null.
            return d1 == d2;
        }
        Calendar c1 = getCalendar(d1);
        Calendar c2 = getCalendar(d2);
        boolean same = c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
        // Mode values are cumulative: a mode below 2 compares the year only, 2 adds the month, and
        // 3 or more also compares the day of month.
        if (mode >= 2) {
            same = same && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
        }
        if (mode >= 3) {
            same = same && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
        }
        return same;
    }

    public static Date getDayStart(Date date) {
        Calendar calendar = getCalendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getDayEnd(Date date) {
        Calendar calendar = getCalendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        // The time is cleared to midnight first and then the day is set to 1, giving 00:00:00.000
        // on the first of the month.
        Calendar calendar = getCalendar(getDayStart(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date getFirstDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = getCalendar(getDayStart(date));
        // Same as the month case, but day of year 1 gives January 1 at midnight.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    /**
     * 上个月 yyyy-MM
     */
    public static String getLastMonth() {
        return format(addMonth(new Date(), -1), "yyyy-MM");
    }

    /**
     * 月份（0-11，同 Calendar.MONTH）
     */
    public static int getMonth(Date date) {
        return getCalendar(date).get(Calendar.MONTH);
    }

    public static int getYear(Date date) {
        return getCalendar(date).get(Calendar.YEAR);
    }

    /**
     * 某年从 startMonth 月初到 endMonth 月末（月份从 0 开始）
     */
    public static Date[] getStartAndEndDate(int year, int startMonth, int endMonth) {
        Calendar start = Calendar.getInstance();
        // clear resets every field, milliseconds included, so the start is exactly midnight on the
        // 1st.
        start.clear();
        start.set(year, startMonth, 1, 0, 0, 0);
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(year, endMonth, 1, 23, 59, 59);
        // The end day comes from the month's actual maximum, so February 2024 ends on the 29th at
        // 23:59:59.999, and startMonth 0 with endMonth 11 spans the whole year.
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        end.set(Calendar.MILLISECOND, 999);
        return new Date[]{start.getTime(), end.getTime()};
    }

    /**
     * 日期所在月的第一天 00:00:00 与最后一天 23:59:59
     */
    public static Date[] getStartAndEndDateMonth(Date date) {
        Calendar calendar = getCalendar(date);
        return getStartAndEndDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.MONTH));
    }
}
