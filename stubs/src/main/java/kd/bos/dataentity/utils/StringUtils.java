// Stand-in for the host platform's data-entity StringUtils.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * split quotes the separator, so it is literal, and drops empty parts; join writes null elements
 * as "null".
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

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /** Splits on the separator, dropping empty parts; null gives null. */
    public static String[] split(String value, String separator) {
        if (value == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : value.split(java.util.regex.Pattern.quote(separator))) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    public static String join(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? separator : "").append(values[i]);
        }
        return sb.toString();
    }
}
