/*
 * Null-safe emptiness checks, plus conversion of mixed collections or arrays into Long lists,
 * where each element goes through toLong and unconvertible elements are dropped.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集合工具
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * 元素转 Long（数字、数字字符串、DynamicObject 取主键），无法转换的元素跳过
     */
    public static List<Long> convertToLongList(Collection<?> collection) {
        // The list is sized to the input, and a null input returns an empty list rather than null.
        List<Long> result = new ArrayList<>(collection == null ? 0 : collection.size());
        if (collection == null) {
            return result;
        }
        for (Object item : collection) {
            Long value = toLong(item);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    public static List<Long> convertToLongList(Object[] array) {
        // The array is wrapped as a list view and handled by the collection overload.
        return convertToLongList(array == null ? null : Arrays.asList(array));
    }

    private static Long toLong(Object item) {
        // A DynamicObject is replaced by its primary key value, which then goes through the same
        // number and string checks below.
        if (item instanceof DynamicObject) {
            item = ((DynamicObject) item).getPkValue();
        }
        if (item instanceof Number) {
            // Numbers are narrowed by longValue, so 3.9 becomes 3.
            return ((Number) item).longValue();
        }
        // Any other non-null object is tested on its toString text through StringUtil.isLong and
        // parsed after trimming; anything else gives null, which the caller skips.
        if (item != null && StringUtil.isLong(item.toString())) {
            return Long.valueOf(item.toString().trim());
        }
        return null;
    }
}
