// Stand-in for the host platform's transaction handle (try-with-resources; markRollback undoes the scope's writes).
package kd.bos.db.tx;

import stubs.host.Store;

public class TXHandle implements AutoCloseable {
    private final Store.Tx tx;

    TXHandle(Store.Tx tx) {
        this.tx = tx;
    }

    public void markRollback() {
        tx.markRollback();
    }

    public boolean isRollback() {
        return tx.isRollback();
    }

    public String getName() {
        return tx.getName();
    }

    public void commit() {
        tx.close();
    }

    @Override
    public void close() {
        tx.close();
    }
}
