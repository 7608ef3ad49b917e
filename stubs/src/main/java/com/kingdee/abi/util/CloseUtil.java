// Stand-in for the BI engine's CloseUtil: closes each non-null stream quietly.
package com.kingdee.abi.util;

import java.io.Closeable;

public final class CloseUtil {

    private CloseUtil() {
    }

    public static void close(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable c : closeables) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                LogUtil.warn("close failed: " + e.getMessage());
            }
        }
    }
}
