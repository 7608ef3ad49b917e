// Stand-in for the host platform's part at start and per request: loads the module (which runs its
// initializers) and sends it one request from the command line.
package host;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.mservice.abi.ai.service.AiService;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;
import kd.bos.mservice.abishared.common.db.TransactionManagementImpl;

/**
 * Usage: AbiHost [--user ID] [--user-name NAME] [--tenant ID] [--account ID] [--sql FILE] MODE ARGS [then MODE ARGS ...];
 * in a later request, ${KEY} stands for {@code data.KEY} (of its first item where data is a list) of the last answer that had
 * one, e.g. ${id} a session that the first request made.
 * <ul>
 * <li>{@code do PATH METHOD JSON_OBJECT}: a request on a path bound by the module</li>
 * <li>{@code service NAME METHOD JSON_ARRAY}: a call of a service the module put under a name</li>
 * <li>{@code sse SERVICE_CLASS JSON_PARAMS}: a server-sent-event request, each event printed</li>
 * </ul>
 */
public final class AbiHost {

    private AbiHost() {
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        RequestContext.get().setCurrUserId(Long.parseLong(option(rest, "--user", "1")));
        RequestContext.get().setUserName(option(rest, "--user-name", null));
        RequestContext.get().setTenantId(option(rest, "--tenant", "tenant"));
        RequestContext.get().setAccountId(option(rest, "--account", "account"));
        String sql = option(rest, "--sql", null);
        if (sql != null) {
            try (Connection connection = DB.getConnection();
                 PreparedStatement statement = connection.prepareStatement("RUNSCRIPT FROM ?")) {
                statement.setString(1, sql);
                statement.execute();
            }
        }
        Class.forName("kd.bos.mservice.abi.ABIServiceImpl");
        if (rest.size() < 3) {
            System.out.println("module started");
            return;
        }
        Map<String, String> values = new HashMap<>();
        while (!rest.isEmpty()) {
            int end = rest.indexOf("then");
            List<String> command = new ArrayList<>(rest.subList(0, end < 0 ? rest.size() : end));
            rest = new ArrayList<>(rest.subList(end < 0 ? rest.size() : end + 1, rest.size()));
            for (int i = 0; i < command.size(); i++) {
                for (Map.Entry<String, String> value : values.entrySet()) {
                    command.set(i, command.get(i).replace("${" + value.getKey() + "}", value.getValue()));
                }
            }
            String answer = run(command);
            System.out.println(answer);
            Object data = answer.startsWith("{") ? JSON.parseObject(answer).get("data") : null;
            if (data instanceof JSONArray && !((JSONArray) data).isEmpty()) {
                data = ((JSONArray) data).get(0);
            }
            if (data instanceof JSONObject) {
                ((JSONObject) data).forEach((key, value) -> values.put(key, String.valueOf(value)));
            }
        }
    }

    /** One request of the platform; answers what it prints. */
    private static String run(List<String> command) throws Exception {
        switch (command.get(0)) {
            case "do":
                return new String((byte[]) request(command.get(1), command.get(2), command.get(3)), StandardCharsets.UTF_8);
            case "service":
                return print(service(command.get(1), command.get(2), JSON.parseArray(command.get(3))));
            case "sse":
                sse(command.get(1), command.get(2));
                return "";
            default:
                throw new IllegalArgumentException("unknown mode " + command.get(0));
        }
    }

    /** The platform's request: the class bound to the path, injected, its method called with the params. */
    static Object request(String path, String methodName, String json) throws Exception {
        Class<?> type = com.kingdee.abi.common.framework.server.dependency.ServiceFactory.getServiceClass(path);
        if (type == null) {
            throw new IllegalArgumentException("no service bound to " + path);
        }
        Object service = type.getDeclaredConstructor().newInstance();
        inject(service, "setUserContext", new IntegratedUserContext());
        inject(service, "setDBExecutor", DBExecutorImpl.getInstance());
        inject(service, "setTx", TransactionManagementImpl.getInstance());
        return type.getMethod(methodName, Map.class).invoke(service, JSON.parseObject(json));
    }

    /** The platform's call of a named service: the JSON values cast to the method's parameters. */
    static Object service(String name, String methodName, JSONArray args) throws Exception {
        Object service = kd.bos.service.ServiceFactory.getService(name);
        if (service == null) {
            throw new IllegalArgumentException("no service named " + name);
        }
        for (Method method : service.getClass().getMethods()) {
            Parameter[] parameters = method.getParameters();
            boolean varArgs = method.isVarArgs();
            if (!method.getName().equals(methodName)
                    || (varArgs ? args.size() < parameters.length - 1 : args.size() != parameters.length)) {
                continue;
            }
            Object[] values = new Object[parameters.length];
            int fixed = varArgs ? parameters.length - 1 : parameters.length;
            for (int i = 0; i < fixed; i++) {
                values[i] = args.getObject(i, parameters[i].getParameterizedType());
            }
            if (varArgs) {
                JSONArray rest = new JSONArray(args.subList(fixed, args.size()));
                values[fixed] = "invokeAiService".equals(methodName) ? aiServiceArgs((String) values[0], rest) : rest.toArray();
            }
            return method.invoke(service, values);
        }
        throw new IllegalArgumentException("no method " + methodName + " on " + name);
    }

    /** The open API's typed requests: each argument as the parameter type of the one AiService method that takes that many. */
    private static Object[] aiServiceArgs(String methodName, JSONArray args) {
        Object[] values = args.toArray();
        List<Method> methods = new ArrayList<>();
        for (Method method : AiService.class.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.size()) {
                methods.add(method);
            }
        }
        for (int i = 0; methods.size() == 1 && i < values.length; i++) {
            try {
                values[i] = args.getObject(i, methods.get(0).getGenericParameterTypes()[i]);
            } catch (RuntimeException e) {
                // not of the parameter's type: handed on as sent
            }
        }
        return values;
    }

    /** The platform's SSE request: the registered service run with an output that prints each event. */
    static void sse(String name, String params) {
        kd.ai.httpsse.service.SSEService service = kd.ai.httpsse.service.ServiceInfoRepo.current().lookup(name);
        if (service == null) {
            throw new IllegalArgumentException("no SSE service " + name);
        }
        service.service(params, new kd.ai.httpsse.service.SSEService.Output() {
            public void put(String data) {
                System.out.println("data: " + data);
            }

            public void finish() {
                System.out.println("[finish]");
            }
        });
    }

    private static void inject(Object service, String setter, Object value) throws Exception {
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                method.invoke(service, value);
            }
        }
    }

    private static String print(Object result) {
        return result instanceof byte[] ? new String((byte[]) result, StandardCharsets.UTF_8) : JSON.toJSONString(result);
    }

    private static String option(List<String> args, String name, String defaultValue) {
        int index = args.indexOf(name);
        if (index < 0) {
            return defaultValue;
        }
        String value = args.remove(index + 1);
        args.remove(index);
        return value;
    }
}
