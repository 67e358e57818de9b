/*
 * Builds random alphanumeric strings by drawing each character independently from CHARS with one
 * shared SecureRandom; a non-positive length yields an empty string.
 */
package kd.eafc.collect.util;

import java.security.SecureRandom;

/**
 * 随机字符串（批次号、临时文件名）
 */
public class RandomUtil {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtil() {
    }

    /**
     * 生成指定长度的随机字母数字串；长度小于等于0时返回空串
     */
    public static String generateString(int length) {
        if (length <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // CHARS holds 62 characters, so nextInt returns an index from 0 to 61 and charAt stays
            // in bounds.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
