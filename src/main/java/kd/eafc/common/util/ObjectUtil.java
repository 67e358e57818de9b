/*
 * Returns a value, or a fallback when it is null.
 */
package kd.eafc.common.util;

/**
 * 对象工具
 */
public class ObjectUtil {

    private ObjectUtil() {
    }

    public static <T> T defaultIfNull(T object, T defaultValue) {
        return object != null ? object : defaultValue;
    }
}
