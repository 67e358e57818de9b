// Stand-in for the host platform's id generator service (unique ids from the in-memory store's sequence).
package kd.bos.servicehelper;

import stubs.host.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.get().newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return Store.get().newIds(count);
    }

    public static String genStringId() {
        return String.valueOf(Store.get().newId());
    }
}
