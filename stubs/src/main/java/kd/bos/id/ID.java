// Stand-in for the host platform's id generator (unique ids from the in-memory store's sequence).
package kd.bos.id;

import stubs.host.Store;

public final class ID {
    private ID() {
    }

    public static long genLongId() {
        return Store.get().newId();
    }

    public static long[] genLongIds(int count) {
        return Store.get().newIds(count);
    }

    public static String genStringId() {
        return String.valueOf(Store.get().newId());
    }
}
