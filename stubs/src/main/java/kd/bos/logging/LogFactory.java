// Stand-in for the host platform's LogFactory: hands out a Log that writes to slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = LoggerFactory.getLogger(type);
        return new Log() {
            public void info(String format, Object... args) {
                logger.info(format, args);
            }

            public void warn(String format, Object... args) {
                logger.warn(format, args);
            }

            public void error(String format, Object... args) {
                logger.error(format, args);
            }
        };
    }
}
