/*
 * Maps the generic entity operations for project teams onto HRMPOperationServiceImpl. addNew runs
 * "save" on "haos_projectteam" with the caller's objects, and modify runs "submitandchange" on
 * "haos_projteammod". enable copies each input into a new "haos_projectteam" object before running
 * "enable" on that entity. Each call builds its own OperateOption from the constructor's bill
 * entity number, event entity number and entity type plus a fromService value; unlike the admin
 * org adapter, it sends no app number.
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.service.entity.operate.IHRMPEntityOperateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * @Description 项目团队操作适配类
 */
public class HRMPProjectTeamOpInnerService implements IHRMPEntityOperateService {

    /**
     * 单据的业务实体编码
     */
    private String adminOrgBillEntityNumber;

    /**
     * 事件实体编码
     */
    private String eventEntityNumber;

    /**
     * 实体类型
     */
    private String entityType;

    /**
     * 是否是组织集成操作
     */
    private String fromService;

    /**
     * fromService starts as "yes" and this class has no setter for it, so every option built here
     * carries "yes".
     */
    public HRMPProjectTeamOpInnerService(String adminOrgBillEntityNumber, String eventEntityNumber,
                                         String entityType) {
        this.adminOrgBillEntityNumber = adminOrgBillEntityNumber;
        this.eventEntityNumber = eventEntityNumber;
        this.entityType = entityType;
        this.fromService = "yes";
    }

    @Override
    public OperationResult addNew(DynamicObject[] dys) {
        //新增通过项目团队实体保存
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl("haos_projectteam");
        // Because the key is "save", HRMPOperationServiceImpl uses HRMPSaveService without reading
        // the entity's operation metadata.
        return serviceImpl.localInvokeOperation("save", dys, getOperateOption(fromService));
    }

    @Override
    public OperationResult modify(DynamicObject[] dys) {
        // Modifications go through the "haos_projteammod" entity rather than the project team
        // entity itself.
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl("haos_projteammod");
        return serviceImpl.localInvokeOperation("submitandchange", dys, getOperateOption(fromService));
    }

    @Override
    public OperationResult enable(DynamicObject[] dys) {
        // Routes through invokeOperation, which copies the input into project team objects first.
        return invokeOperation(dys, "enable");
    }

    @Override
    public OperationResult disable(DynamicObject[] dys) {
        return null;
    }

    @Override
    public OperationResult audit(DynamicObject[] dys) {
        return null;
    }

    @Override
    public OperationResult unAudit(DynamicObject[] dys) {
        return null;
    }

    @Override
    public OperationResult submit(DynamicObject[] dys) {
        return null;
    }

    @Override
    public OperationResult unSubmit(DynamicObject[] dys) {
        return null;
    }

    @Override
    public OperationResult edit(DynamicObject[] dys) {
        return null;
    }

    @Override
    public OperationResult delete(DynamicObject[] dys) {
        return null;
    }

    /**
     * A new option is built on each call, so no option state is shared between operations.
     */
    private OperateOption getOperateOption(String fromService) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("billentitynumber", adminOrgBillEntityNumber);
        option.setVariableValue("eventEntityNumber", eventEntityNumber);
        option.setVariableValue("entitytype", entityType);
        option.setVariableValue("fromservice", fromService);
        return option;
    }

    private OperationResult invokeOperation(DynamicObject[] dys, String operateKey) {
        // Always passes "yes" as fromService, which matches the field's fixed value.
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl("haos_projectteam");
        DynamicObject[] entityDys = generateDynamicObjectByEntityNumber("haos_projectteam", dys);
        //提交项目团队相关的操作
        return serviceImpl.localInvokeOperation(operateKey, entityDys, getOperateOption("yes"));
    }

    /**
     * 从操作上来的数据中copy出项目团队对应的数据
     */
    private DynamicObject[] generateDynamicObjectByEntityNumber(String entityNumber, DynamicObject[] dys) {
        // dys must hold at least one object, since the field list is read once from dys[0]'s type,
        // which must be a MainEntityType.
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(dys.length);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        List<String> fieldNameList = HistoryEntityUtils.getFieldsNameList((MainEntityType) dys[0].getDataEntityType());
        boolean include = fieldNameList.contains("id");
        Arrays.stream(dys).forEach(dyn -> {
            // Each input gets a new empty "haos_projectteam" object as the copy target, and the
            // results keep the order of dys.
            DynamicObject entityDyn = serviceHelper.generateEmptyDynamicObject();
            //将操作前的数据copy到实体对象中
            HRDynamicObjectUtils.copy(dyn, entityDyn);
            if (include) {
                //取行政组织字段的id
                entityDyn.set("id", HistoryEntityUtils.getDynamicObjectFieldId(dyn, "adminorg"));
            } else {
                //否则id为本身的id
                entityDyn.set("id", dyn.get("id"));
            }
            dynList.add(entityDyn);
        });
        return dynList.toArray(new DynamicObject[0]);
    }
}
