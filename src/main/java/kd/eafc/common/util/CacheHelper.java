/*
 * Wraps the platform's distributed sessionless caches, with one region per CacheDbEnum constant,
 * and adds string sets stored as JSON arrays plus a process-local map. Region handles are created
 * on first use and reused from CACHES. Set operations read the whole set, change it and write it
 * back under the key plus ":set", so a set and a plain value can share a key without clashing.
 */
package kd.eafc.common.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.eafc.common.enumz.CacheDbEnum;

/**
 * 缓存工具：分布式缓存按 CacheDbEnum 分区；另有本 JVM 内的本地缓存
 */
public class CacheHelper {

    private static final Map<String, DistributeSessionlessCache> CACHES = new ConcurrentHashMap<>();

    private static final Map<String, Object> LOCAL = new ConcurrentHashMap<>();

    private static final String SET_SUFFIX = ":set";

    private CacheHelper() {
    }

    private static DistributeSessionlessCache cache(CacheDbEnum db) {
        // The region name is the enum constant's name in lower case, and a null db uses the "eafc"
        // region.
        String region = db == null ? "eafc" : db.name().toLowerCase();
        return CACHES.computeIfAbsent(region, r -> CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(r));
    }

    public static String get(CacheDbEnum db, String key) {
        Object value = cache(db).get(key);
        // Values come back through toString; the result is null when the key is absent.
        return value == null ? null : value.toString();
    }

    /**
     * @param timeout 过期秒数
     */
    public static void put(CacheDbEnum db, String key, String value, int timeout) {
        cache(db).put(key, value, timeout);
    }

    public static void remove(CacheDbEnum db, String key) {
        cache(db).remove(key);
    }

    /**
     * 自增并返回新值
     */
    public static long inc(CacheDbEnum db, String key, int timeout) {
        DistributeSessionlessCache cache = cache(db);
        // The increment happens in the cache through incrBy, and expireAfter re-applies timeout on
        // every call.
        long value = cache.incrBy(key, 1);
        cache.expireAfter(key, timeout);
        return value;
    }

    /**
     * 向集合加入元素，返回新加入的个数（0 表示全部已存在）
     */
    public static int addToSet(CacheDbEnum db, String key, String[] values, int timeout) {
        if (values == null || values.length == 0) {
            return 0;
        }
        DistributeSessionlessCache cache = cache(db);
        // The lock on CacheHelper.class orders these read-modify-write steps among threads of this
        // JVM. Duplicates within values count once, so adding ["a","a"] to an empty set returns 1.
        // The whole set is rewritten with a fresh timeout.
        synchronized (CacheHelper.class) {
            Set<String> set = readSet(cache, key);
            int added = 0;
            for (String value : values) {
                if (set.add(value)) {
                    added++;
                }
            }
            cache.put(key + SET_SUFFIX, JSON.toJSONString(set), timeout);
            return added;
        }
    }

    public static String[] getSetValues(CacheDbEnum db, String key) {
        synchronized (CacheHelper.class) {
            return readSet(cache(db), key).toArray(new String[0]);
        }
    }

    /**
     * 从集合中移除元素
     */
    public static void removeSetValues(CacheDbEnum db, String key, String[] values, int timeout) {
        DistributeSessionlessCache cache = cache(db);
        synchronized (CacheHelper.class) {
            Set<String> set = readSet(cache, key);
            // The set is written back, with a fresh timeout, only when something was removed; a
            // null values array changes nothing.
            if (values != null && set.removeAll(java.util.Arrays.asList(values))) {
                cache.put(key + SET_SUFFIX, JSON.toJSONString(set), timeout);
            }
        }
    }

    /**
     * Drops only the set entry; a plain value under the same key is left alone.
     */
    public static void removeAllSetValues(CacheDbEnum db, String key) {
        synchronized (CacheHelper.class) {
            cache(db).remove(key + SET_SUFFIX);
        }
    }

    private static Set<String> readSet(DistributeSessionlessCache cache, String key) {
        Object json = cache.get(key + SET_SUFFIX);
        Set<String> set = new LinkedHashSet<>();
        // A missing or empty entry reads as an empty set, and LinkedHashSet keeps insertion order
        // for getSetValues.
        if (json != null && !json.toString().isEmpty()) {
            set.addAll(JSON.parseArray(json.toString(), String.class));
        }
        return set;
    }

    public static Object getLocalVal(String key) {
        return LOCAL.get(key);
    }

    public static void setLocalVal(String key, Object value) {
        // ConcurrentHashMap rejects null values, so storing null removes the key instead.
        if (value == null) {
            LOCAL.remove(key);
        } else {
            LOCAL.put(key, value);
        }
    }
}
