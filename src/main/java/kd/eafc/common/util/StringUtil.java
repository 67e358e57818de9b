/*
 * Extends commons-lang3 StringUtils with emptiness checks that accept any object, tests for
 * integer and long text, and a scan for the trailing run of digits in a voucher number. The
 * CharSequence overloads of isEmpty and isNotEmpty hide the inherited ones and route through the
 * Object version, so blank text counts as empty here. UUID and VolumeUtil use these helpers to
 * validate sequence suffixes and to pull sequence numbers out of codes.
 */
package kd.eafc.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具类：在 commons-lang3 StringUtils 之上，空判断可接受任意对象（字符串、集合、Map、数组、JSON 等）
 */
public class StringUtil extends StringUtils {

    public StringUtil() {
        super();
    }

    /**
     * null、空白字符串、空集合/Map/数组 视为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // 空白也算空：库中空文本存为一个空格（如扫描凭证行的 eafc_billid）
            return StringUtils.isBlank((CharSequence) obj);
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        // Any other object counts as empty only when its toString yields an empty string.
        return obj.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * This overload hides StringUtils.isEmpty(CharSequence), so "  " gives true here but false in
     * the parent class.
     */
    public static boolean isEmpty(CharSequence cs) {
        return isEmpty((Object) cs);
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty((Object) cs);
    }

    /**
     * 依次拼接集合元素（无分隔符）
     */
    public static String join(Iterable<?> iterable) {
        return StringUtils.join(iterable, "");
    }

    public static boolean equals(String s1, String s2) {
        return StringUtils.equals(s1, s2);
    }

    /**
     * 是否为 long 整数（可带符号）
     */
    public static boolean isLong(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        // The text is trimmed first, so " 42 " passes and a leading sign is accepted; digits
        // beyond the long range make parseLong throw, which yields false.
        try {
            Long.parseLong(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        try {
            Integer.parseInt(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 凭证号末尾连续数字（序号）开始的位置；如 "记-0012" 返回 2，"123" 返回 0；不以数字结尾返回 -1
     */
    public static int getVoucherNoStartIndex(String voucherNo) {
        if (StringUtils.isEmpty(voucherNo)) {
            return -1;
        }
        int index = voucherNo.length();
        // For "记-0012" the index starts at 6 and moves left past 2, 1, 0 and 0, stopping at 2
        // because '-' is not a digit.
        while (index > 0 && Character.isDigit(voucherNo.charAt(index - 1))) {
            index--;
        }
        // An unchanged index means the last character is not a digit, as in "ABC", so there is no
        // sequence to return.
        if (index == voucherNo.length()) {
            return -1;
        }
        return index;
    }
}
