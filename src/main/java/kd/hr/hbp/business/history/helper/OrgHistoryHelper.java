/*
 * Reads the history records that belong to a main entity, querying each history entity listed for
 * it in HistoryEntityRegister through HRBaseServiceHelper. For every history entity, the helper
 * loads its metadata, selects all of its fields and filters on a link property. The link property
 * is mainEntityField when that entity's field list contains it, and "bo" otherwise. Depending on
 * the method, results come back per history entity number, per object id (merged across entities
 * into EntityHisDynamicObjectModel), or as plain lists. The only state is the three fields set in
 * the constructor, so calls need no particular order.
 */
package kd.hr.hbp.business.history.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.EntityHisDynamicObjectModel;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * 历史库帮助类
 */
public class OrgHistoryHelper {

    /**
     * Main entity number whose registered history entities are queried; when registed is false it
     * is itself queried as the history entity.
     */
    private String entityType;

    /**
     * Link field that ties a history row to its main object; it is used only when a history
     * entity's field list contains it, otherwise the code filters and reads by "bo".
     */
    private String mainEntityField;

    /**
     * Consulted only by queryEntityHistoryDynamicObject; the other multi-entity methods always
     * read the register regardless of this flag.
     */
    private boolean registed;

    /**
     * 构造函数
     *
     * @param entityType     主实体
     * @param mainEntityField 主实体在历史实体中的字段
     */
    public OrgHistoryHelper(String entityType, String mainEntityField) {
        // Defaults to treating entityType as having registered history entities.
        this(entityType, mainEntityField, true);
    }

    /**
     * 构造函数
     *
     * @param entityType     主实体
     * @param mainEntityField 主实体在历史实体中的字段
     * @param registed       主实体是否注册过所有历史信息
     */
    public OrgHistoryHelper(String entityType, String mainEntityField, boolean registed) {
        this.entityType = entityType;
        this.mainEntityField = mainEntityField;
        this.registed = registed;
    }

    /**
     * 根据LME事件ID获取各历史实体的数据
     */
    public Map<String, DynamicObject> getEntityHistoryDynamicObjectByLmeEventId(Long lme) {
        // Delegates with "lme" as the event property name.
        return this.getEntityHistoryDynamicObjectByEventIdAndEventProperty("lme", lme);
    }

    /**
     * 根据CE事件ID获取各历史实体的数据
     */
    public Map<String, DynamicObject> getEntityHistoryDynamicObjectByCeEventId(Long ce) {
        // Delegates with "ce" as the event property name.
        return this.getEntityHistoryDynamicObjectByEventIdAndEventProperty("ce", ce);
    }

    /**
     * 获取动态对象
     */
    public Map<String, DynamicObject> getEntityHistoryDynamicObjectByEventIdAndEventProperty(String eventPro, Long ceEventId) {
        // The lambda ignores the link property it is given, so every history entity is filtered on
        // eventPro = ceEventId rather than on the main-entity link.
        return getSingleEntityHistoryDynamicObjectByQFilter(id -> new QFilter(eventPro, "=", ceEventId));
    }

    /**
     * 根据过滤条件获取所有历史实体的动态对象--只取一条
     */
    public Map<String, DynamicObject> getSingleEntityHistoryDynamicObjectByQFilter(Function<String, QFilter> qfFunc) {
        // Keyed by history entity number; only the first non-null row of each entity is kept, and
        // an entity with no match gets no entry.
        Map<String, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(12);
        queryEntityHistoryDynamicObject(hisEntityNumber -> {
            DynamicObject[] dyn = getEntityHistoryDynamicObject(qfFunc, hisEntityNumber);
            return dyn;
        }, (hisEntityNumber, dyn) -> {
            // Guards against a null result array before streaming it.
            if (Objects.nonNull(dyn)) {
                Arrays.stream(dyn)
                        .filter(Objects::nonNull)
                        .findFirst()
                        .ifPresent(dy -> resultMap.put(hisEntityNumber, dy));
            }
        });
        return resultMap;
    }

    /**
     * Builds the select list from the entity metadata, picks the link property for this entity and
     * passes it to qfFunc so callers can write one filter that works across entities with
     * different link fields.
     */
    private DynamicObject[] getEntityHistoryDynamicObject(Function<String, QFilter> qfFunc, String hisEntityNumber) {
        MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
        String fieldsNameString = changeListToString(fieldsNameList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);

        String idProp = null;

        // Example: if mainEntityField is "org" and the entity's fields include "org", the filter
        // is built on "org"; otherwise it is built on "bo".
        if (fieldsNameList.contains(mainEntityField)) {
            idProp = mainEntityField;
        } else {
            idProp = "bo";
        }

        // 构造过滤器
        QFilter filter = qfFunc.apply(idProp);

        // Queries only the fields listed in the metadata, joined by changeListToString.
        DynamicObject[] dyn = serviceHelper.query(fieldsNameString, new QFilter[]{filter});

        return dyn;
    }


    /**
     * 根据过滤条件获取所有历史实体的动态对象
     */
    public Map<String, List<DynamicObject>> getEntityHistoryDynamicObjectByQFilter(Function<String, QFilter> qfFunc) {
        // Keyed by history entity number; unlike the single-row variant, every row matched for an
        // entity is kept.
        Map<String, List<DynamicObject>> resultMaps = Maps.newHashMapWithExpectedSize(16);

        queryEntityHistoryDynamicObject(hisEntityNumber -> {
            DynamicObject[] dyn = getEntityHistoryDynamicObject(qfFunc, hisEntityNumber);

            return dyn;
        }, (hisEntityNumber, dyn) -> {
            // Each visited entity gets an entry, even when its query matched nothing.
            resultMaps.put(hisEntityNumber, Lists.newArrayList(dyn));
        });

        return resultMaps;
    }

    /**
     * Calls funcQuery and then consumerQuery once per history entity, in register order, so
     * consumers see each entity's result immediately after it is fetched.
     */
    private void queryEntityHistoryDynamicObject(Function<String, DynamicObject[]> funcQuery,
                                                 BiConsumer<String, DynamicObject[]> consumerQuery) {
        if (registed) {
            List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
            for (HistoryEntityModel historyEntityModel : historyEntityModels) {
                String hisEntityNumber = historyEntityModel.getHisEntityNumber();
                DynamicObject[] dyn = funcQuery.apply(hisEntityNumber);
                consumerQuery.accept(hisEntityNumber, dyn);
            }
        } else {
            // Unregistered mode treats entityType itself as the history entity number and runs
            // exactly one query.
            DynamicObject[] dyn = funcQuery.apply(entityType);
            consumerQuery.accept(entityType, dyn);
        }
    }

    /**
     * 判断是否存在满足过滤条件的历史实体数据
     */
    public boolean isExistsEntityHistoryByQFilters(Function<String, QFilter> qfFunc) {
        // Short-circuits on the first entity with a matching row; returns false when the register
        // lists no entities or none match.
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
        HRBaseServiceHelper serviceHelper = null;
        // 根据每条历史实体的映射关系生成过滤器
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
            serviceHelper = new HRBaseServiceHelper(hisEntityNumber);

            String idProp = null;

            if (fieldsNameList.contains(mainEntityField)) {
                idProp = mainEntityField;
            } else {
                idProp = "bo";
            }

            // qfFunc receives the link property chosen for this entity, as in
            // getEntityHistoryDynamicObject.
            if (serviceHelper.isExists(qfFunc.apply(idProp))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取多条历史库数据
     */
    public List<EntityHisDynamicObjectModel> getEntityHistoryDynamicObjectByOrgIds(List<Long> orgIds, String dataStatus) {
        // The register is read before the empty check, but an empty id list still returns an empty
        // list without querying.
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
        if (orgIds.size() == 0) {
            return new ArrayList<>();
        }

        Map<Long, Map<String, DynamicObject>> resultMap = new HashMap<>();

        // The same status filter is reused for every history entity's query.
        QFilter statusFilter = new QFilter("datastatus", "=", dataStatus);

        // 根据每条历史实体的映射关系生成过滤器
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);

            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
            String fieldsNameString = changeListToString(fieldsNameList);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);

            // Restricts rows to the requested ids through whichever link property this entity has.
            QFilter entityFilter = null;
            if (fieldsNameList.contains(mainEntityField)) {
                entityFilter = new QFilter(mainEntityField, "in", orgIds);
            } else {
                entityFilter = new QFilter("bo", "in", orgIds);
            }
            DynamicObject[] dyn = serviceHelper.query(fieldsNameString, new QFilter[]{statusFilter, entityFilter});
            // Merges this entity's rows into the per-object map so the models hold all entities
            // for each object.
            putResultMap(resultMap, hisEntityNumber, fieldsNameList, dyn);
        }
        // One model per object id that had at least one row; ids with no rows in any entity are
        // absent, and order follows HashMap iteration.
        List<EntityHisDynamicObjectModel> models =
                Lists.newArrayListWithExpectedSize(resultMap.size());
        for (Map.Entry<Long, Map<String, DynamicObject>> orgEntry : resultMap.entrySet()) {
            EntityHisDynamicObjectModel model =
                    new EntityHisDynamicObjectModel(orgEntry.getKey(), orgEntry.getValue());
            models.add(model);
        }

        return models;
    }

    /**
     * Groups rows by object id read from the link field, or from "bo", then by history entity
     * number. Only one row per object and entity survives: if entity A returns two rows for id 10,
     * the later row in the array replaces the earlier one.
     */
    private void putResultMap(Map<Long, Map<String, DynamicObject>> resultMap, String hisEntityNumber, List<String> fieldsNameList, DynamicObject[] dyn) {
        for (DynamicObject dyc : dyn) {
            Long orgId = 0L;
            if (fieldsNameList.contains(mainEntityField)) {
                orgId = HistoryEntityUtils.getDynamicObjectFieldId(dyc, mainEntityField);
            } else {
                orgId = dyc.getLong("bo");
            }
            Map<String, DynamicObject> entityHistoryMap = resultMap.get(orgId);
            // Creates the inner map the first time an object id is seen; putting it back again is
            // harmless for an existing map.
            if (entityHistoryMap == null) {
                entityHistoryMap = new HashMap<>();
            }
            entityHistoryMap.put(hisEntityNumber, dyc);
            resultMap.put(orgId, entityHistoryMap);
        }
    }

    /**
     * Single-entity variant of the id lookup, keyed by object id, where later rows overwrite
     * earlier ones for the same id. When the link field holds no referenced object, the id stays
     * 0, so all such rows share key 0.
     */
    public Map<Long, DynamicObject> getEntityHistoryDynamicObjectByObjIds(String hisEntityNumber, List<Long> orgIds, String dataStatus) {
        Map<Long, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(orgIds.size());
        // The map is sized before this check, so an empty list returns an empty map without
        // querying.
        if (CollectionUtils.isEmpty(orgIds)) {
            return resultMap;
        }

        QFilter statusFilter = new QFilter("datastatus", "=", dataStatus);

        MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);

        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
        String fieldsNameString = changeListToString(fieldsNameList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);

        QFilter entityFilter = null;
        if (fieldsNameList.contains(mainEntityField)) {
            entityFilter = new QFilter(mainEntityField, "in", orgIds);
        } else {
            entityFilter = new QFilter("bo", "in", orgIds);
        }
        DynamicObject[] dyn = serviceHelper.query(fieldsNameString, new QFilter[]{statusFilter, entityFilter});

        for (DynamicObject dyc : dyn) {
            Long orgId = 0L;
            if (fieldsNameList.contains(mainEntityField)) {
                // Reads the id from the referenced object directly instead of through
                // HistoryEntityUtils as putResultMap does.
                DynamicObject org = dyc.getDynamicObject(mainEntityField);
                if (org != null) {
                    orgId = org.getLong("id");
                }
            } else {
                orgId = dyc.getLong("bo");
            }
            resultMap.put(orgId, dyc);
        }
        return resultMap;
    }

    /**
     * Like getEntityHistoryDynamicObjectByOrgIds, but each object is matched on the version in
     * effect at its own date from bsedMap (bsed <= date < bsled), across statuses "1", "0" and
     * "2".
     */
    public List<EntityHisDynamicObjectModel> getEntityHistoryDynamicObjectByBsed(List<Long> objIds, Map<Long, Date> bsedMap) {
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
        if (objIds.size() == 0) {
            return new ArrayList<>();
        }

        Map<Long, Map<String, DynamicObject>> resultMap = new HashMap<>();

        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "0", "2"});

        // 根据每条历史实体的映射关系生成过滤器
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);

            String fieldsNameString = changeListToString(fieldsNameList);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);

            QFilter entityFilter = null;
            if (fieldsNameList.contains(mainEntityField)) {
                // getboFilters builds one OR branch per object id, each with that object's own
                // date.
                entityFilter = getboFilters(objIds, mainEntityField, bsedMap);
            } else {
                entityFilter = getboFilters(objIds, "bo", bsedMap);
            }
            DynamicObject[] dyn = serviceHelper.query(fieldsNameString, new QFilter[]{statusFilter, entityFilter});
            putResultMap(resultMap, hisEntityNumber, fieldsNameList, dyn);
        }
        List<EntityHisDynamicObjectModel> models =
                Lists.newArrayListWithExpectedSize(resultMap.size());
        for (Map.Entry<Long, Map<String, DynamicObject>> orgEntry : resultMap.entrySet()) {
            EntityHisDynamicObjectModel model =
                    new EntityHisDynamicObjectModel(orgEntry.getKey(), orgEntry.getValue());
            models.add(model);
        }
        return models;
    }

    /**
     * Single-entity version of the effective-date lookup, keyed by object id; later rows overwrite
     * earlier ones for the same id.
     */
    public Map<Long, DynamicObject> getEntityHistoryDynamicObjectByBsed(String hisEntityNumber, List<Long> objIds, Map<Long, Date> bsedMap) {
        Map<Long, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(objIds.size());
        if (CollectionUtils.isEmpty(objIds)) {
            return resultMap;
        }

        // Accepts the same three status values as the multi-entity variant.
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "0", "2"});

        MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);

        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
        String fieldsNameString = changeListToString(fieldsNameList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);


        QFilter entityFilter = null;
        if (fieldsNameList.contains(mainEntityField)) {
            entityFilter = getboFilters(objIds, mainEntityField, bsedMap);
        } else {
            entityFilter = getboFilters(objIds, "bo", bsedMap);
        }
        DynamicObject[] dyn = serviceHelper.query(fieldsNameString, new QFilter[]{statusFilter, entityFilter});

        for (DynamicObject dyc : dyn) {
            Long orgId = 0L;
            if (fieldsNameList.contains(mainEntityField)) {
                DynamicObject org = dyc.getDynamicObject(mainEntityField);
                if (org != null) {
                    orgId = org.getLong("id");
                }
            } else {
                orgId = dyc.getLong("bo");
            }
            resultMap.put(orgId, dyc);
        }
        return resultMap;
    }

    /**
     * For each bo, returns the latest row whose bsed is on or before that bo's target date, with
     * status "1" or "0". Because the query sorts by bsed descending, the first qualifying row in
     * the scan is the latest one. Example: rows for bo 5 with bsed D3 > D2 > D1 and a target
     * between D2 and D3 yield the D2 row. A bo with no such row adds nothing, and results follow
     * boList order.
     */
    public List<DynamicObject> getEntityHistoryDatasBeforeTargetDate(String hisEntityNumber, List<Long> boList, Map<Long, Date> boTargetDateMap) {
        QFilter boFilter = new QFilter("bo", "in", boList);
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // Combines the two status conditions with OR into a single filter.
        statusFilter.or(new QFilter("datastatus", "=", "0"));
        String fieldsNameString = HistoryEntityUtils.getFieldsNamesString(hisEntityNumber);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
        DynamicObject[] hisEntityDatas = serviceHelper.query(fieldsNameString, new QFilter[]{boFilter, statusFilter}, "bsed desc");
        List<DynamicObject> resultList = new ArrayList<>();
        boList.forEach(bo -> {
            Date targetDate = boTargetDateMap.get(bo);
            // Scans every fetched row for each bo, so the cost grows with the number of bos times
            // the number of rows.
            for (DynamicObject hisEntityData : hisEntityDatas) {
                Long entityDataBo = hisEntityData.getLong("bo");
                Date bsed = hisEntityData.getDate("bsed");
                if (!entityDataBo.equals(bo)) {
                    continue;
                }
                if (targetDate.compareTo(bsed) >= 0) {
                    resultList.add(hisEntityData);
                    // Stops at the first match so only one row per bo is added.
                    break;
                }
            }
        });
        return resultList;
    }

    /**
     * Returns the row in effect at each bo's date (bsed <= date < bsled), loaded as full objects
     * rather than a field subset; an empty list returns an empty map without querying.
     */
    public Map<Long, DynamicObject> getHistoryDatasByBoWithBsed(String hisEntityNumber, List<Long> boList, Map<Long, Date> bsedMap) {
        if (CollectionUtils.isEmpty(boList)) {
            return new HashMap<>();
        }
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "0", "2"});
        QFilter boFilters = null;
        // Same OR-of-ANDs construction as getboFilters, fixed to the "bo" field.
        for (Long bo : boList) {
            QFilter boFilter = new QFilter("bo", "=", bo);
            boFilter.and(new QFilter("bsed", "<=", bsedMap.get(bo)));
            boFilter.and(new QFilter("bsled", ">", bsedMap.get(bo)));
            if (boFilters == null) {
                boFilters = boFilter;
                continue;
            }
            boFilters.or(boFilter);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
        DynamicObject[] datas = serviceHelper.loadDynamicObjectArray(new QFilter[]{statusFilter, boFilters});
        Map<Long, DynamicObject> dataMap = new HashMap<>();
        Arrays.stream(datas).forEach(data -> {
            Long bo = data.getLong("bo");
            // Keyed by bo, so if several rows for one bo match, the last one loaded wins.
            dataMap.put(bo, data);
        });
        return dataMap;
    }

    /**
     * Builds (field = id AND bsed <= d AND bsled > d) OR … with one branch per id, where d is that
     * id's date in bsedMap. Example: ids 1 and 2 give (field=1 and bsed<=d1 and bsled>d1) or
     * (field=2 and bsed<=d2 and bsled>d2). An empty list returns null.
     */
    private QFilter getboFilters(List<Long> boList, String field, Map<Long, Date> bsedMap) {
        QFilter boFilters = null;
        for (Long bo : boList) {
            QFilter boFilter = new QFilter(field, "=", bo);
            boFilter.and(new QFilter("bsed", "<=", bsedMap.get(bo)));
            boFilter.and(new QFilter("bsled", ">", bsedMap.get(bo)));
            if (boFilters == null) {
                // The first branch becomes the root, and later branches are OR-ed onto it.
                boFilters = boFilter;
                continue;
            }
            boFilters.or(boFilter);
        }
        return boFilters;
    }

    /**
     * Joins names with commas for the select clause; example: ["id","bo","bsed"] becomes
     * "id,bo,bsed", and an empty list yields an empty string.
     */
    private String changeListToString(List<String> nameList) {
        String convertString = "";
        for (String name : nameList) {
            if (HRStringUtils.isEmpty(convertString)) {
                convertString = name;
            } else {
                convertString += "," + name;
            }
        }
        return convertString;
    }

}
