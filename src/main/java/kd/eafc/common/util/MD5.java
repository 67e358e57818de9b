/*
 * Computes MD5 hex digests of strings, hashing null as the empty string.
 */
package kd.eafc.common.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 摘要
 */
public class MD5 {

    private MD5() {
    }

    /**
     * 32 位小写十六进制 MD5（UTF-8）
     */
    public static String md5crypt(String str) {
        return DigestUtils.md5Hex(str == null ? "" : str);
    }
}
