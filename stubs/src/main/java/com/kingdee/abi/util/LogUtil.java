// Stand-in for the BI engine's LogUtil: static logging helpers, written to slf4j.
package com.kingdee.abi.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every level goes to one slf4j logger, "abi"; a message-less Throwable logs as "null".
 */
public final class LogUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger("abi");

    private LogUtil() {
    }

    public static boolean isDebugEnabled() {
        return LOGGER.isDebugEnabled();
    }

    public static void debug(String message) {
        LOGGER.debug(message);
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void warn(String message) {
        LOGGER.warn(message);
    }

    public static void error(String message) {
        LOGGER.error(message);
    }

    public static void error(Throwable e) {
        LOGGER.error(String.valueOf(e.getMessage()), e);
    }

    public static void error(String message, Throwable e) {
        LOGGER.error(message, e);
    }
}
