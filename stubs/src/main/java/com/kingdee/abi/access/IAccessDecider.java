// Stand-in for the BI engine's access decider type (method or class level).
package com.kingdee.abi.access;

public interface IAccessDecider {
}
