/*
 * Records history versions for one business entity type by fanning each batch operation out to the
 * attach services registered for that type's history entities. The constructor reads the
 * registered history entity models, creates one service per history entity, and sorts the services
 * into three ordered maps. Every batch method runs the normal services first, then the main-part
 * composition services, then the other-part ones. The add and save paths first turn each input
 * model into history objects keyed by history entity number, stamp them with an event id and an
 * effective date, and persist any event record not yet stored. Only then do they hand each service
 * the list for its own entity.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.history.service.AbstractAttachService;
import kd.hr.hbp.business.history.service.CompositionAttachService;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityFieldValueConverter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.EntityHisDynamicObjectModel;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRTypesContainer;

/**
 * Holds state that is fixed once the constructor runs: the registered models and the three service
 * maps. Every public method reads this state and never changes it.
 */
public class EntityHistoryFacade {

    /**
     * Shared by all instances and used only to log date-parsing failures.
     */
    private static Log logger = LogFactory.getLog(EntityHistoryFacade.class);

    /**
     * Key passed to the history register, the field value converter and the org history helper, so
     * all of them resolve the same set of history entities.
     */
    private String  entityType;

    /**
     * Registered history entity models for entityType, in register order. They decide which entity
     * numbers the new-business-object path groups results under.
     */
    private List<HistoryEntityModel> historyEntityModels;

    /**
     * Composition services whose getIsMainPart is true. They run after the normal services and
     * before the other-part ones. LinkedHashMap keeps register order inside each group.
     */
    private Map<String, CompositionAttachService> mainPartServiceMap;
    /**
     * Composition services that are not main parts. They run last in every batch method.
     */
    private Map<String, CompositionAttachService> otherPartServiceMap;
    /**
     * Services that are not CompositionAttachService. They run first in every batch method.
     */
    private Map<String, AbstractAttachService> normalServiceMap;
    /**
     * Name of the field on a modified object that holds the main business object, either as a
     * reference or as a raw id. It is also passed to the delete calls of each service.
     */
    private String  mainEntityField;

    /**
     * Each registered history entity ends up in exactly one of the three service maps, keyed by
     * its history entity number. Callers can therefore look up a service by entity number in all
     * three maps and get at most one hit.
     */
    public EntityHistoryFacade(String entityType, String mainEntityField) {
        this.entityType = entityType;
        this.mainEntityField = mainEntityField;
        this.historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
        this.mainPartServiceMap = new LinkedHashMap();
        this.otherPartServiceMap = new LinkedHashMap();
        this.normalServiceMap = new LinkedHashMap();
        // Built in register order; a later model with the same entity number replaces the earlier
        // service.
        Map<String, AbstractAttachService> attachServiceMap = getAttachService();
        for(Map.Entry<String, AbstractAttachService> entityEntry : attachServiceMap.entrySet()){
            AbstractAttachService attachService = entityEntry.getValue();
            // Composition services are split by their main-part flag so that main parts are always
            // handled before the remaining parts.
            if(attachService instanceof CompositionAttachService){
                Boolean isMainPart = ((CompositionAttachService)attachService).getIsMainPart();
                if(isMainPart){
                    this.mainPartServiceMap.put(entityEntry.getKey(), (CompositionAttachService)attachService);
                }else {
                    this.otherPartServiceMap.put(entityEntry.getKey(), (CompositionAttachService)attachService);
                }
            }else {
                this.normalServiceMap.put(entityEntry.getKey(), attachService);
            }
        }
    }

    /**
     * Being private, this constructor cannot be called from outside, so instances are always built
     * with an entity type and main field.
     */
    private EntityHistoryFacade(){

    }


    /**
     * Uses the new-business-object path. Each history entity gets a row per input item, with a
     * business object id generated where missing, and the events are saved before any service is
     * called. A service whose entity number has no list in the grouped result is skipped.
     */
    public void batchAddNewBoDataHis (List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        Map<String, List<DynamicObject>> dynListMap = this.getHistoryDynamicObjectBeforeAddNewBoDatas(historyOrgInfoMdoels);
        // The same group order (normal, main part, other part) is repeated in every batch method
        // below.
        normalServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchAddNewBoDataHis(dynList);
            }
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchAddNewBoDataHis(dynList);
            }
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchAddNewBoDataHis(dynList);
            }
        });
    }

    /**
     * Builds the same data as batchAddNewBoDataHis, but hands it to each service's save-and-effect
     * operation instead of add.
     */
    public void batchSaveAndEffectBoDataHis (List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        Map<String, List<DynamicObject>> dynListMap = this.getHistoryDynamicObjectBeforeAddNewBoDatas(historyOrgInfoMdoels);
        normalServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchSaveAndEffectBoDataHis(dynList);
            }
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchSaveAndEffectBoDataHis(dynList);
            }
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchSaveAndEffectBoDataHis(dynList);
            }
        });
    }

    /**
     * @param historyOrgInfoMdoels 历史组织信息模型
     */
    public void batchModifyAndEffectBoDataHis (List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        // Uses the compare path, so a service only receives rows for history entities whose data
        // the comparison kept. Services left with no rows are not called.
        Map<String, List<DynamicObject>> dynListMap = this.getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
        normalServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchModifyAndEffectBoDatas(dynList);
            }
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchModifyAndEffectBoDatas(dynList);
            }
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchModifyAndEffectBoDatas(dynList);
            }
        });
    }

    /**
     * Compare path as in batchModifyAndEffectBoDataHis, but each service's add operation is
     * called.
     */
    public void batchAddNewDataHis (List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        Map<String, List<DynamicObject>> dynListMap = this.getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
        normalServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchAddNewDataHis(dynListMap.get(entityNumber));
            }
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchAddNewDataHis(dynListMap.get(entityNumber));
            }
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchAddNewDataHis(dynListMap.get(entityNumber));
            }
        });
    }

    /**
     * Compare path with each service's save-and-effect operation; the event records themselves are
     * not marked effective here.
     */
    public void batchSaveAndEffectDataHis (List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        Map<String, List<DynamicObject>> dynListMap = this.getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
        normalServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchSaveAndEffectDataHis(dynListMap.get(entityNumber));
            }
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchSaveAndEffectDataHis(dynListMap.get(entityNumber));
            }
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if(dynList != null){
                attachService.batchSaveAndEffectDataHis(dynListMap.get(entityNumber));
            }
        });
    }

    /**
     * Every service gets the full event id list, with no grouping by entity, so each service
     * filters the ids on its own side.
     */
    public void batchDiscardBoDataHis (List<Long> eventIds) {
        normalServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchDiscardBoDataHis(eventIds);
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchDiscardBoDataHis(eventIds);
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchDiscardBoDataHis(eventIds);
        });
    }

    /**
     * Same fan-out as batchDiscardBoDataHis, using each service's data-level discard.
     */
    public void batchDiscardDataHis (List<Long> eventIds) {
        normalServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchDiscardDataHis(eventIds);
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchDiscardDataHis(eventIds);
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchDiscardDataHis(eventIds);
        });
    }

    /**
     * Unlike the two-argument overload, this leaves the status of the event records unchanged.
     */
    @Deprecated
    public void batchEffectBoDataHis (List<Long> eventIds) {
        normalServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchEffectBoDataHis(eventIds);
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchEffectBoDataHis(eventIds);
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchEffectBoDataHis(eventIds);
        });
    }

    /**
     * The event records are marked effective only after every service has returned, so an
     * exception from a service leaves the events unchanged.
     */
    public void batchEffectBoDataHis (List<Long> eventIds, String eventPageNumber) {
        normalServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchEffectBoDataHis(eventIds);
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchEffectBoDataHis(eventIds);
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchEffectBoDataHis(eventIds);
        });

        // eventPageNumber names the entity the event records are loaded from and updated in.
        this.effectEvent(eventIds, eventPageNumber);
    }


    /**
     * Unlike the two-argument overload, this does not update the event records.
     */
    @Deprecated
    public void batchEffectDataHis (List<Long> eventIds) {
        normalServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchEffectDataHis(eventIds);
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchEffectDataHis(eventIds);
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchEffectDataHis(eventIds);
        });
    }

    /**
     * Data-level counterpart of the two-argument batchEffectBoDataHis: the services run first,
     * then the events are marked.
     */
    public void batchEffectDataHis (List<Long> eventIds, String eventPageNumber) {
        normalServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchEffectDataHis(eventIds);
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchEffectDataHis(eventIds);
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchEffectDataHis(eventIds);
        });

        this.effectEvent(eventIds, eventPageNumber);
    }

    /**
     * Targets a single history entity. Each input item yields exactly one history object, with no
     * comparison against existing history. The new rows go only to the service registered under
     * hisEntityNumber; if none is registered, the events are still saved and nothing else happens.
     */
    public void batchSaveAndEffectDataHis (String hisEntityNumber, List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        HistoryEntityFieldValueConverter converter = new HistoryEntityFieldValueConverter(entityType, mainEntityField);
        List<DynamicObject> newDys = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
        DynamicObjectCollection eventColl = new DynamicObjectCollection();
        String eventNumber = "";
        // SimpleDateFormat is not thread-safe, so a new one is created per call rather than
        // shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (HistoryObjectInfoMdoel historyOrgInfoModel : historyOrgInfoMdoels) {
            DynamicObject eventDyn = historyOrgInfoModel.getEventDynObj();
            // Overwritten on every item, so the events are later saved under the entity of the
            // last item's event. A batch therefore needs all its events to be of one entity type.
            eventNumber = eventDyn.getDataEntityType().getName();
            String prepareEffectDateFieldName = historyOrgInfoModel.getPrepareEffectDateFieldName();
            Long eventId = eventDyn.getLong("id");
            // An event without an id gets one generated from its own entity name. The id is
            // written back so that the saved event and the history rows' ce value match.
            if (eventId == null || eventId == 0l) {
                eventId = genEventId(eventNumber);
                eventDyn.set("id", eventId);
            }
            eventColl.add(eventDyn);
            DynamicObject modifiedDynObj = historyOrgInfoModel.getModifiedDynObj();
            DynamicObject newDyn = converter.assembleHistoryDynamicObjectFromDynamicObject(hisEntityNumber, modifiedDynObj);
            Date prepareEffectDate = modifiedDynObj.getDate(prepareEffectDateFieldName);
            // Formatting to yyyy-MM-dd and parsing back drops the time of day. A prepare date at
            // 14:30 becomes midnight of the same day in the JVM default time zone, and that is
            // stored as bsed.
            String prepareString = sdf.format(prepareEffectDate);
            try {
                Date date = sdf.parse(prepareString);
                newDyn.set("bsed", date);
            } catch (Exception e){
                logger.error(e.getMessage());
            }
            // ce links each history row to the event that produced it.
            newDyn.set("ce", eventId);
            newDys.add(newDyn);
        }
        // The events are persisted before any service writes history rows, so the rows never point
        // to an event that was not saved.
        saveEventDatas(eventColl, eventNumber);
        // Because the constructor puts each entity number into only one map, at most one of these
        // three branches runs.
        if(normalServiceMap.get(hisEntityNumber)!= null){
            AbstractAttachService service = normalServiceMap.get(hisEntityNumber);
            service.batchSaveAndEffectDataHis(newDys);
        }

        if(mainPartServiceMap.get(hisEntityNumber)!= null){
            AbstractAttachService service = mainPartServiceMap.get( hisEntityNumber);
            service.batchSaveAndEffectDataHis(newDys);
        }

        if(otherPartServiceMap.get( hisEntityNumber)!= null){
            AbstractAttachService service = otherPartServiceMap.get( hisEntityNumber);
            service.batchSaveAndEffectDataHis(newDys);
        }
    }

    /**
     * Each service gets the same business object id list together with mainEntityField, and
     * deletes its own history rows for those objects.
     */
    public void batchPhysicalDeletionDataHis (List<Long> boList) {
        normalServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchPhysicalDeletionDataHis(boList, mainEntityField);
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchPhysicalDeletionDataHis(boList, mainEntityField);
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchPhysicalDeletionDataHis(boList, mainEntityField);
        });
    }

    /**
     * Same fan-out as the physical delete, calling the logical delete of each service instead.
     */
    public void batchLogicDeletionDataHis (List<Long> boList) {
        normalServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchLogicDeletionDataHis(boList, mainEntityField);
        });

        mainPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchLogicDeletionDataHis(boList, mainEntityField);
        });

        otherPartServiceMap.forEach((entityNumber, attachService)->{
            attachService.batchLogicDeletionDataHis(boList, mainEntityField);
        });
    }

    /**
     * Loads the event records by id from the eventPageNumber entity, sets each status to "1", and
     * writes them back in one update.
     */
    private void effectEvent(List<Long> eventIds, String eventPageNumber){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventPageNumber);
        DynamicObject[] eventDys = serviceHelper.loadDynamicObjectArray(eventIds.toArray());
        Arrays.stream(eventDys).forEach(eventDyc->{
            // 1 表示已生效
            eventDyc.set("status", "1");
        });
        serviceHelper.update(eventDys);
    }

    /**
     * Creates one service per registered model from its handler name. Each service is initialised
     * with its entity number and its bsed, bsled and version field names, so it knows which fields
     * carry the validity range and version.
     */
    private Map<String, AbstractAttachService> getAttachService(){
        Map<String, AbstractAttachService> attachServiceMap = new LinkedHashMap<>(historyEntityModels.size());
        for(HistoryEntityModel historyEntityModel:historyEntityModels){
            String entityNumber = historyEntityModel.getHisEntityNumber();
            String hisHandleName =  historyEntityModel.getHisHandlerName();
            // The handler name must resolve to an AbstractAttachService subtype, or this cast
            // throws ClassCastException.
            AbstractAttachService abstractAttachService = (AbstractAttachService)HRTypesContainer.createInstance(hisHandleName);
            abstractAttachService.initHistoryProp(entityNumber, historyEntityModel.getBsedFieldName(),
                    historyEntityModel.getBsledFieldName(), historyEntityModel.getHisVerFieldName());
            attachServiceMap.put(entityNumber, abstractAttachService);
        }
        return attachServiceMap;
    }

    /**
     * 构建新增的历史信息，按历史实体编码分组返回
     */
    private Map<String, List<DynamicObject>> getHistoryDynamicObjectBeforeAddNewBoDatas (List<HistoryObjectInfoMdoel> historyOrgInfoMdoels){
        // Maps history entity number to rows in input order. For example, two input items and
        // entities A and B give A to two rows and B to two rows.
        Map<String, List<DynamicObject>> result = new HashMap<>();
        DynamicObjectCollection eventColl = new DynamicObjectCollection();
        HistoryEntityFieldValueConverter converter = new HistoryEntityFieldValueConverter(entityType, mainEntityField);
        String eventNumber = "";
        for (HistoryObjectInfoMdoel historyOrgInfoModel : historyOrgInfoMdoels) {
            DynamicObject eventDyn = historyOrgInfoModel.getEventDynObj();
            eventNumber = eventDyn.getDataEntityType().getName();
            // An event without an id (null or 0) gets one generated under its own entity name, and
            // the id is written back onto the event object.
            Long eventId = eventDyn.getLong("id");
            if(eventId == null || eventId == 0l){
                eventId = genEventId(eventNumber);
                eventDyn.set("id", eventId);
            }
            // Every event is collected, even if it repeats; saveEventDatas collapses repeats by
            // id.
            eventColl.add(eventDyn);
            DynamicObject modifiedDynObj = historyOrgInfoModel.getModifiedDynObj();
            // Converts one modified object into one history object per history entity, keyed by
            // history entity number.
            Map<String, DynamicObject> dynMap = converter.assembleHistoryDynamicObjectFromDynamicObject(modifiedDynObj);
            // Sets bsed and fills in missing business object ids before the rows are grouped, so
            // every row in the result already carries both.
            replenishHistoryDynamicObjectInfoBeforeAddNewBoData(dynMap, modifiedDynObj, historyOrgInfoModel);
            // Walks the registered models rather than dynMap, so each registered entity must have
            // an entry in dynMap for every item.
            for (HistoryEntityModel historyEntityModel : historyEntityModels) {
                String entityNumber = historyEntityModel.getHisEntityNumber();
                DynamicObject dyn = dynMap.get(entityNumber);
                dyn.set("ce", eventId);
                List<DynamicObject> dynList = result.get(entityNumber);
                if(dynList == null){
                    dynList = new ArrayList();
                }
                dynList.add(dyn);
                result.put(entityNumber, dynList);
            }
        }
        // Events are saved once for the whole batch, under the entity name of the last item's
        // event.
        saveEventDatas(eventColl, eventNumber);
        return result;
    }

    /**
     * Called once per input item and may be overridden. Each history object gets the item's
     * prepare date, truncated to the day, as bsed. Objects that have no bo get one, and objects
     * whose models share an index share one generated id.
     */
    protected void replenishHistoryDynamicObjectInfoBeforeAddNewBoData(
            Map<String, DynamicObject> dynMap, DynamicObject modifiedDynObj, HistoryObjectInfoMdoel historyOrgInfoModel){
        // Keyed by model index and local to one call, so generated ids are shared only among the
        // history objects of the same input item.
        Map<String, Long> newBoMap = new HashMap<>();
        // Collectors.toMap throws IllegalStateException if two registered models share a history
        // entity number.
        Map<String, HistoryEntityModel> modelMap = changeHisModelListToMap(historyEntityModels);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        dynMap.forEach((entityNumber, dyn) -> {
            String prepareEffectDateFieldName = historyOrgInfoModel.getPrepareEffectDateFieldName();
            Date prepareEffectDate = modifiedDynObj.getDate(prepareEffectDateFieldName);
            String prepareString = sdf.format(prepareEffectDate);
            try {
                Date date = sdf.parse(prepareString);
                dyn.set("bsed", date);
            } catch (Exception e){
                logger.error(e.getMessage());
            }
            // An existing nonzero bo is kept as is; only null or 0 triggers generation.
            Long bo = dyn.getLong("bo");
            if(bo == null || bo == 0l){
                HistoryEntityModel model = modelMap.get(entityNumber);
                // The index groups history entities that describe the same business object. For
                // example, A and B with index "1" and C with index "2", none having a bo: A gets a
                // new id x, B reuses x, and C gets a new id y.
                String index = model.getIndex();
                Long newBo = newBoMap.get(index);
                // The first entity met in an index group generates the id from its own entity
                // number. Later members of the group reuse that id, so dynMap iteration order
                // decides which entity's generator is used.
                if(newBo == null || newBo == 0l){
                    newBo = genEntityBo(entityNumber);
                    dyn.set("bo", newBo);
                    newBoMap.put(index,newBo);
                }else{
                    dyn.set("bo", newBo);
                }
            }
        });
    }

    /**
     * 与生效中的历史信息比较，构建新增的历史信息，按历史实体编码分组返回
     */
    private Map<String, List<DynamicObject>> getHistoryDynamicObjectBeforeAddNewDatas (List<HistoryObjectInfoMdoel> historyOrgInfoMdoels){
        // Collects the main object id of every item and, per id, its prepare date. If two items
        // share an id, the later item's date wins in bsedMap.
        List<Long> objIds = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
        Map<Long, Date> bsedMap = Maps.newHashMapWithExpectedSize(historyOrgInfoMdoels.size());
        historyOrgInfoMdoels.forEach(historyOrgInfoMdoel->{
            DynamicObject modifiedInfoDyn = historyOrgInfoMdoel.getModifiedDynObj();
            // Items without a main object value map to id 0.
            Long objId = getOrgIdFromDyn(modifiedInfoDyn);
            objIds.add(objId);
            bsedMap.put(objId, modifiedInfoDyn.getDate(historyOrgInfoMdoel.getPrepareEffectDateFieldName()));
        });
        OrgHistoryHelper historyHelper = new OrgHistoryHelper(entityType, mainEntityField);
        // Fetches the current history of each object, using that object's prepare date from
        // bsedMap, as a map from object id to rows by entity number.
        List<EntityHisDynamicObjectModel> effectingModels = historyHelper.getEntityHistoryDynamicObjectByBsed(objIds, bsedMap);
        Map<Long, Map<String, DynamicObject>> effectingHisDynamicObjectMap = changeHisDynListToMap(effectingModels);
        // Objects with no history row from the date lookup are collected here for a second lookup
        // by object id alone.
        List<Long> addHisDataIds = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
        objIds.forEach(objId->{
            if(!effectingHisDynamicObjectMap.containsKey(objId)){
                addHisDataIds.add(objId);
            }
        });
        // The fallback rows are passed to the comparison separately from the date-based rows.
        List<EntityHisDynamicObjectModel> addNewHisEffectingModels = historyHelper.getEntityHistoryDynamicObjectByOrgIds(addHisDataIds, "1");
        Map<Long, Map<String, DynamicObject>> addNewHisEffectingHisDynamicObjectMap = changeHisDynListToMap(addNewHisEffectingModels);
        Map<String, List<DynamicObject>> result = new HashMap<>();
        DynamicObjectCollection eventColl = new DynamicObjectCollection();
        HistoryEntityFieldValueConverter converter = new HistoryEntityFieldValueConverter(entityType, mainEntityField);
        // The models are read again from the register rather than from the field, and this local
        // list shadows the field for the rest of the method.
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
        String eventNumber = "";
        for(HistoryObjectInfoMdoel historyOrgInfoModel:historyOrgInfoMdoels){
            DynamicObject eventDyn = historyOrgInfoModel.getEventDynObj();
            eventNumber = eventDyn.getDataEntityType().getName();
            Long eventId = eventDyn.getLong("id");
            if(eventId == null || eventId == 0l){
                eventId = genEventId(eventNumber);
                eventDyn.set("id", eventId);
            }
            DynamicObject modifiedDynObj = historyOrgInfoModel.getModifiedDynObj();
            // Builds one candidate history object per model from the modified object before any
            // comparison.
            Map<String, DynamicObject> newDynMap = converter.assembleHistoryDynamicObjectFromDynamicObject(modifiedDynObj, historyEntityModels);
            Long orgId =  getOrgIdFromDyn(modifiedDynObj);
            Map<String, DynamicObject> effectingHisDynMap = effectingHisDynamicObjectMap.get(orgId);
            Map<String, DynamicObject> addNewDataHisEffectingHisDynMap = addNewHisEffectingHisDynamicObjectMap.get(orgId);
            // The comparison decides which candidate objects are kept, using the date-based rows
            // and, where those are missing, the fallback rows. Only the entities it returns go on
            // to the date stamping and grouping below.
            Map<String, DynamicObject> historyDynamicObjectMap = HistoryEntityUtils.compareHistoryDynamicObject(newDynMap, effectingHisDynMap, historyEntityModels, addNewDataHisEffectingHisDynMap);
            replenishHistoryDynamicObjectInfoBeforeAddNewData(historyDynamicObjectMap, modifiedDynObj, historyOrgInfoModel);
            // An event is saved only if its item produced at least one history row. The event id
            // assigned above remains on the event object either way.
            if(historyDynamicObjectMap.size() > 0){
                eventColl.add(eventDyn);
            }
            for(Map.Entry<String, DynamicObject> entityEntry : historyDynamicObjectMap.entrySet()){
                DynamicObject dyn = entityEntry.getValue();
                // ce ties each kept row to its event, and the events are saved right after the
                // loop.
                dyn.set("ce", eventId);
                List<DynamicObject> dynList = result.get(entityEntry.getKey());
                if(dynList == null){
                    dynList = new ArrayList();
                }
                dynList.add(dyn);
                result.put(entityEntry.getKey(), dynList);
            }
        }
        // As in the other build path, all events are saved under the last item's event entity
        // name.
        saveEventDatas(eventColl, eventNumber);
        return result;
    }

    /**
     * Inserts only events whose ids are not yet stored in the eventNumber entity. Events that
     * already exist are neither updated nor saved again.
     */
    private void saveEventDatas(DynamicObjectCollection eventColl, String eventNumber){
        // If the same id occurs more than once, the later event object replaces the earlier one in
        // eventDycMap, so each id is saved at most once.
        Set<Long> eventIdSet = new HashSet<>();
        Map<Long, DynamicObject> eventDycMap = new HashMap<>();
        for(DynamicObject eventDyn:eventColl){
            Long eventId = eventDyn.getLong("id");
            eventIdSet.add(eventId);
            eventDycMap.put(eventId, eventDyn);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventNumber);
        QFilter idFilter = new QFilter("id","in",eventIdSet);
        // Finds which of the collected ids already exist, so that only new ones are inserted
        // below.
        DynamicObject[] oldEventDys = serviceHelper.query(new QFilter[]{idFilter});
        List<Long> oldEventIds = new ArrayList<>();
        Arrays.stream(oldEventDys).forEach(oldEventDyn->{
            oldEventIds.add(oldEventDyn.getLong("id"));
        });
        DynamicObjectCollection dyc = new DynamicObjectCollection();
        eventIdSet.forEach(eventIdItem->{
            if(!oldEventIds.contains(eventIdItem)){
                dyc.add(eventDycMap.get(eventIdItem));
            }
        });
        // Saves the remaining new events in a single call.
        serviceHelper.save(dyc);
    }

    /**
     * Reads the main business object id from mainEntityField: the id of a referenced object, or
     * the raw field value cast to Long.
     */
    private Long getOrgIdFromDyn(DynamicObject modifiedInfoDyn){
        if(modifiedInfoDyn != null){
            Object obj = modifiedInfoDyn.get(mainEntityField);
            if(obj instanceof DynamicObject){
                return ((DynamicObject) obj).getLong("id");
            }else if(obj != null){
                return (Long)obj;
            }
        }
        // A null object or an empty field both give 0, so all such items share the key 0 in the
        // maps built from these ids.
        return 0L;
    }

    /**
     * May be overridden. It only sets bsed, the item's prepare date truncated to the day, on each
     * kept history object; unlike the new-business-object variant it does not touch bo.
     */
    protected void replenishHistoryDynamicObjectInfoBeforeAddNewData(
            Map<String, DynamicObject> dynMap, DynamicObject modifiedDynObj, HistoryObjectInfoMdoel historyOrgInfoModel){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        dynMap.forEach((entityNumber, dyn) -> {
            String prepareEffectDateFieldName = historyOrgInfoModel.getPrepareEffectDateFieldName();
            Date prepareEffectDate = modifiedDynObj.getDate(prepareEffectDateFieldName);
            String prepareString = sdf.format(prepareEffectDate);
            try {
                Date date = sdf.parse(prepareString);
                dyn.set("bsed", date);
            } catch (Exception e){
                logger.error(e.getMessage());
            }
        });
    }

    /**
     * 获取 Map<orgId, Map<HisEntityNumber, DynamicObject>>
     */
    private Map<Long, Map<String, DynamicObject>> changeHisDynListToMap(List<EntityHisDynamicObjectModel> entityHisDynamicObjectModels) {

        // If two models carry the same object id, the later model's map replaces the earlier one.
        Map<Long, Map<String, DynamicObject>> entityHisDynamicObjectMap = new HashMap<>();
        entityHisDynamicObjectModels.forEach(entityHisDynamicObjectModel -> {
            Long orgId = entityHisDynamicObjectModel.getOrgId();
            Map<String, DynamicObject> entityHisDynMap = entityHisDynamicObjectModel.getEntityHisDynMap();
            entityHisDynamicObjectMap.put(orgId, entityHisDynMap);
        });

        return entityHisDynamicObjectMap;
    }

    /**
     * Indexes models by history entity number, which lets replenish look up a model's index from a
     * history object's key.
     */
    private Map<String, HistoryEntityModel> changeHisModelListToMap(List<HistoryEntityModel> models){
        return models.stream().collect(Collectors.toMap(model -> model.getHisEntityNumber(), Function.identity()));
    }


    /**
     * Draws a new long id from the ORM id generator for the given event entity.
     */
    private static long genEventId(String eventNumber){
        return ORM.create().genLongId(eventNumber);
    }

    /**
     * Draws a new long id for a business object from the ORM id generator, using the given history
     * entity number.
     */
    private static long genEntityBo(String entityNumber){
        return ORM.create().genLongId(entityNumber);
    }
}
