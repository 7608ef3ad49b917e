// Stand-in for the BI engine's initializer type: InitializeHelper runs each one named in
// META-INF/services, in initializationOrder.
package com.kingdee.abi.common.extension.api;

public abstract class AbstractInitializeService {

    public abstract void initialize();

    public abstract int initializationOrder();
}
