// Stand-in for the shared module's resource-lock factory, registered with the engine at start.
package kd.bos.mservice.abishared.common.resourcelock;

import com.kingdee.abi.common.lock.ResourceLockFactory;

public class ResourceLockFactoryImpl extends ResourceLockFactory {
}
