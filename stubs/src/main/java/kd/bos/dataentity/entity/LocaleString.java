// Stand-in for the host platform's multi-language string (a map lang -> text; the current language is zh_CN).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public String getLocaleValue() {
        String v = get(CURRENT_LANG);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(CURRENT_LANG, value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    public void setLocaleValue_en(String value) {
        put("en_US", value);
    }

    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
