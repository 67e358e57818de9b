/*
 * Parses URL query strings into an ordered map of percent-decoded parameters.
 */
package kd.eafc.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL 工具
 */
public class HttpUtil {

    private HttpUtil() {
    }

    /**
     * 解析 URL（或路径）中的查询参数；没有 '?' 时整个串按 a=1&b=2 解析
     */
    public static Map<String, String> getParams(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        if (StringUtil.isBlank(url)) {
            return params;
        }
        // Uses the text after the first '?' and drops any '#' fragment, e.g. "p?a=1&b=%20x#f"
        // gives a="1" and b=" x".
        String query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : url;
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are skipped; a repeated name keeps its last
            // value, and "a=1=2" gives a="1=2".
            if (eq <= 0) {
                continue;
            }
            params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape such as "%zz" keeps the raw text; '+' decodes to a space.
            return value;
        }
    }
}
