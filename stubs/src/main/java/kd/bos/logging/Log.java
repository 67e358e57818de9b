// Stand-in for the host platform's logger (writes "{}"-formatted lines to stderr).
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String msg, Object... args);

    void info(Throwable t);

    void warn(String msg);

    void warn(String msg, Object... args);

    void warn(Throwable t);

    void error(String msg);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
