/*
 * Reads key/value settings from eafc_global_params. getValue is the single lookup: it returns a
 * trimmed value, or an empty string when the key is blank or not configured. The default, switch
 * and per-organization variants are built on top of it, and getValueMap instead scans every row
 * and filters by prefix.
 */
package kd.eafc.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.StringUtil;

/**
 * 全局参数（eafc_global_params：eafc_configkey / eafc_configvalue）读取
 */
public class ConfigHelper {

    public static final String ENTITY_GLOBAL_PARAMS = "eafc_global_params";

    public static final String FIELD_KEY = "eafc_configkey";

    public static final String FIELD_VALUE = "eafc_configvalue";

    private ConfigHelper() {
    }

    /**
     * 取参数值，未配置时返回空串
     */
    public static String getValue(String key) {
        if (StringUtil.isEmpty(key)) {
            return "";
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_GLOBAL_PARAMS, FIELD_VALUE,
                new QFilter[]{new QFilter(FIELD_KEY, "=", key)});
        if (row == null) {
            return "";
        }
        String value = row.getString(FIELD_VALUE);
        // A configured but null value also yields an empty string, so callers never receive null
        // from this method.
        return value == null ? "" : value.trim();
    }

    /**
     * 取参数值，未配置或为空时返回默认值
     */
    public static String getValueIfEmpty(String key, String defaultValue) {
        String value = getValue(key);
        // A value made only of spaces is already empty after trimming in getValue, so it also
        // falls back to defaultValue.
        return StringUtil.isBlank(value) ? defaultValue : value;
    }

    /**
     * 取以 prefix 开头的全部参数（key 为完整参数名）
     */
    public static Map<String, String> getValueMap(String prefix) {
        Map<String, String> result = new HashMap<>();
        // All parameter rows are read and filtered in memory. A null prefix returns every key, and
        // values here may be null, unlike in getValue.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_GLOBAL_PARAMS, FIELD_KEY + "," + FIELD_VALUE, new QFilter[0]);
        for (DynamicObject row : rows) {
            String key = row.getString(FIELD_KEY);
            if (key != null && (prefix == null || key.startsWith(prefix))) {
                String value = row.getString(FIELD_VALUE);
                result.put(key, value == null ? null : value.trim());
            }
        }
        return result;
    }

    /**
     * 开关类参数："true"/"1" 为开启
     */
    public static boolean getSysConfig(String key) {
        return isOn(getValue(key));
    }

    /**
     * 按组织取开关：先取 key_组织ID 的配置，没有时取全局 key
     */
    public static boolean getSysConfig(String key, Long orgId) {
        if (orgId != null && orgId != 0L) {
            // For example, key "x" with organization 100 looks up "x_100". Any non-blank value
            // there wins, even "false", and only a missing or blank entry falls back to the global
            // "x".
            String orgValue = getValue(key + "_" + orgId);
            if (StringUtil.isNotBlank(orgValue)) {
                return isOn(orgValue);
            }
        }
        return getSysConfig(key);
    }

    private static boolean isOn(String value) {
        // The comparison is case-insensitive for "true", so "TRUE" counts as on. Any other text,
        // such as "yes" or "0", counts as off.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
