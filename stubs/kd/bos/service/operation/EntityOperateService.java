// Stand-in for the host platform: one entity operation. excute runs executeOperation on the data
// and reports success; an error raised there reaches the caller.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public class EntityOperateService {

    private OperateOption option;
    private MainEntityType entityType;
    private String operationKey;

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        this.entityType = entityType;
        this.operationKey = operationKey;
    }

    public OperationResult excute(DynamicObject[] dataEntities) {
        executeOperation(dataEntities);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    protected void executeOperation(DynamicObject[] dataEntities) {
    }
}
