// Stand-in for the BI engine's collaboration-space app types.
package com.kingdee.abi.collaboration.model;

public enum AppType {
    ABI
}
