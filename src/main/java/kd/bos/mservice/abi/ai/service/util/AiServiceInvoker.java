/*
 * Calls an AiService method chosen by name through reflection and turns each outcome into a
 * CustomApiResult, logging the request before the call and the response after it. invoke logs the
 * arguments and looks up the single public AiService method whose name and arity match and whose
 * parameter types accept the runtime classes of the arguments. It calls that method on a new
 * AiService and logs status, error code, message, loggable data and elapsed milliseconds. A return
 * value that is not a CustomApiResult, and any exception raised during lookup or execution, both
 * become failure results. The only state is the static primitive-to-wrapper table.
 */
package kd.bos.mservice.abi.ai.service.util;

import com.kingdee.abi.api.openapi.common.ApiLoggable;
import com.kingdee.abi.util.JsonUtil;
import com.kingdee.abi.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.mservice.abi.ai.service.AiService;
import kd.bos.openapi.common.result.CustomApiResult;

public final class AiServiceInvoker {

    /**
     * Maps each primitive Class to its wrapper so that boxed arguments can match primitive
     * parameters; it is filled once in the static block and only read afterwards.
     */
    private static final Map<Class<?>, Class<?>> PRIMITIVE_WRAPPERS = new HashMap<Class<?>, Class<?>>();

    static {
        PRIMITIVE_WRAPPERS.put(Boolean.TYPE, Boolean.class);
        PRIMITIVE_WRAPPERS.put(Byte.TYPE, Byte.class);
        PRIMITIVE_WRAPPERS.put(Short.TYPE, Short.class);
        PRIMITIVE_WRAPPERS.put(Character.TYPE, Character.class);
        PRIMITIVE_WRAPPERS.put(Integer.TYPE, Integer.class);
        PRIMITIVE_WRAPPERS.put(Long.TYPE, Long.class);
        PRIMITIVE_WRAPPERS.put(Float.TYPE, Float.class);
        PRIMITIVE_WRAPPERS.put(Double.TYPE, Double.class);
        PRIMITIVE_WRAPPERS.put(Void.TYPE, Void.class);
    }

    private AiServiceInvoker() {
    }

    public static CustomApiResult<?> invoke(String method, Object... args) {
        long startTime = System.currentTimeMillis();
        // A null varargs array, as in invoke("x", (Object[]) null), is treated as zero arguments
        // and so matches only no-argument methods.
        Object[] safeArgs = args == null ? new Object[0] : args;
        logRequest(method, safeArgs);
        try {
            Method serviceMethod = resolveMethod(method, safeArgs);
            // A fresh AiService is created for each call, so no instance state carries over
            // between invocations.
            Object result = serviceMethod.invoke(new AiService(), safeArgs);
            // A void method, a null return or any other type yields the ABI_AI_OPENAPI_ERROR
            // failure instead of a class cast error.
            CustomApiResult<?> apiResult = result instanceof CustomApiResult
                    ? (CustomApiResult<?>) result
                    : CustomApiResult.fail("ABI_AI_OPENAPI_ERROR", "Invalid AiService result");
            logResponse(method, apiResult, startTime);
            return apiResult;
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever the target method threw; unwrapping it lets
            // the log and the failure message describe the service's own error rather than the
            // reflection wrapper.
            Throwable cause = e.getTargetException();
            LogUtil.error("ABI-AI-API " + method + " invoke error=" + rootMessage(cause), cause);
            CustomApiResult<?> apiResult = CustomApiResult.fail(
                    "ABI_AI_OPENAPI_INVOKE_ERROR",
                    rootMessage(cause));
            logResponse(method, apiResult, startTime);
            return apiResult;
        } catch (Exception e) {
            LogUtil.error("ABI-AI-API " + method + " invoke error=" + rootMessage(e), e);
            CustomApiResult<?> apiResult = CustomApiResult.fail(
                    "ABI_AI_OPENAPI_INVOKE_ERROR",
                    rootMessage(e));
            logResponse(method, apiResult, startTime);
            return apiResult;
        }
    }

    private static void logRequest(String method, Object[] args) {
        LogUtil.info("ABI-AI-API " + method + " request=" + toJson(args));
    }

    private static void logResponse(String method, CustomApiResult<?> apiResult, long startTime) {
        Object responseData = null;
        if (apiResult != null) {
            Map<String, Object> responseLog = new LinkedHashMap<String, Object>();
            responseLog.put("status", apiResult.isStatus());
            responseLog.put("errorCode", apiResult.getErrorCode());
            responseLog.put("message", apiResult.getMessage());
            // ApiLoggable data is logged in its reduced form, and all other data is logged
            // unchanged.
            responseLog.put("data", toLogData(apiResult.getData()));
            responseData = responseLog;
        }
        // Cost is measured from before the request log, so it includes method lookup, invocation
        // and result checks.
        long cost = System.currentTimeMillis() - startTime;
        LogUtil.info("ABI-AI-API " + method + " cost=" + cost + ", response=" + toJson(responseData));
    }

    private static Object toLogData(Object data) {
        return data instanceof ApiLoggable ? ((ApiLoggable) data).toLogData() : data;
    }

    private static String toJson(Object value) {
        try {
            return JsonUtil.encodeToString(value);
        } catch (Exception e) {
            // A serialization failure must not break the call: arrays fall back to
            // Arrays.toString, e.g. "[a, 1]", and other values to String.valueOf.
            if (value instanceof Object[]) {
                return Arrays.toString((Object[]) value);
            }
            return String.valueOf(value);
        }
    }

    private static Method resolveMethod(String method, Object[] args) throws NoSuchMethodException {
        if (method == null || method.trim().isEmpty()) {
            throw new NoSuchMethodException("AiService method name is blank");
        }
        Object[] safeArgs = args == null ? new Object[0] : args;
        Method target = null;
        // getMethods lists public methods, including inherited ones; methods declared by Object
        // are skipped, so names such as toString or equals never resolve.
        for (Method candidate : AiService.class.getMethods()) {
            if (candidate.getDeclaringClass() == Object.class || !candidate.getName().equals(method)) {
                continue;
            }
            Class<?>[] parameterTypes = candidate.getParameterTypes();
            // Arity must match exactly; varargs methods get no expansion.
            if (parameterTypes.length != safeArgs.length || !matches(parameterTypes, safeArgs)) {
                continue;
            }
            // A second candidate that accepts the same arguments fails the lookup. Examples are
            // overloads f(String) and f(Object) called with a String, or any same-arity overloads
            // when every argument is null.
            if (target != null) {
                throw new NoSuchMethodException("Ambiguous AiService method: " + method);
            }
            target = candidate;
        }
        if (target == null) {
            throw new NoSuchMethodException("AiService method not found: " + method);
        }
        return target;
    }

    private static boolean matches(Class<?>[] parameterTypes, Object[] args) {
        for (int i = 0; i < parameterTypes.length; i++) {
            Object arg = args[i];
            // A null argument matches any parameter type during lookup; if the parameter is
            // primitive, Method.invoke rejects the null and invoke reports that as a failure.
            if (arg == null) {
                continue;
            }
            Class<?> parameterType = wrap(parameterTypes[i]);
            // Wrapping matters here because int.class.isAssignableFrom(Integer.class) is false,
            // while Integer.class accepts a boxed Integer argument.
            if (!parameterType.isAssignableFrom(arg.getClass())) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (type == null || !type.isPrimitive()) {
            return type;
        }
        Class<?> wrapper = PRIMITIVE_WRAPPERS.get(type);
        return wrapper == null ? type : wrapper;
    }

    /**
     * Follows getCause to the innermost throwable and falls back to its toString when the message
     * is null, so the result is null only for null input.
     */
    private static String rootMessage(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.toString() : current.getMessage();
    }
}
