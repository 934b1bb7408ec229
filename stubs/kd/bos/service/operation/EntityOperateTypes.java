// Stand-in for the host platform: the operation of a declared operation type.
package kd.bos.service.operation;

public class EntityOperateTypes {

    public static EntityOperateService createEntityOperate(String type) {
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
