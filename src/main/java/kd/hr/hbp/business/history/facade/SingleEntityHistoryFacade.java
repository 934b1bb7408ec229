/*
 * Builds history records for an HR history entity from changed business records and passes them to
 * an attach service, created from a class name, which does the actual add, save, effect, discard
 * and delete work. Each public batch method first turns every HistoryObjectInfoMdoel into a
 * history DynamicObject through one of two builders. One builder creates a new bo when the record
 * has none. The other copies bo from the history entry effective at the prepared date, or from a
 * fallback lookup, and skips records equal to that entry. Both builders give ids to events lacking
 * one, write the event id into "ce", and store any events not yet persisted before the service
 * runs. The service, main entity field and history entity number are fixed at construction and
 * shared by all methods.
 */
package kd.hr.hbp.business.history.facade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.history.service.AbstractAttachService;
import kd.hr.hbp.business.history.util.HistoryEntityFieldValueConverter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRTypesContainer;

/**
 * 只针对一张分录对应一张历史数据实体的情况
 */
public class SingleEntityHistoryFacade {
    /**
     * Used only to log date parse failures in the two replenish methods.
     */
    private static Log logger = LogFactory.getLog(EntityHistoryFacade.class);
    /**
     * Every batch operation delegates to this handler; the constructor must initialise it before
     * any call.
     */
    private AbstractAttachService service;
    /**
     * Field on the modified record that references the business object, held either as a
     * DynamicObject or as a raw Long id; it keys the history lookups and is passed to the delete
     * operations.
     */
    private String mainEntityField;
    private String hisEntityNumber;

    /**
     * The handler class must extend AbstractAttachService because the created instance is cast to
     * it. initHistoryProp runs before the service is stored, so it already knows the history
     * entity and the bsed, bsled and version field names.
     */
    public SingleEntityHistoryFacade(HistoryEntityModel model, String mainEntityField){
        String handleClassName = model.getHisHandlerName();
        String entityNumber = model.getHisEntityNumber();
        //通过反射初始化service
        AbstractAttachService abstractAttachService = (AbstractAttachService) HRTypesContainer.createInstance(handleClassName);
        abstractAttachService.initHistoryProp(entityNumber, model.getBsedFieldName(), model.getBsledFieldName(), model.getHisVerFieldName());
        this.service = abstractAttachService;
        this.mainEntityField = mainEntityField;
        this.hisEntityNumber = entityNumber;
    }

    /**
     * 主实体或分录保存时批量新增历史数据
     * addDatas
     * 含bo新增
     * @param historyOrgInfoMdoels 有时效变化的生效日期集合
     */
    public void batchAddNewBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels){
        // This builder adds one history record per model, so the list is empty only for empty
        // input, and the service is then not called.
        List<DynamicObject> dynList = getHistoryDynamicObjectBeforeAddNewBoDatas(historyOrgInfoMdoels);
        if (dynList != null && dynList.size() > 0){
            service.batchAddNewBoDataHis(dynList);
        }
    }


    /**
     * 单据保存时生成历史数据
     * saveBoDatas
     * 含bo新增
     * @param historyOrgInfoMdoels 有时效变化的生效日期集合
     */
    public void batchSaveAndEffectBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels){
        List<DynamicObject> dynList = getHistoryDynamicObjectBeforeAddNewBoDatas(historyOrgInfoMdoels);
        if (dynList != null && dynList.size() > 0){
            service.batchSaveAndEffectBoDataHis(dynList);
        }
    }

    /**
     * 事件单据直接生效生成的历史数据,增删改分录
     * effectBoDatas
     * 含bo新增,修改,删除
     * @param historyOrgInfoMdoels 有时效变化的生效日期集合
     */
    public void batchModifyAndEffectBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels){
        // This builder drops records that equal their effective history entry, so the list can be
        // empty for non-empty input. The events are saved anyway, because the builder stores them
        // before it returns.
        List<DynamicObject> dynList = getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
        if (dynList != null && dynList.size() > 0){
            service.batchModifyAndEffectBoDatas(dynList);
        }
    }

    /**
     * 主实体或分录保存时批量新增历史数据
     * addDatas
     * 不含bo新增
     * @param historyOrgInfoMdoels 有时效变化的生效日期集合
     */
    public void batchAddNewDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels){
        List<DynamicObject> dynList = getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
        if (dynList != null && dynList.size() > 0){
            service.batchAddNewDataHis(dynList);
        }
    }

    /**
     * 单据保存时生成历史数据
     * saveDatas
     * 不含bo新增
     * @param historyOrgInfoMdoels 有时效变化的生效日期集合
     */
    public void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels){
        List<DynamicObject> dynList = getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
        if (dynList != null && dynList.size() > 0){
            service.batchSaveAndEffectDataHis(dynList);
        }
    }

    /**
     * 批量作废历史数据：根据事件状态支持作废、移除历史数据的处理
     * @param eventIds 变更事件业务键
     */
    public void batchDiscardBoDataHis(List<Long> eventIds){
        // Both discard methods pass the event ids straight to the service without building any
        // history records.
        service.batchDiscardBoDataHis(eventIds);
    }

    /**
     * 批量作废历史数据：根据事件状态支持作废、移除历史数据的处理
     * @param eventIds 变更事件业务键
     */
    public void batchDiscardDataHis(List<Long> eventIds){
        service.batchDiscardDataHis(eventIds);
    }

    /**
     * 批量生效含bo的历史数据收录
     * effectBoDatas
     * @param eventIds 变更事件业务键
     */
    @Deprecated
    public void batchEffectBoDataHis(List<Long> eventIds){
        service.batchEffectBoDataHis(eventIds);
    }

    /**
     * 批量生效含bo的历史数据收录
     * effectBoDatas
     * @param eventIds 变更事件业务键
     * @param eventPageNumber 变更事件名称
     */
    public void batchEffectBoDataHis(List<Long> eventIds, String eventPageNumber){
        // The service effect runs first, so event status is updated only if that call returns
        // without throwing.
        service.batchEffectBoDataHis(eventIds);
        this.effectEvent(eventIds, eventPageNumber);
    }
    /**
     * 批量生效不含bo的历史数据收录
     * effectDatas
     * @param eventIds 变更事件业务键
     */
    @Deprecated
    public void batchEffectDataHis(List<Long> eventIds){
        service.batchEffectDataHis(eventIds);
    }

    /**
     * 批量生效不含bo的历史数据收录
     * effectDatas
     * @param eventIds 变更事件业务键
     * @param eventPageNumber 变更事件名称
     */
    public void batchEffectDataHis(List<Long> eventIds, String eventPageNumber){
        service.batchEffectDataHis(eventIds);
        this.effectEvent(eventIds, eventPageNumber);
    }

    /**
     * 批量物理删除历史数据：单据删除，历史数据无需记录删除对应的删除事件，直接物理删除
     * @param boList          业务实体主键
     */
    public void batchPhysicalDeletionDataHis(List<Long> boList){
        // mainEntityField is passed so the service can match history rows to these business ids.
        service.batchPhysicalDeletionDataHis(boList, mainEntityField);
    }

    /**
     * 逻辑批量删除历史数据：常用于撤销、反审核、取消生效等逻辑删除审批的操作。
     * @param boList  业务实体主键
     */
    public void batchLogicDeletionDataHis(List<Long> boList){
        service.batchLogicDeletionDataHis(boList, mainEntityField);
    }

    /**
     * 变更事件状态回显
     * @param eventIds 变更事件业务键
     * @param eventPageNumber 变更事件名称
     */
    private void effectEvent(List<Long> eventIds, String eventPageNumber) {
        // The helper is bound to the event entity named by eventPageNumber. The events are loaded
        // by id, their "status" is set in memory, and update writes them back in one batch.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventPageNumber);
        DynamicObject[] eventDys = serviceHelper.loadDynamicObjectArray(eventIds.toArray());
        Arrays.stream(eventDys).forEach(eventDyc -> eventDyc.set("status", "1"));
        serviceHelper.update(eventDys);
    }


    /**
     * 基础资料历史信息标准生成：标准历史表与业务数据一一对应，bo为空时生成新的bo
     * @param historyOrgInfoMdoels 有时效变化的生效日期集合
     */
    private List<DynamicObject> getHistoryDynamicObjectBeforeAddNewBoDatas(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
        //事件集合
        DynamicObjectCollection eventColl = new DynamicObjectCollection();
        // The converter copies the modified record's fields into a new object of the history
        // entity.
        HistoryEntityFieldValueConverter converter = new HistoryEntityFieldValueConverter(null, mainEntityField);
        // 事件类型实体的name
        String eventNumber = "";
        for (HistoryObjectInfoMdoel historyOrgInfoModel : historyOrgInfoMdoels) {
            DynamicObject eventDyn = historyOrgInfoModel.getEventDynObj();
            eventNumber = eventDyn.getDataEntityType().getName();
            Long eventId = eventDyn.getLong("id");
            // 事件没有id时生成新id
            if(eventId == null || eventId == 0L) {
                eventId = genEventId(eventNumber);
                eventDyn.set("id", eventId);
            }

            eventColl.add(eventDyn);
            DynamicObject modifiedDynObj = historyOrgInfoModel.getModifiedDynObj();
            DynamicObject dyn = converter.assembleHistoryDynamicObjectFromDynamicObject(hisEntityNumber, modifiedDynObj);
            // Fills bsed and, when missing, bo, before the event id is stamped.
            replenishHistoryDynamicObjectInfoBeforeAddNewBoData(dyn, modifiedDynObj, historyOrgInfoModel);
            //事件id
            dyn.set("ce", eventId);
            dynList.add(dyn);
        }
        //保存change事件
        saveEventDatas(eventColl, eventNumber);
        return dynList;
    }

    /**
     * 增加信息
     *
     * @param hisDyn               历史数据
     * @param modifiedDynObj 数据
     * @param historyOrgInfoModel  有时效的数据
     */
    protected void replenishHistoryDynamicObjectInfoBeforeAddNewBoData(DynamicObject hisDyn, DynamicObject modifiedDynObj,
                                                                       HistoryObjectInfoMdoel historyOrgInfoModel) {
        // Formatting to a day-only pattern and parsing back drops the time of day, so a date at
        // 15:30 becomes midnight of the same day in the default time zone. A new formatter is made
        // per call because SimpleDateFormat keeps mutable state.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String prepareEffectDateFieldName = historyOrgInfoModel.getPrepareEffectDateFieldName();
        Date prepareEffectDate = modifiedDynObj.getDate(prepareEffectDateFieldName);
        // format runs outside the try, so anything it throws reaches the caller; only a parse
        // failure is caught, and then bsed stays unset.
        String prepareString = sdf.format(prepareEffectDate);
        try {
            Date date = sdf.parse(prepareString);
            hisDyn.set("bsed", date);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        // A bo already set by the converter is kept; otherwise a new id comes from the history
        // entity's id sequence, which starts a new business object.
        Long bo = hisDyn.getLong("bo");
        if(bo == null || bo == 0L) {
            bo = genEntityBo(hisEntityNumber);
            hisDyn.set("bo", bo);
        }
    }

    /**
     * 标准历史表生成二：标准历史表与业务数据一一对应、明确生效日期
     *                  注意，bo的值取自于当前生效的历史数据，没有时取自最新的历史数据，与当前生效数据相同时不生成。<br>
     * @param historyOrgInfoMdoels 有时效变化的生效日期集合
     */
    private List<DynamicObject> getHistoryDynamicObjectBeforeAddNewDatas(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        //组织号
        List<Long> objIds = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
        // 生效日期
        Map<Long, Date> bsedMap = Maps.newHashMapWithExpectedSize(historyOrgInfoMdoels.size());
        //当前数据
        historyOrgInfoMdoels.forEach(historyOrgInfoMdoel -> {
            // objIds keeps duplicates, but bsedMap keeps only the last date for a repeated id.
            DynamicObject modifiedInfoDyn = historyOrgInfoMdoel.getModifiedDynObj();
            Long objId = getOrgIdFromDyn(modifiedInfoDyn, mainEntityField);
            objIds.add(objId);
            bsedMap.put(objId, modifiedInfoDyn.getDate(historyOrgInfoMdoel.getPrepareEffectDateFieldName()));
        });
        OrgHistoryHelper historyHelper = new OrgHistoryHelper(null,this.mainEntityField);
        //取上一条数据
        Map<Long, DynamicObject> effectingModels = historyHelper.getEntityHistoryDynamicObjectByBsed(hisEntityNumber, objIds, bsedMap);

        List<Long> addHisDataIds = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
        // Objects with no entry effective at their date are gathered for a second lookup by id
        // alone.
        objIds.forEach(objId -> {
            if(effectingModels.containsKey(objId)) {
                return;
            }
            addHisDataIds.add(objId);
        });
        Map<Long, DynamicObject> addNewHisEffectingModels = historyHelper.getEntityHistoryDynamicObjectByObjIds(hisEntityNumber, addHisDataIds, "1");
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
        //事件集合
        DynamicObjectCollection eventColl = new DynamicObjectCollection();
        HistoryEntityFieldValueConverter converter = new HistoryEntityFieldValueConverter(null, this.mainEntityField);
        // 事件类型实体的number
        String eventNumber = "";
        // Each model is checked against its effective entry so that an unchanged record adds no
        // history version.
        for (HistoryObjectInfoMdoel historyOrgInfoModel : historyOrgInfoMdoels) {
            DynamicObject eventDyn = historyOrgInfoModel.getEventDynObj();
            eventNumber = eventDyn.getDataEntityType().getName();
            Long eventId = eventDyn.getLong("id");
            // 事件没有id时生成新id
            if(eventId == null || eventId == 0L) {
                eventId = genEventId(eventNumber);
                eventDyn.set("id", eventId);
            }
            // The event is added before the comparison below, so it is saved even when its history
            // record is skipped.
            eventColl.add(eventDyn);
            DynamicObject modifiedDynObj = historyOrgInfoModel.getModifiedDynObj();
            DynamicObject newDyn = converter.assembleHistoryDynamicObjectFromDynamicObject(hisEntityNumber, modifiedDynObj);
            Long orgId = getOrgIdFromDyn(modifiedDynObj, this.mainEntityField);
            DynamicObject effectingHisDyn = effectingModels.get(orgId);
            DynamicObject addNewDataHisEffectingHisDyn = addNewHisEffectingModels.get(orgId);
            // With no entry effective at the date, bo comes from the second lookup, so every such
            // object must be found there, because its result is read directly.
            if(effectingHisDyn == null) {
                newDyn.set("bo", addNewDataHisEffectingHisDyn.get("bo"));
            } else if (HistoryEntityUtils.compareDynamicObjectData(newDyn, effectingHisDyn)){
                continue;
            } else {
                // A changed record becomes a new version of the same business object by sharing
                // the effective entry's bo.
                newDyn.set("bo", effectingHisDyn.get("bo"));
            }

            // Only bsed is filled here, because bo is already set above.
            replenishHistoryDynamicObjectInfoBeforeAddNewData(newDyn, modifiedDynObj, historyOrgInfoModel);
            newDyn.set("ce", eventId);
            result.add(newDyn);
        }
        saveEventDatas(eventColl, eventNumber);
        return result;
    }

    /**
     * 变更事件持久化
     * @param eventColl 变更事件集合
     * @param eventNumber 事件类型实体的name
     */
    private void saveEventDatas(DynamicObjectCollection eventColl, String eventNumber) {
        // The set removes duplicate ids, and the map keeps the last event object for each id.
        Set<Long> eventIdSet = new HashSet<>();
        Map<Long, DynamicObject> eventDycMap = new HashMap<>();
        for (DynamicObject eventDyn: eventColl) {
            Long eventId = eventDyn.getLong("id");
            eventIdSet.add(eventId);
            eventDycMap.put(eventId, eventDyn);
        }
        //持久化变更流程事件数据
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventNumber);
        // Events already stored are left alone and only new ids are saved. For example, with ids
        // {5, 7} where 5 exists, only event 7 is saved.
        QFilter idFilter = new QFilter("id", "in", eventIdSet);
        DynamicObject[] oldEventDys = serviceHelper.query(new QFilter[]{idFilter});
        List<Long> oldEventIds = new ArrayList<>();
        Arrays.stream(oldEventDys).forEach(oldEventDyn -> oldEventIds.add(Long.valueOf(oldEventDyn.getLong("id"))));
        DynamicObjectCollection dyc = new DynamicObjectCollection();
        eventIdSet.forEach(eventId -> {
            if(!oldEventIds.contains(eventId)) {
                dyc.add(eventDycMap.get(eventId));
            }
        });
        serviceHelper.save(dyc);
    }



    /**
     * Returns 0 for a null record or a null field value, the id of a referenced DynamicObject, and
     * otherwise the value cast to Long.
     */
    private Long getOrgIdFromDyn(DynamicObject modifiedInfoDyn, String mainEntityField) {
        if(modifiedInfoDyn == null) {
            return 0L;
        }
        Object obj = modifiedInfoDyn.get(mainEntityField);
        if(obj instanceof DynamicObject) {
            return ((DynamicObject)obj).getLong("id");
        } else {
            return obj == null ? 0L : (Long)obj;
        }
    }

    /**
     * 增加信息
     *
     * @param dyn               历史数据
     * @param modifiedDynObj 数据
     * @param historyOrgInfoModel  有时效的数据
     */
    protected void replenishHistoryDynamicObjectInfoBeforeAddNewData(DynamicObject dyn, DynamicObject modifiedDynObj,
                                                                     HistoryObjectInfoMdoel historyOrgInfoModel) {
        // Same day-only truncation as the bo variant, but bo is not touched because the caller has
        // already set it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String prepareEffectDateFieldName = historyOrgInfoModel.getPrepareEffectDateFieldName();
        Date prepareEffectDate = modifiedDynObj.getDate(prepareEffectDateFieldName);
        String prepareString = sdf.format(prepareEffectDate);
        try {
            Date date = sdf.parse(prepareString);
            dyn.set("bsed", date);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * 生成分布式事件id
     */
    private static long genEventId(String eventNumber) {
        // The id comes from the ORM long-id sequence for the named event entity.
        long eventId = ORM.create().genLongId(eventNumber);
        return eventId;
    }

    /**
     * 生成分布式bo信息
     */
    private static long genEntityBo(String entityNumber) {
        // Same generator keyed by the history entity number, so bo values come from that entity's
        // sequence.
        long bo = ORM.create().genLongId(entityNumber);
        return bo;
    }
}
