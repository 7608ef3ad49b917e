// Stand-in for the shared module's space permission provider, set on SpaceAccessStrategy at start.
package kd.bos.mservice.abishared.space;

import com.kingdee.abi.collaboration.access.ISpacePermissionProvider;

public class DBSpacePermissionProvider implements ISpacePermissionProvider {
}
