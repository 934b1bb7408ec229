// Stand-in for the host platform: the operation of a declared operation type. The host part may
// register its own operation for a type.
package kd.bos.service.operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Gives a new operation object for an operation type: a supplier registered for the type wins,
 * registering null removes it, otherwise a fixed set of names is mapped and other names throw.
 */
public class EntityOperateTypes {

    private static final Map<String, Supplier<EntityOperateService>> REGISTERED = new ConcurrentHashMap<>();

    public static void register(String type, Supplier<EntityOperateService> operation) {
        if (operation == null) {
            REGISTERED.remove(type);
        } else {
            REGISTERED.put(type, operation);
        }
    }

    public static EntityOperateService createEntityOperate(String type) {
        if (REGISTERED.containsKey(type)) {
            return REGISTERED.get(type).get();
        }
        switch (type) {
            case "save":
                return new Save();
            case "delete":
                return new Delete();
            case "donothing":
                return new Donothing();
            case "submit":
                return new StatusConvert("status", "B");
            case "unsubmit":
            case "unaudit":
                return new StatusConvert("status", "A");
            case "audit":
                return new StatusConvert("status", "C");
            case "enable":
                return new StatusConvert("enable", "1");
            case "disable":
                return new StatusConvert("enable", "0");
            default:
                throw new IllegalArgumentException("unknown operation type " + type);
        }
    }
}
