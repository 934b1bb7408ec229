/*
 * Runs a named operation in-process on a batch of entity objects for the entity number given at
 * construction. localInvokeOperation wraps the run in a trace span, loads the entity's metadata,
 * and picks an operation service through createOperation. It then sets the option, initializes the
 * service with the data and executes it. The three-argument invokeOperation follows the same path
 * and serializes the result to a string. Business exceptions become a failed result unless the
 * option marks a workflow call, and other exceptions are wrapped in KDException.
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.Donothing;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.service.operation.EntityOperateTypes;
import kd.bos.service.operation.OperationService;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRMPOperationServiceImpl implements OperationService {
  private static final Log LOGGER = LogFactory.getLog(HRMPOperationServiceImpl.class);
  private String entityNumber;

  public HRMPOperationServiceImpl(String entityNumber) {
    this.entityNumber = entityNumber;
  }

  @Override
  public String invokeOperation(String operationKey, DynamicObject[] dataEntities,
      OperateOption option) {
    // Runs the same path as localInvokeOperation and serializes the result, complex properties
    // included, to a string.
    OperationResult operationResult = this.localInvokeOperation(operationKey, dataEntities, option);
    return this.serializeOperationResult(operationResult);
  }

  @Override
  public String invokeOperation(String entityNumber, String operationKey, Object[] args,
      OperateOption option) {
    return null;
  }

  public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities,
      OperateOption option) {

    // The trace span is named after the operation key and is closed on every return or throw by
    // try-with-resources.
    try (TraceSpan span = Tracer.create("OperationService", operationKey)) {
      OperationResult operationResult = new OperationResult();
      // An empty batch returns a successful result without loading metadata or building any
      // operation service.
      if (dataEntities.length == 0) {
        operationResult.setSuccess(true);
        return operationResult;
      } else {
        // The entity type comes from the number given at construction, not from the data objects,
        // so callers pass objects built for that entity.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.entityNumber);
            LOGGER.info("--------------------localInvokeOperation-------------------entityNumber=" + entityNumber + ",mainEntityType=" + mainEntityType.getName());
        EntityOperateService operate = this
            .initializeOperate(operationKey, mainEntityType, dataEntities, option);

        try {
          operationResult = operate.excute(dataEntities);
          return operationResult;
        } catch (KDBizException bizException) {
          // 工作流调用时直接抛出业务异常
          if (HRStringUtils
              .equalsIgnoreCase(option.getVariableValue("WF", ""), "TRUE")) {
            // Reached when the "WF" option variable equals "TRUE" ignoring case, with empty as the
            // default when unset; a workflow call gets the business exception rethrown.
            throw bizException;
          }

          // Any other caller gets a failed result carrying the exception's message instead of an
          // exception.
          operationResult.setSuccess(false);
          operationResult.setMessage(bizException.getMessage());
          return operationResult;
        } catch (Exception exception) {
          // Any other exception is wrapped as an operationFailed KDException with the original
          // message.
          throw new KDException(exception, BosErrorCode.operationFailed, new Object[]{exception.getMessage()});
        }
      }
    }
  }

  protected void setDataEntities(DynamicObject[] dataEntities) {
  }

  private String serializeOperationResult(OperationResult operationResult) {
    DataEntitySerializerOption option = new DataEntitySerializerOption();
    option.setIncludeComplexProperty(true);
    String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
    return serialResult;
  }

  private EntityOperateService initializeOperate(String operationKey, MainEntityType mainEntityType,
      DynamicObject[] dataEntities, final OperateOption option) {
    // The option, or a new empty one when null, is set on the service before initialize is called
    // with the entity type, key and data.
    EntityOperateService operate = this.createOperation(operationKey, mainEntityType.getName());
    operate.setOption(option != null ? option : OperateOption.create());
    operate.initialize(mainEntityType, operationKey, dataEntities);
    return operate;
  }

  private EntityOperateService createOperation(String operationKey, String entityNumber) {
    // "save" always uses HRMPSaveService whatever the metadata says. Other keys look up the
    // operation's "type" in the entity's operation metadata, and a Donothing service built from it
    // is replaced by HRMPDonothingService.
    switch (operationKey) {
      case "save":
        return new HRMPSaveService();
      default:
        Map<String, Object> op = EntityMetadataCache
            .getDataEntityOperate(entityNumber, operationKey);
        String type = (String) op.get("type");
        EntityOperateService entityOperateService = EntityOperateTypes.createEntityOperate(type);
        if (entityOperateService instanceof Donothing) {
          return new HRMPDonothingService();
        }
        return entityOperateService;
    }
  }
}
