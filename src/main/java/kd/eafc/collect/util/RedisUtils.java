/*
 * Wraps the shared distributed cache region "eafc", storing values as JSON strings so that get can
 * rebuild them into a requested class.
 */
package kd.eafc.collect.util;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;

public class RedisUtils {
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    public void put(String key, Object value, int timeout, TimeUnit timeUnit) {
        CACHE.put(key, SerializationUtils.toJsonString(value), timeout, timeUnit);
    }

    public <T> T get(String key, Class<T> clazz) {
        String json = (String) CACHE.get(key);
        // A missing or empty entry yields null without attempting deserialisation.
        return (json == null || json.isEmpty()) ? null : SerializationUtils.fromJsonString(json, clazz);
    }

    public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        return CACHE.addList(key, values, timeout, timeUnit);
    }
}
