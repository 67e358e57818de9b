/*
 * Builds the signature fields for requests to a receipt-recognition service. getSign stamps the
 * current time in milliseconds and a nonce from UUID.randomUuid. It then passes both to signature,
 * which runs HMAC-SHA256 over the path, the timestamp and the nonce joined by newlines, and
 * Base64-encodes the result.
 */
package kd.eafc.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

/**
 * 回单识别服务请求签名：
 * signature = Base64(HmacSHA256(key, path + "\n" + "x-api-timestamp:" + 时间戳 + "\n" + "x-api-nonce:" + 随机串))
 */
public class CheckSignYjyUtil {

    private CheckSignYjyUtil() {
    }

    public static JSONObject getSign(String key, String path, String clientId) {
        // The timestamp and nonce go into the returned object and also into the signed text, so
        // they must be sent with the signature for the receiving side to rebuild the same text.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUuid();
        JSONObject sign = new JSONObject();
        sign.put("checkClientId", clientId);
        sign.put("xApiTimeStamp", timestamp);
        sign.put("xApiNonce", nonce);
        sign.put("signature", signature(key, path, timestamp, nonce));
        return sign;
    }

    public static String signature(String key, String path, String timestamp, String nonce) {
        String text = path + "\n" + "x-api-timestamp:" + timestamp + "\n" + "x-api-nonce:" + nonce;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((key == null ? "" : key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Key and text are both UTF-8 encoded before hashing, and the 32-byte HMAC-SHA256
            // result becomes a 44-character Base64 string.
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("签名失败", e);
        }
    }
}
