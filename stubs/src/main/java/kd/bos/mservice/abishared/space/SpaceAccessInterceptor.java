// Stand-in for the shared module's space access interceptor, registered with the engine at start.
package kd.bos.mservice.abishared.space;

import com.kingdee.abi.access.IAccessInterceptor;

public class SpaceAccessInterceptor implements IAccessInterceptor {
}
