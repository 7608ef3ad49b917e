// Stand-in for the BI engine's space permission provider type, set on SpaceAccessStrategy.
package com.kingdee.abi.collaboration.access;

public interface ISpacePermissionProvider {
}
