// Stand-in internals: counts background work (thread pools, one-off threads, scheduled tasks) so the host can wait for it.
package stubs.host;

public final class Work {

    private static final Object LOCK = new Object();
    private static int pending;

    private Work() {
    }

    public static void begin() {
        synchronized (LOCK) {
            pending++;
        }
    }

    public static void end() {
        synchronized (LOCK) {
            pending--;
            LOCK.notifyAll();
        }
    }

    /** Waits until no background work is queued or running; returns false if timeoutMillis passed first. */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            while (pending > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                LOCK.wait(left);
            }
            return true;
        }
    }
}
