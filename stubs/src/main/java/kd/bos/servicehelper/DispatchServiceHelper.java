// Stand-in for the host platform's DispatchServiceHelper: calls the named method on the service
// registered under that name with the platform's ServiceFactory; fails when there is none.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.service.ServiceFactory;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /**
     * appId is used only in the error message in this stub: the service is looked up by name
     * alone, unlike the platform, which routes the call to the named app.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        Object service = ServiceFactory.getService(serviceName);
        if (service == null) {
            throw new IllegalStateException("service not found: " + appId + "/" + serviceName);
        }
        int count = params == null ? 0 : params.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
        throw new IllegalStateException("method not found: " + serviceName + "." + methodName);
    }
}
