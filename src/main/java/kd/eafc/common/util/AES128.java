/*
 * Encrypts and decrypts text with AES through the standard javax.crypto Cipher. The key string is
 * turned into a 16-byte key, and encrypt returns Base64 text of the kind decrypt expects back.
 */
package kd.eafc.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 加解密：AES/ECB/PKCS5Padding，密钥为 UTF-8 字节的前 16 位（不足补 0），密文 Base64
 */
public class AES128 {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AES128() {
    }

    /**
     * Arrays.copyOf cuts longer keys at 16 bytes and pads shorter ones with zero bytes, and a null
     * key is read as empty. The cut is made on bytes, so a multi-byte UTF-8 character can be
     * split.
     */
    private static SecretKeySpec key(String key) {
        byte[] bytes = Arrays.copyOf((key == null ? "" : key).getBytes(StandardCharsets.UTF_8), 16);
        return new SecretKeySpec(bytes, "AES");
    }

    /**
     * Null content is encrypted as empty text. Checked crypto errors are rethrown as the unchecked
     * IllegalStateException.
     */
    public static String encrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(key));
            byte[] encrypted = cipher.doFinal((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES加密失败", e);
        }
    }

    /**
     * content must be Base64 from encrypt with the same key. Malformed Base64 makes the decoder
     * throw IllegalArgumentException, which is not caught here, while padding errors surface as
     * IllegalStateException.
     */
    public static String decrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(key));
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(content));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES解密失败", e);
        }
    }
}
