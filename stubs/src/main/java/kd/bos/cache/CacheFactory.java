// Stand-in for the host platform's cache factory (in-process caches).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** Stand-in: a new run of the start begins with empty caches. */
    public void reset() {
        // the regions stay (classes keep them in static fields); their contents go
        for (DistributeSessionlessCache cache : regions.values()) {
            cache.clear();
        }
    }

}
