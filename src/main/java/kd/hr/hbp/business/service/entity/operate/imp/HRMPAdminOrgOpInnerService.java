/*
 * Adapts the generic entity operations to admin org entities by routing each call to
 * HRMPOperationServiceImpl with a fixed entity number and operation key. addNew and edit save
 * through "hbos_adminorgbill", and modify runs "submitandchange" on "hbos_orgchangebill". The
 * status, audit, submit and delete operations first copy the incoming objects into "hbos_adminorg"
 * objects and then invoke their key on that entity. Every call carries an OperateOption built from
 * the constructor's entity numbers and type, a fromService value and appId, so setFromService and
 * setAppId must be called before the operations they should affect.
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
 * @Description 行政组织操作适配类
 */
public class HRMPAdminOrgOpInnerService implements IHRMPEntityOperateService {

    /**
     * 行政组织单据的业务实体编码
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
     * 应用编码
     */
    private String appId;

    /**
     * fromService starts as "yes" and appId as null, so until setAppId is called the option passes
     * a null app number.
     */
    public HRMPAdminOrgOpInnerService(String adminOrgBillEntityNumber, String eventEntityNumber,
                                      String entityType) {
        this.adminOrgBillEntityNumber = adminOrgBillEntityNumber;
        this.eventEntityNumber = eventEntityNumber;
        this.entityType = entityType;
        this.fromService = "yes";
    }

    @Override
    public OperationResult addNew(DynamicObject[] dys) {
        //新增通过行政组织单据
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl("hbos_adminorgbill");
        // Uses the caller's objects as they are, with no copy into the admin org entity, together
        // with the current fromService value.
        return serviceImpl.localInvokeOperation("save", dys, getOperateOption(fromService));
    }

    @Override
    public OperationResult modify(DynamicObject[] dys) {
        // Changes go through the change bill entity with the combined submit-and-change key, not
        // through the admin org entity itself.
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl("hbos_orgchangebill");
        //行政组织变更单据操作提交并变更
        return serviceImpl.localInvokeOperation("submitandchange", dys, getOperateOption(fromService));
    }

    /**
     * 生效
     * @param dys 按正常的行政组织实体的名字和类型转dy后的数据
     */
    @Override
    public OperationResult enable(DynamicObject[] dys) {
        return invokeOperation(dys, "enable");
    }

    /**
     * 失效
     * @param dys 按正常的行政组织实体的名字和类型转dy后的数据
     */
    @Override
    public OperationResult disable(DynamicObject[] dys) {
        return invokeOperation(dys, "disable");
    }

    @Override
    public OperationResult audit(DynamicObject[] dys) {
        return invokeOperation(dys, "audit");
    }

    @Override
    public OperationResult unAudit(DynamicObject[] dys) {
        return invokeOperation(dys, "unaudit");
    }

    /**
     * 提交
     * @param dys 按正常的行政组织实体的名字和类型转dy后的数据
     */
    @Override
    public OperationResult submit(DynamicObject[] dys) {
        return invokeOperation(dys, "submit");
    }

    /**
     * 撤销
     * @param dys 按正常的行政组织实体的名字和类型转dy后的数据
     */
    @Override
    public OperationResult unSubmit(DynamicObject[] dys) {
        return invokeOperation(dys, "unsubmit");
    }

    /**
     * 编辑
     * @param dys 按正常的行政组织实体的名字和类型转dy后的数据
     */
    @Override
    public OperationResult edit(DynamicObject[] dys) {
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl("hbos_adminorgbill");
        return serviceImpl.localInvokeOperation("save", dys, getOperateOption(fromService));
    }

    /**
     * 删除
     * @param dys 按正常的行政组织实体的名字和类型转dy后的数据
     */
    @Override
    public OperationResult delete(DynamicObject[] dys) {
        return invokeOperation(dys, "delete");
    }

    /**
     * 同步基础组织
     */
    public void syncBaseOrg() {

    }

    /**
     * Affects only addNew, modify and edit, because invokeOperation always passes "yes".
     */
    public void setFromService(String fromService) {
        this.fromService = fromService;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 执行行政组织相关操作
     */
    private OperationResult invokeOperation(DynamicObject[] dys, String operateKey) {
        // Runs on "hbos_adminorg" after copying the input into objects of that entity, and always
        // sends fromService as "yes" whatever the field holds.
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl("hbos_adminorg");
        DynamicObject[] entityDys = generateDynamicObjectByEntityNumber("hbos_adminorg", dys);
        //提交行政组织相关的操作
        return serviceImpl.localInvokeOperation(operateKey, entityDys, getOperateOption("yes"));
    }

    /**
     * 从操作上来的数据中copy出行政组织对应的数据
     */
    private DynamicObject[] generateDynamicObjectByEntityNumber(String entityNumber, DynamicObject[] dys) {
        // dys must hold at least one object, because the field list and its "adminorg" check are
        // taken once from dys[0]'s type. That type must be a MainEntityType, and the result is
        // applied to every object.
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(dys.length);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        List<String> fieldNameList = HistoryEntityUtils.getFieldsNameList((MainEntityType) dys[0].getDataEntityType());
        boolean include = fieldNameList.contains("adminorg");
        Arrays.stream(dys).forEach(dyn -> {
            DynamicObject entityDyn = serviceHelper.generateEmptyDynamicObject();
            //将操作前的数据copy到实体对象中
            HRDynamicObjectUtils.copy(dyn, entityDyn);
            // When the source type has an "adminorg" field, the new object's id is that
            // reference's id, or 0 when it is empty, so the operation targets the referenced admin
            // org. For example, a source whose adminorg points at id 1001 yields an object with id
            // 1001.
            if (include) {
                //数据中如果有行政组织对应的字段，则设置到其中
                entityDyn.set("id", HistoryEntityUtils.getDynamicObjectFieldId(dyn, "adminorg"));
            } else {
                //否则id为本身的id
                entityDyn.set("id", dyn.get("id"));
            }
            dynList.add(entityDyn);
        });
        return dynList.toArray(new DynamicObject[0]);
    }

    /**
     * Each call builds a new option from the constructor values plus the given fromService and the
     * current appId, so later setter calls affect only later operations.
     */
    private OperateOption getOperateOption(String fromService) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("billentitynumber", adminOrgBillEntityNumber);
        option.setVariableValue("eventEntityNumber", eventEntityNumber);
        option.setVariableValue("entitytype", entityType);
        option.setVariableValue("fromservice", fromService);
        //传递应用编号
        option.setVariableValue("appnumber", this.getAppId());
        return option;
    }
}
