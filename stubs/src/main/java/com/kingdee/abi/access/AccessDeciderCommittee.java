// Stand-in for the BI engine's AccessDeciderCommittee: the registry of access interceptors and
// method- and class-level deciders.
package com.kingdee.abi.access;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AccessDeciderCommittee {

    private static final List<IAccessInterceptor> INTERCEPTORS = new CopyOnWriteArrayList<>();
    private static final List<IAccessDecider> METHOD_DECIDERS = new CopyOnWriteArrayList<>();
    private static final List<IAccessDecider> CLASS_DECIDERS = new CopyOnWriteArrayList<>();

    private AccessDeciderCommittee() {
    }

    public static void registerInterceptor(IAccessInterceptor interceptor) {
        INTERCEPTORS.add(interceptor);
    }

    public static void registerMethod(IAccessDecider decider) {
        METHOD_DECIDERS.add(decider);
    }

    public static void registerClass(IAccessDecider decider) {
        CLASS_DECIDERS.add(decider);
    }

    public static List<IAccessInterceptor> getInterceptors() {
        return INTERCEPTORS;
    }

    public static List<IAccessDecider> getMethodDeciders() {
        return METHOD_DECIDERS;
    }

    public static List<IAccessDecider> getClassDeciders() {
        return CLASS_DECIDERS;
    }
}
