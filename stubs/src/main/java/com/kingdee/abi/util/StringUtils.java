// Stand-in for the BI engine's StringUtils: the blank and empty checks.
package com.kingdee.abi.util;

/**
 * Blank means null or whitespace-only; empty means null or zero length.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }
}
