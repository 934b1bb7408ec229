// Stand-in for the host platform: the save operation.
package kd.bos.service.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Save extends EntityOperateService {

    @Override
    protected void executeOperation(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }
}
