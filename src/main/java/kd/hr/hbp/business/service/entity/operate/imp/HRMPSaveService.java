/*
 * Platform operation whose execution step hands the whole array to SaveServiceHelper.save in one
 * call.
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存操作：保存数据实体并返回成功
 */
public class HRMPSaveService extends EntityOperateService {

  @Override
  protected void executeOperation(DynamicObject[] dataEntities) {
    SaveServiceHelper.save(dataEntities);
  }
}
