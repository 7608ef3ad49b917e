// Stand-in for the host platform's logger interface; LogFactory hands out one backed by slf4j.
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);
}
