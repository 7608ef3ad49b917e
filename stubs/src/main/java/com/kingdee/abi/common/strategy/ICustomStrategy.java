// Stand-in for the BI engine's strategy base: a host-supplied strategy, identified by the name of
// the strategy interface it fills.
package com.kingdee.abi.common.strategy;

public interface ICustomStrategy {

    String getId();
}
