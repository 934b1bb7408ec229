// Stand-in for the host platform: the service that runs entity operations.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public interface OperationService {

    String invokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option);

    String invokeOperation(String entityNumber, String operationKey, Object[] args, OperateOption option);
}
