// Stand-in for the host platform's distributed cache region (in-process map with expiry; values are strings).
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private static final class Entry {
        Object value;
        long expireAt; // 0 = never

        Entry(Object value) {
            this.value = value;
        }
    }

    private final Map<String, Entry> map = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    private Entry live(String key) {
        Entry e = map.get(key);
        if (e != null && e.expireAt != 0 && e.expireAt <= System.currentTimeMillis()) {
            map.remove(key, e);
            return null;
        }
        return e;
    }

    private static long deadline(long amount, TimeUnit unit) {
        return amount <= 0 ? 0 : System.currentTimeMillis() + unit.toMillis(amount);
    }

    void clear() {
        map.clear();
    }

    public void put(String key, String value) {
        map.put(key, new Entry(value));
    }

    /** @param timeout seconds */
    public void put(String key, String value, int timeout) {
        put(key, value, timeout, TimeUnit.SECONDS);
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        Entry e = new Entry(value);
        e.expireAt = deadline(timeout, unit);
        map.put(key, e);
    }

    public String get(String key) {
        Entry e = live(key);
        if (e == null || e.value == null) {
            return null;
        }
        return e.value instanceof String ? (String) e.value : String.valueOf(e.value);
    }

    public void remove(String key) {
        map.remove(key);
    }

    /** Adds delta to the number under key (absent counts as 0) and returns the new value. */
    public synchronized long incrBy(String key, long delta) {
        Entry e = live(key);
        long value = (e == null || e.value == null) ? 0L : Long.parseLong(String.valueOf(e.value));
        value += delta;
        if (e == null) {
            e = new Entry(null);
            map.put(key, e);
        }
        e.value = String.valueOf(value);
        return value;
    }

    /** @param seconds time to live from now */
    public void expireAfter(String key, int seconds) {
        Entry e = live(key);
        if (e != null) {
            e.expireAt = deadline(seconds, TimeUnit.SECONDS);
        }
    }

    /** Appends the values to the list under key and returns the list's new length. */
    @SuppressWarnings("unchecked")
    public synchronized int addList(String key, String[] values, int timeout, TimeUnit unit) {
        Entry e = live(key);
        if (e == null || !(e.value instanceof List)) {
            e = new Entry(new ArrayList<String>());
            map.put(key, e);
        }
        List<String> list = (List<String>) e.value;
        if (values != null) {
            list.addAll(Arrays.asList(values));
        }
        e.expireAt = deadline(timeout, unit);
        return list.size();
    }
}
