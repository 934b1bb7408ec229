// Stand-in for the host platform: an operation that sets one field (status or enable) to a
// value on the objects and on their stored rows.
package kd.bos.service.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StatusConvert extends EntityOperateService {

    private final String field;
    private final String value;

    public StatusConvert(String field, String value) {
        this.field = field;
        this.value = value;
    }

    @Override
    protected void executeOperation(DynamicObject[] dataEntities) {
        DynamicObject[] stored = Arrays.stream(dataEntities).map(dataEntity -> {
            dataEntity.set(field, value);
            return BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), getEntityType().getName(), field);
        }).filter(row -> row != null).toArray(DynamicObject[]::new);
        Arrays.stream(stored).forEach(row -> row.set(field, value));
        SaveServiceHelper.update(stored);
    }
}
