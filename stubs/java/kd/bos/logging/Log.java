// Stand-in for the host platform's logger interface (kd.bos.logging), written from this repo's callers.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void debug(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(String msg, Object... args);
}
