// Stand-in for the BI engine's white list of custom properties, read from the comma-separated
// system property abi.custom.property.whitepaper.
package com.kingdee.abi.data.util;

import java.util.Arrays;

public final class CustomPropertyWhitePaper {

    private CustomPropertyWhitePaper() {
    }

    public static boolean isInWhitePaper(String propertyName) {
        return Arrays.asList(System.getProperty("abi.custom.property.whitepaper", "").split(",")).contains(propertyName);
    }
}
