// Stand-in for the host platform's Instance: the id of the node (process) this code runs on; the
// in-process host is a cluster of one node.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public final class Instance {

    private Instance() {
    }

    public static String getInstanceId() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }
}
