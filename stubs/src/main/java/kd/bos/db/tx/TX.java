// Stand-in for the host platform's transaction scopes over the in-memory store (undo on markRollback).
package kd.bos.db.tx;

import stubs.host.Store;

public final class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle(Store.begin(Store.Mode.REQUIRED, null));
    }

    public static TXHandle required(String name) {
        return new TXHandle(Store.begin(Store.Mode.REQUIRED, name));
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Store.begin(Store.Mode.REQUIRES_NEW, null));
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(Store.begin(Store.Mode.REQUIRES_NEW, name));
    }

    public static TXHandle notSupported() {
        return new TXHandle(Store.begin(Store.Mode.NONE, null));
    }

    public static TXHandle notSupported(String name) {
        return new TXHandle(Store.begin(Store.Mode.NONE, name));
    }
}
