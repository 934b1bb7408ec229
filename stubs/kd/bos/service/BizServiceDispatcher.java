// Stand-in for the host platform: business services of other apps, registered by the host and
// called by name; the named method runs on the registered service object.
package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BizServiceDispatcher {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String cloud, String app, String serviceName, Object service) {
        SERVICES.put(cloud + "/" + app + "/" + serviceName, service);
    }

    public static Object invoke(String cloud, String app, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(cloud + "/" + app + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + cloud + "/" + app + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on " + serviceName);
    }
}
