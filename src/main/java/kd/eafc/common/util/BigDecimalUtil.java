/*
 * Parses amount text that may carry thousands separators, currency signs or spaces into
 * BigDecimal, and reformats it to a fixed number of decimals.
 */
package kd.eafc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额工具
 */
public class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /**
     * 金额文本（可含千分位、货币符号、空格）转为保留 scale 位小数的文本；不是数字时原样返回
     */
    public static String transToPoint(String value, int scale) {
        BigDecimal decimal = transDecimal(value);
        if (decimal == null) {
            return value;
        }
        // For example, "￥1,234.5" with scale 2 gives "1234.50". HALF_UP rounds 2.345 to 2.35, and
        // toPlainString keeps large values out of exponent form.
        return decimal.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 金额文本转 BigDecimal；为空或不是数字返回 null
     */
    public static BigDecimal transDecimal(String value) {
        if (StringUtil.isBlank(value)) {
            return null;
        }
        // Every matching character is removed wherever it sits, so "1 000" becomes "1000". A lone
        // "-" or "." is still rejected by the BigDecimal constructor and yields null.
        String clean = value.trim().replaceAll("[,，\\s¥￥$元]", "");
        try {
            return new BigDecimal(clean);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
