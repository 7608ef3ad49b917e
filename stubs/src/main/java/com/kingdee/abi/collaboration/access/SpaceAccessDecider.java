// Stand-in for the BI engine's space access decider, registered with AccessDeciderCommittee at start.
package com.kingdee.abi.collaboration.access;

import com.kingdee.abi.access.IAccessDecider;

public class SpaceAccessDecider implements IAccessDecider {
}
