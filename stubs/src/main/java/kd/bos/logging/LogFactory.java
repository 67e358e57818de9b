// Stand-in for the host platform's log factory (stderr logger; level from system property eafc.log, default WARN).
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {

    private static final int INFO = 1;
    private static final int WARN = 2;
    private static final int ERROR = 3;

    public static Log getLog(Class<?> clazz) {
        return new StdLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StdLog(name);
    }

    private static int level() {
        String value = System.getProperty("eafc.log", "WARN").toUpperCase();
        switch (value) {
            case "INFO":
                return INFO;
            case "ERROR":
                return ERROR;
            default:
                return WARN;
        }
    }

    /** Replaces each "{}" with the next argument; a trailing unused Throwable is printed as a stack trace. */
    static String format(String msg, Object[] args) {
        if (msg == null) {
            msg = "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int argIdx = 0;
        int from = 0;
        int at;
        while ((at = msg.indexOf("{}", from)) >= 0 && argIdx < args.length) {
            sb.append(msg, from, at).append(String.valueOf(args[argIdx++]));
            from = at + 2;
        }
        sb.append(msg.substring(from));
        return sb.toString();
    }

    private static class StdLog implements Log {
        private final String name;

        StdLog(String name) {
            this.name = name;
        }

        private void write(int lvl, String tag, String msg, Object[] args) {
            // In this stub the level comes from the eafc.log system property, read again on every
            // call, so a change takes effect at once; the host's logger is set up by the
            // platform's logging configuration instead.
            if (lvl < level()) {
                return;
            }
            Throwable t = null;
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            // Lines go only to standard error, under a lock on LogFactory.class so lines from
            // different threads do not interleave.
            PrintStream out = System.err;
            synchronized (LogFactory.class) {
                out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + tag + " ["
                        + Thread.currentThread().getName() + "] " + name + " - " + format(msg, args));
                if (t != null) {
                    t.printStackTrace(out);
                }
            }
        }

        @Override
        public void info(String msg) {
            write(INFO, "INFO", msg, null);
        }

        @Override
        public void info(String msg, Object... args) {
            write(INFO, "INFO", msg, args);
        }

        @Override
        public void info(Throwable t) {
            write(INFO, "INFO", String.valueOf(t), new Object[]{t});
        }

        @Override
        public void warn(String msg) {
            write(WARN, "WARN", msg, null);
        }

        @Override
        public void warn(String msg, Object... args) {
            write(WARN, "WARN", msg, args);
        }

        @Override
        public void warn(Throwable t) {
            write(WARN, "WARN", String.valueOf(t), new Object[]{t});
        }

        @Override
        public void error(String msg) {
            write(ERROR, "ERROR", msg, null);
        }

        @Override
        public void error(String msg, Object... args) {
            write(ERROR, "ERROR", msg, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            write(ERROR, "ERROR", msg, new Object[]{t});
        }

        @Override
        public void error(Throwable t) {
            write(ERROR, "ERROR", String.valueOf(t), new Object[]{t});
        }
    }
}
