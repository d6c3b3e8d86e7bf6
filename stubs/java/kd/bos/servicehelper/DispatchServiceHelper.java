// Stand-in for the host platform's micro-service dispatcher (kd.bos.servicehelper): app "ids" services are called by reflection on kd.ai.ids.core.service.Services.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.alibaba.fastjson.JSON;

import kd.bos.openapi.common.result.CustomApiResult;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            // This stub serves only the app "ids" and answers any other app with a failure result,
            // whereas the platform routes the call to whichever app provides the service.
            if (!"ids".equalsIgnoreCase(appId)) {
                return fail("no app " + appId + " in cloud " + cloudId);
            }
            Class<?> itf = Class.forName("kd.ai.ids.core.service." + serviceName);
            Object service = Class.forName("kd.ai.ids.core.service.Services").getMethod("get", Class.class).invoke(null, itf);
            if (service == null) {
                return fail("no service " + serviceName);
            }
            for (Method m : itf.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    Object[] converted = new Object[args.length];
                    Class<?>[] types = m.getParameterTypes();
                    for (int i = 0; i < args.length; i++) {
                        converted[i] = convert(args[i], types[i]);
                    }
                    Object data = m.invoke(service, converted);
                    return JSON.toJSONString(CustomApiResult.success(data));
                }
            }
            return fail("no method " + methodName + " with " + args.length + " parameters in service " + serviceName);
        } catch (ClassNotFoundException e) {
            return fail("no service " + serviceName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return fail(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private static Object convert(Object v, Class<?> type) {
        if (v == null) {
            return null;
        }
        String s = v.toString();
        if (type == int.class || type == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(s.trim());
        }
        if (type == long.class || type == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(s.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            return v instanceof Boolean ? v : Boolean.parseBoolean(s.trim());
        }
        if (type == String.class) {
            return s;
        }
        if (type.isInstance(v)) {
            return v;
        }
        return JSON.parseObject(v instanceof String ? s : JSON.toJSONString(v), type);
    }

    private static String fail(String message) {
        return JSON.toJSONString(CustomApiResult.fail("500", message));
    }
}
