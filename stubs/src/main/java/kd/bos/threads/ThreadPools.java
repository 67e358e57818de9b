// Stand-in for the host platform's thread pools (real threads; the submitter's RequestContext goes with each task).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import stubs.host.Work;

public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    public static ExecutorService newExecutorService(String name, int size) {
        return new ContextPool(name, Math.max(1, size));
    }

    /** Runs the task once on its own thread, under a copy of the caller's RequestContext. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        Runnable wrapped = withContext(task);
        Thread t = new Thread(wrapped, name);
        t.setDaemon(true);
        t.start();
    }

    /** Wraps task so it runs under a copy of the current RequestContext and is counted as pending work. */
    static Runnable withContext(Runnable task) {
        final RequestContext ctx = RequestContext.get().copy();
        Work.begin();
        return () -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(ctx);
            try {
                task.run();
            } catch (Throwable t) {
                LOG.error("background task failed", t);
            } finally {
                RequestContext.set(before);
                Work.end();
            }
        };
    }

    private static final class ContextPool extends ThreadPoolExecutor {

        ContextPool(String name, int size) {
            super(size, size, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedFactory(name));
            allowCoreThreadTimeOut(true);
        }

        @Override
        public void execute(Runnable command) {
            super.execute(withContext(command));
        }
    }

    private static final class NamedFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger seq = new AtomicInteger();

        NamedFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
