// Stand-in for the BI engine's resource-lock factory registry: holds the factory registered at start.
package com.kingdee.abi.common.lock;

public abstract class ResourceLockFactory {

    private static ResourceLockFactory instance;

    public static void regist(ResourceLockFactory factory) {
        instance = factory;
    }

    public static ResourceLockFactory getInstance() {
        return instance;
    }
}
