// Stand-in for the BI engine's SystemPropertyUtil: settings read from Java system properties;
// a tenant setting is the same property.
package com.kingdee.abi.util;

/**
 * Tenant reads equal plain system-property reads; unparsable ints give the default, booleans other
 * than "true" give false.
 */
public final class SystemPropertyUtil {

    private SystemPropertyUtil() {
    }

    public static String getTenantProperty(String key) {
        return System.getProperty(key);
    }

    public static int getInt(String key, int defaultValue) {
        String value = System.getProperty(key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getTenantInt(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static boolean getTenantBoolean(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }
}
