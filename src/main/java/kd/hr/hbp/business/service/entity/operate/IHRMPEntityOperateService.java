/*
 * Gives each standard entity operation its own method. Every method takes a batch of data entities
 * and returns a single platform OperationResult for the whole batch.
 */
package kd.hr.hbp.business.service.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 实体操作适配接口
 */
public interface IHRMPEntityOperateService {

    OperationResult addNew(DynamicObject[] dys);

    OperationResult modify(DynamicObject[] dys);

    OperationResult enable(DynamicObject[] dys);

    OperationResult disable(DynamicObject[] dys);

    OperationResult audit(DynamicObject[] dys);

    OperationResult unAudit(DynamicObject[] dys);

    OperationResult submit(DynamicObject[] dys);

    OperationResult unSubmit(DynamicObject[] dys);

    OperationResult edit(DynamicObject[] dys);

    OperationResult delete(DynamicObject[] dys);
}
