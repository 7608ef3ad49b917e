// Stand-in for the BI engine's menu access decider (method level), registered with AccessDeciderCommittee at start.
package com.kingdee.abi.common.permission;

import com.kingdee.abi.access.IAccessDecider;

public class MenuAccessMethodDecider implements IAccessDecider {
}
