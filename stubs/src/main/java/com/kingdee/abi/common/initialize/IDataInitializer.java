// Stand-in for the BI engine's data initializer type, registered with DataInitializeManager.
package com.kingdee.abi.common.initialize;

public interface IDataInitializer {
}
