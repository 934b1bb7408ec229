// Stand-in for the host platform: the delete operation, by the objects' ids.
package kd.bos.service.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class Delete extends EntityOperateService {

    @Override
    protected void executeOperation(DynamicObject[] dataEntities) {
        DeleteServiceHelper.delete(getEntityType(), Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray());
    }
}
