// Stand-in for the host platform's StringUtils: the empty checks.
package kd.bos.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
