// Stand-in for the BI engine's tracer: creates spans and logs each closed span with its duration.
package com.kingdee.abi.common.trace;

import com.kingdee.abi.util.LogUtil;

public final class TracerUtil {

    private TracerUtil() {
    }

    public static TraceSpan create(String name) {
        return new TraceSpan(name);
    }

    public static void close(TraceSpan span) {
        if (span != null) {
            LogUtil.debug("trace " + span.getName() + " " + span.getAttributes() + " "
                    + (System.currentTimeMillis() - span.getStart()) + "ms");
        }
    }
}
