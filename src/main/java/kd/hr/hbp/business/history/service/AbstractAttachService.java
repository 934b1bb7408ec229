/*
 * Supplies a base implementation of the history attach-service interface whose batch lifecycle
 * hooks do nothing, plus shared helpers that subclasses build on. initHistoryProp must run first:
 * it creates one service helper for the history entity and one for the data entity, and stores the
 * configured field names. The deletion methods and the checks query and write through these two
 * helpers. The field-filling helpers set system, actual and business-period fields on a history
 * record, mostly only where they are still empty. Both deletion methods end by physically deleting
 * the matching data-entity rows.
 */
package kd.hr.hbp.business.history.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 历史记录附加业务处理服务抽象类，可以根据需要对历史字段的值进行二次处理
 * </p>
 *
 */
public class AbstractAttachService implements IAttachService {
    
    private static Log logger = LogFactory.getLog(CommonTimeSeqAttachService.class);
    
    protected String prepareEffectDateFieldName;
    
    protected String prepareInvalidDateFieldName;
    
    protected String versionIdFieldName;
    
    //历史实体数据服务
    protected HRBaseServiceHelper hisServiceHelper;
    
    //数据实体服务
    protected HRBaseServiceHelper serviceHelper;
    
    /**
     * The data entity number comes from getEntityNumber, so by default "haos_adminorghis" yields
     * "haos_adminorg", while subclasses may override that mapping; every method that uses the
     * helpers needs this call first.
     */
    public void initHistoryProp(String hisEntityNumber, String prepareEffectDateFieldName, String prepareInvalidDateFieldName,
                                String versionIdFieldName) {
        this.serviceHelper = new HRBaseServiceHelper(this.getEntityNumber(hisEntityNumber));
        this.hisServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
        this.prepareEffectDateFieldName = prepareEffectDateFieldName;
        this.prepareInvalidDateFieldName = prepareInvalidDateFieldName;
        this.versionIdFieldName = versionIdFieldName;
    }


    /**
     * The batch hooks from here on are empty, so a subclass overrides only the lifecycle steps it
     * needs.
     */
    @Override
    public void batchAddNewBoDataHis(List<DynamicObject> hisDyList) {
        // do nothing
    }
    
    @Override
    public void batchSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {
        // do nothing
    }
    
    @Override
    public void batchAddNewDataHis(List<DynamicObject> hisDyList) {
        // do nothing
    }
    
    @Override
    public void batchDiscardBoDataHis(List<Long> eventIds) {
        // do nothing
    }
    
    @Override
    public void batchDiscardDataHis(List<Long> eventIds) {
        // do nothing
    }
    
    @Override
    public void batchEffectBoDataHis(List<Long> eventIds) {
        // do nothing
    }
    
    @Override
    public void batchEffectDataHis(List<Long> eventIds) {
        // do nothing
    }


    @Override
    public void batchSaveAndEffectDataHis(List<DynamicObject> hisDyList) {
        // do nothing
    }


    @Override
    public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDyList) {
        // do nothing
    }


    /**
     * The history filter uses mainEntityField when the history entity declares that field and
     * falls back to "bo" otherwise; the data filter likewise falls back to "id". Both filters
     * match the same boList ids.
     */
    @Override
    public void batchPhysicalDeletionDataHis(List<Long> boList, String mainEntityField) {

        List<String> hisFieldsNameList = HistoryEntityUtils.getFieldsNameList(this.hisServiceHelper.getEntityName());
        String hisFieldName = "";
        if(hisFieldsNameList.contains(mainEntityField)){
            hisFieldName = mainEntityField;
        }else {
            hisFieldName = "bo";
        }
        QFilter boFilter = new QFilter(hisFieldName, "in", boList);
        this.hisServiceHelper.deleteByFilter(new QFilter[] {boFilter});


        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(this.serviceHelper.getEntityName());
        String fieldName = "";
        if(fieldsNameList.contains(mainEntityField)){
            fieldName = mainEntityField;
        }else {
            fieldName = "id";
        }
        QFilter idFilter = new QFilter(fieldName, "in", boList);
        this.serviceHelper.deleteByFilter(new QFilter[] {idFilter});
    }

    /**
     * Only history rows in status "1" or "0" are switched to "-2" and saved, so rows in any other
     * status stay untouched, while data-entity rows are still physically deleted.
     */
    @Override
    public void batchLogicDeletionDataHis(List<Long> boList, String mainEntityField) {

        List<String> hisFieldsNameList = HistoryEntityUtils.getFieldsNameList(this.hisServiceHelper.getEntityName());
        String hisFieldName = "";
        if(hisFieldsNameList.contains(mainEntityField)){
            hisFieldName = mainEntityField;
        }else {
            hisFieldName = "bo";
        }
        QFilter boFilter = new QFilter(hisFieldName, "in", boList);
        QFilter statusFilter = new QFilter("datastatus", "in",new String[]{"1","0"});
        DynamicObject[] dys = this.hisServiceHelper.query("datastatus", new QFilter[] {boFilter,statusFilter});
        Arrays.stream(dys).forEach(dyn -> dyn.set("datastatus","-2"));
        this.hisServiceHelper.update(dys);

        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(this.serviceHelper.getEntityName());
        String fieldName = "";
        if(fieldsNameList.contains(mainEntityField)){
            fieldName = mainEntityField;
        }else {
            fieldName = "id";
        }
        QFilter idFilter = new QFilter(fieldName, "in", boList);
        this.serviceHelper.deleteByFilter(new QFilter[] {idFilter});
    }

    /**
     * Creation and modifier fields are filled only when unset, and lme copies ce when it is 0, but
     * islastversion "1" and datastatus "0" are always forced. bsled defaults to 2199-12-31.
     */
    protected void setHisField(DynamicObject hisDy, Date date) {
        if (hisDy.getDate("cedt") == null) {
            hisDy.set("cedt", date);
        }
        if (hisDy.getLong("lme") == 0) {
            hisDy.set("lme", hisDy.getLong("ce"));
        }
        if (hisDy.getDate("lmedt") == null) {
            hisDy.set("lmedt", date);
        }
        hisDy.set("islastversion", "1");
        hisDy.set("datastatus", "0");
        if (hisDy.getDate("bsled") == null) {
            hisDy.set("bsled", getDefBsled());
        }
    }
    
    /**
     * The fixed date is parsed on each call; if parsing throws, the error is logged and null is
     * returned, so callers would store a null end date.
     */
    protected Date getDefBsled() {
        Date endDate = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            endDate = sdf.parse("2199-12-31");
        } catch (Exception e) {
            logger.error("日期格式转换错误");
        }
        return endDate;
    }

    /**
     * 设置历史实体各种系统字段的值
     * @param hisDy 修改成功时已存在，新增时新建的历史数据
     * @param date 当前时间
     */
    protected void setSysField(DynamicObject hisDy, Date date) {
        setCreateField(hisDy, date);
        setModifyField(hisDy, date);
    }

    /**
     * 设置历史实体各种创建系统字段的值
     * @param hisDy 修改成功时已存在，新增时新建的历史数据
     * @param date 当前时间
     */
    protected void setCreateField(DynamicObject hisDy, Date date) {
        // The creator is set only when missing, so an existing record keeps its original creator,
        // unlike the modify fields below.
        if (hisDy.get("creator") == null) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            hisDy.set("creator", userId);
        }
        if (hisDy.getDate("createtime") == null) {
            hisDy.set("createtime", date);
        }
    }

    /**
     * 设置历史实体修改系统字段的值
     * @param hisDy 修改成功时已存在，新增时新建的历史数据
     * @param date 当前时间
     */
    protected void setModifyField(DynamicObject hisDy, Date date) {
        // Modifier and modify time are always overwritten with the current user and the given
        // date.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        hisDy.set("modifier", userId);
        hisDy.set("modifytime", date);
    }

    /**
     * 设置历史实体实际字段的值
     * @param hisDy 修改成功时已存在，新增时新建的历史数据
     * @param date 当前时间
     */
    protected void setActualField(DynamicObject hisDy, Date date) {
        // bred and bredt hold the same moment as a Date and as milliseconds; for example, a date
        // equal to epoch plus 1000 ms gives bredt 1000. The end pair defaults to 2199-12-31 and to
        // MAX_LOSEEFFECTDATETIME.
        if (hisDy.getDate("bred") == null) {
            hisDy.set("bred", date);
        }
        if (hisDy.getLong("bredt") == 0) {
            hisDy.set("bredt", date.getTime());
        }
        if (hisDy.getDate("brled") == null) {
            hisDy.set("brled", getDefBsled());
        }
        if (hisDy.getLong("brledt") == 0) {
            hisDy.set("brledt", HRBaseConstants.MAX_LOSEEFFECTDATETIME);
        }
    }

    /**
     * 子类各自实现校验逻辑
     */
    protected List<String> getBizErrorInfo(List<DynamicObject> hisDyList) {
        // An empty list means no business errors.
        return new ArrayList<>();
    }

    /**
     * Returns the bo ids that already have a history row in status "0", or null rather than an
     * empty list when there are none, so callers must check for null. A bo with several such rows
     * appears more than once.
     */
    protected List<Long> checkSEDataHisExists(List<DynamicObject> hisDyList) {
        List<Long> boList = hisDyList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        
        QFilter scheduleEffectFilter = new QFilter("datastatus", "=", "0");
        QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
        DynamicObjectCollection scheDyColl = this.hisServiceHelper.queryOriginalCollection("bo",new QFilter[] {scheduleEffectFilter,
                oldHisDyFilter});
        if (scheDyColl == null || scheDyColl.size() == 0) {
            return null;
        }
        return scheDyColl.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
    }

    /**
     * A record fails when now is at or before its bsed. A bsed of tomorrow throws, while one of
     * yesterday passes. All offending bo ids are logged before the exception.
     */
    protected void checkPreparEffectDateBeforeEffectDataHis(DynamicObject[] hisDyArr) {
        Date newDate = new Date();
        List<Long> collect = Arrays.stream(hisDyArr).filter(hisDyn -> {
            return newDate.compareTo(hisDyn.getDate("bsed")) <= 0;
        }).map(hisDyn -> hisDyn.getLong("bo")).collect(Collectors.toList());
        
        if (collect != null && collect.size() > 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchEffectBoDataHis checkPreparEffectDateBeforeEffectDataHis ERROR!");
            String boIdStr = StringUtils.join(collect.toArray(), ",");
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("生效日期在当前日期之后，不可生效！", "CommonTimeSeqAttachService_13", "hrmp-hbp-business", new Object[0]));    
        }
    }

    /**
     * The text after the last "his" is dropped, so "xhis" becomes "x".
     */
    protected String getEntityNumber(String hisEntityNumber) {
        return HRStringUtils.substringBeforeLast(hisEntityNumber, "his");
    }
    
    /**
     * The id is generated by the ORM for the history entity's name.
     */
    protected Long genHistoryObjectInfoId() {
        return ORM.create().genLongId(this.hisServiceHelper.getEntityName());
    }
    
}
