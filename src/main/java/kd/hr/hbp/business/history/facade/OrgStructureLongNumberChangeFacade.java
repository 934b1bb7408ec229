/*
 * Propagates a change of a structure long number to the history versions that depend on it. Each
 * public batch method takes changed rows, either as old and new rows paired by their bo value or
 * as the changed rows alone. It queries the history entity for rows whose long number starts with
 * an affected prefix and builds copies or new objects with rewritten long number, level, ce and
 * bsed. The results go to an AbstractAttachService created from a class name, either the handle
 * service or one service per entry of otherServiceMap. batchAddNewDataHis also retires pending
 * later versions of the moved nodes and re-parents them under their new parent's pending versions.
 */
package kd.hr.hbp.business.history.facade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.AbstractAttachService;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryLongNumberChangeModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.HRTypesContainer;

/**
 * 处理组织结构长编码变化的外观类
 */
public class OrgStructureLongNumberChangeFacade {

    /**
     * Name of the history entity that every query and update of hisServiceHelper runs against.
     */
    private String hisEntityNumber;
    /**
     * Field name read and written as the long number by batchAddNewDataHis and its query helpers.
     * The saveAndEffect paths use the literal field "structlongnumber" instead.
     */
    private String longNumber;
    /**
     * Class name passed to HRTypesContainer.createInstance and cast to AbstractAttachService. A
     * new instance is created on each batch call.
     */
    private String handleService;
    /**
     * Helper bound to hisEntityNumber, built once in each constructor.
     */
    private HRBaseServiceHelper hisServiceHelper;

    //除了当前主实体外，还需要进行数据提交的不同服务实现类map
    private Map<String, String> otherServiceMap;
    //父级任务所操作主实体字段名称
    private String mainEntityField;
    //父级任务中不同操作对象VID字段对应关系
    private Map<String, String> otherServiceVidField;

    /**
     * This constructor leaves otherServiceMap, mainEntityField and otherServiceVidField null.
     * saveAndEffectOtherDataHis reads otherServiceMap whenever it is given rows, so the other-data
     * methods need the model constructor.
     */
    public OrgStructureLongNumberChangeFacade(String hisEntityNumber, String structLongNumber, String handleService) {
        this.hisEntityNumber = hisEntityNumber;
        this.longNumber = structLongNumber;
        this.handleService = handleService;
        hisServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
    }

    /**
     * Copies every setting from the model, including the maps that the other-entity methods need.
     */
    public OrgStructureLongNumberChangeFacade(HistoryLongNumberChangeModel model) {
        this.hisEntityNumber = model.getHisEntityNumber();
        this.longNumber = model.getLongNumberField();
        this.handleService = model.getHandleService();
        this.hisServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
        this.otherServiceMap = model.getOtherServiceMap();
        this.mainEntityField = model.getMainEntityField();
        this.otherServiceVidField = model.getOtherServiceVidField();
    }

    /**
     * Old and new rows are paired by bo. Sub rows under each old long number are copied with the
     * long number rewritten, and the copies are handed to the handle service.
     */
    public void batchAddNewDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> hisDyList) {
        // The lists and maps below are filled together while pairing old and new rows. Long-number
        // maps are keyed by the old long number, except structLongNumberCeMap, which is keyed by
        // the new one. The bo maps are keyed by bo.
        List<String> oldStructLongNumberList = new ArrayList<>();
        Map<String, String> newStructLongNumberMap = new HashMap<>();
        Map<String, Long> structLongNumberCeMap = new HashMap<>();
        Map<String, Date> oldStructLongNumberBsedMap = new HashMap<>();
        Map<Long, Date> boBsedMap = new HashMap<>();
        Map<Long, Long> boParentMap = new HashMap<>();
        Map<Long, Long> boCeMap = new HashMap<>();
        List<Long> parentIdList = new ArrayList<>();
        List<Long> boList = new ArrayList<>();

        // Nested scan: each old row is compared with every new row, so the cost is the product of
        // the two list sizes. An old row with no partner keeps its long number in the list but
        // gets no map entries.
        oldHisDyList.forEach(oldHisDyn -> {
            String oldStructLongNumber = oldHisDyn.getString(longNumber);
            oldStructLongNumberList.add(oldStructLongNumber);
            Long oldBo = oldHisDyn.getLong("bo");
            boList.add(oldBo);

            hisDyList.forEach(hisDyn -> {
                Long bo = hisDyn.getLong("bo");
                if (oldBo.equals(bo)) {
                    Long ce = hisDyn.getLong("ce");
                    String structLongNumber = hisDyn.getString(longNumber);
                    Date bsed = hisDyn.getDate("bsed");
                    Long parentId = hisDyn.getLong("parent.id");
                    // If two pairs share an old long number, the later pair overwrites the earlier
                    // in these maps.
                    newStructLongNumberMap.put(oldStructLongNumber, structLongNumber);
                    structLongNumberCeMap.put(structLongNumber, ce);
                    // Keyed by the old long number but holding the new row's bsed. The sub-row
                    // query uses it as the cutoff date, and the copies take it as their start
                    // date.
                    oldStructLongNumberBsedMap.put(oldStructLongNumber, bsed);
                    boBsedMap.put(bo, bsed);
                    boParentMap.put(bo, parentId);
                    // Duplicate parent ids may be added; they only repeat values in the later "in"
                    // filter.
                    parentIdList.add(parentId);
                    boCeMap.put(bo, ce);
                }
            });
        });

        // 子级历史数据处理
        Map<String, List<DynamicObject>> subHisDynMap = getSubStructHisDysByStructLongNumber(oldStructLongNumberList, oldStructLongNumberBsedMap);
        // Collects the rewritten descendant copies. The re-parented pending copies are appended
        // later, before a single save.
        List<DynamicObject> newSubHisDynMap = new ArrayList<>();
        // One entry per old long number, each with the descendant versions chosen by
        // getSubStructHisDysByStructLongNumber.
        subHisDynMap.forEach((oldStructLongNumber, dycList) -> {
            String structLongNumber = newStructLongNumberMap.get(oldStructLongNumber);
            Long ce = structLongNumberCeMap.get(structLongNumber);
            Date bsed = oldStructLongNumberBsedMap.get(oldStructLongNumber);

            dycList.forEach(dyc -> {
                DynamicObject newDyc = HistoryEntityUtils.copyHisDynamicObject(dyc);
                String subStructLongNumber = newDyc.getString(longNumber);
                // Example: old "A!B", new "A!X!B", descendant "A!B!C" becomes "A!X!B!C".
                String newSubStructLongNumber = HRStringUtils.replace(subStructLongNumber, oldStructLongNumber, structLongNumber);
                newDyc.set(longNumber, newSubStructLongNumber);
                // Level is the number of "!"-separated segments, so "A!X!B!C" gives 4.
                newDyc.set("level", HRStringUtils.split(newSubStructLongNumber, "!").length);
                // Descendant copies take the moved node's new ce and bsed, so their versions start
                // together with the node's new version.
                newDyc.set("ce", ce);
                newDyc.set("bsed", bsed);
                newSubHisDynMap.add(newDyc);
            });
        });

        // Instantiated and initialised before the update below, though it is only used at the end.
        AbstractAttachService abstractAttachService = (AbstractAttachService) HRTypesContainer.createInstance(handleService);
        abstractAttachService.initHistoryProp(hisEntityNumber, "", "", "vid");

        List<DynamicObject> newHisDynList = new ArrayList<>();
        // Pending (datastatus "0") versions of the new parents, grouped by their adminorg id.
        Map<Long, List<DynamicObject>> parentDynListMap = getEffectedStructHisDysByOrgId(parentIdList);
        // Pending versions of the moved nodes that start after the node's new version.
        List<DynamicObject> hisDynList = getStructHisDysByBo(boList, boBsedMap);
        hisDynList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            Date bsed = hisDyn.getDate("bsed");
            String oldStructLongNumber = hisDyn.getString(longNumber);

            // A parent with no pending version gives no re-parented copy.
            List<DynamicObject> parentDynList = parentDynListMap.getOrDefault(boParentMap.get(bo), new ArrayList<>());

            parentDynList.forEach(parentDyn -> {
                Date parentBsed = parentDyn.getDate("bsed");
                // A copy is made only for the parent version whose bsed equals this pending
                // version's bsed.
                if (bsed.compareTo(parentBsed) == 0) {

                    DynamicObject newHisDyc = HistoryEntityUtils.copyHisDynamicObjectWithIgnoreKeySet(hisDyn, null);
                    String parentStructLongNumber = parentDyn.getString(longNumber);
                    // Keeps only the node's own last segment and appends it to the parent's long
                    // number. Example: node "A!B!C" under parent "P!Q" becomes "P!Q!C".
                    String structNumber = HRStringUtils.substringAfterLast(oldStructLongNumber, "!");
                    String structLongNumber = parentStructLongNumber + "!" + structNumber;

                    newHisDyc.set("parent", boParentMap.get(bo));
                    newHisDyc.set(longNumber, structLongNumber);
                    newHisDyc.set("level", HRStringUtils.split(structLongNumber, "!").length);
                    newHisDynList.add(newHisDyc);
                }
            });

            // The original pending version is marked "-3", and its de is set to the new version's
            // ce, so it ends where the new version begins.
            hisDyn.set("datastatus", "-3");
            hisDyn.set("de", boCeMap.get(bo));

        });
        // The retired pending versions are written directly through the helper before the new
        // versions are added.
        hisServiceHelper.update(hisDynList.toArray(new DynamicObject[]{}));
        // The rewritten descendants and the re-parented versions are saved as new versions.
        newSubHisDynMap.addAll(newHisDynList);
        // The attach service is called only when there is something to add.
        if (newSubHisDynMap.size() > 0) {
            abstractAttachService.batchAddNewDataHis(newSubHisDynMap);
        }
    }

    /**
     * Operate key "-1" routes the copies to batchModifyAndEffectBoDatas.
     */
    public void batchModifyAndEffectDatas(List<DynamicObject> oldHisDyList, List<DynamicObject> newHisDyList) {
        this.saveAndEffectDataHis(oldHisDyList, newHisDyList, "-1");
    }

    /**
     * Operate key "2" routes the copies to batchSaveAndEffectDataHis.
     */
    public void batchSaveAndEffectDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> newHisDyList) {
        this.saveAndEffectDataHis(oldHisDyList, newHisDyList, "2");
    }

    /**
     * Same "2" routing as batchSaveAndEffectDataHis, but the new objects go to the services in
     * otherServiceMap.
     */
    public void batchSaveAndEffectOtherDataHis(List<DynamicObject> hisDyList) {
        this.saveAndEffectOtherDataHis(hisDyList, "2");
    }

    /**
     * Same "-1" routing, applied to the services in otherServiceMap.
     */
    public void batchModifyAndEffectOtherDatas(List<DynamicObject> hisDyList) {
        this.saveAndEffectOtherDataHis(hisDyList, "-1");
    }

    /**
     * Rewrites the "structlongnumber" prefix of every effective descendant of the changed nodes
     * and sends the copies to the handle service.
     */
    private void saveAndEffectDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> newHisDyList, String operateKey) {
        List<String> oldParentStructLongNumberList = Lists.newArrayListWithExpectedSize(oldHisDyList.size());
        Map<String, String> newStructLongNumberMap = Maps.newHashMapWithExpectedSize(newHisDyList.size());
        Map<String, Long> newStructLongNumberCeMap = Maps.newHashMapWithExpectedSize(newHisDyList.size());
        Map<String, Date> structLongNumberBsedMap = Maps.newHashMapWithExpectedSize(newHisDyList.size());
        oldHisDyList.forEach(oldHisDy -> {
            Long oldBo = oldHisDy.getLong("bo");
            // The trailing "!" makes the prefix match only descendants. "A!B!" matches "A!B!C" but
            // not "A!BC" or "A!B" itself.
            String oldParentStructLongNumber = oldHisDy.getString("structlongnumber") + '!';
            oldParentStructLongNumberList.add(oldParentStructLongNumber);
            newHisDyList.forEach(newHisDy -> {
                Long newBo = newHisDy.getLong("bo");
                if (oldBo.equals(newBo)) {
                    Long ce = newHisDy.getLong("ce");
                    String parentStructLongNumber = newHisDy.getString("structlongnumber") + '!';
                    Date bsed = newHisDy.getDate("bsed");
                    // Maps each old prefix to its new prefix. ce and bsed are then keyed by the
                    // new prefix.
                    newStructLongNumberMap.put(oldParentStructLongNumber, parentStructLongNumber);
                    newStructLongNumberCeMap.put(parentStructLongNumber, ce);
                    structLongNumberBsedMap.put(parentStructLongNumber, bsed);
                }
            });
        });

        QFilter structFilters = null;
        // Builds one OR of like filters, one per old prefix. The list is empty only when
        // oldHisDyList is empty, which triggers the return below.
        for (String structLongNumber : oldParentStructLongNumberList) {
            if (structFilters == null) {
                structFilters = new QFilter("structlongnumber", "like", structLongNumber + "%");
            } else {
                structFilters.or(new QFilter("structlongnumber", "like", structLongNumber + "%"));
            }
        }
        QFilter statusFilter = new QFilter("datastatus", "=", "1");

        if (structFilters == null) {
            return;
        }
        // Loads only effective (datastatus "1") descendants under any old prefix.
        DynamicObject[] oldStructDys = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{statusFilter, structFilters});
        List<DynamicObject> newStructDynList = Lists.newArrayListWithExpectedSize(oldStructDys.length);
        List<Long> boList = Lists.newArrayListWithExpectedSize(oldStructDys.length);
        Map<Long, Date> boBsedMap = Maps.newHashMapWithExpectedSize(oldStructDys.length);

        // 主实体id
        Map<Long, Long> boMainEntityIdMap = Maps.newHashMapWithExpectedSize(oldStructDys.length);
        // Maps each loaded bo to the row's main entity id when the history entity has
        // mainEntityField, and to the bo itself otherwise.
        List<String> fieldNames = HistoryEntityUtils.getFieldsNameList(hisEntityNumber);
        if (fieldNames.contains(mainEntityField)) {
            Arrays.stream(oldStructDys).forEach(oldStructDyn -> {
                Long bo = oldStructDyn.getLong("bo");
                Long mainEntityId = HistoryEntityUtils.getDynamicObjectFieldId(oldStructDyn, mainEntityField);
                boMainEntityIdMap.put(bo, mainEntityId);
            });
        } else {
            Arrays.stream(oldStructDys).forEach(oldStructDyn -> {
                Long bo = oldStructDyn.getLong("bo");
                boMainEntityIdMap.put(bo, bo);
            });
        }

        // Every old prefix is tested against every loaded row, the longest first. A row lying under
        // two changed prefixes, such as "A!" and "A!B!", is copied once, under "A!B!".
        Set<Long> copiedIds = new HashSet<>();
        // Sorts the prefix list in place, so the caller's order does not matter.
        oldParentStructLongNumberList.sort(Comparator.comparingInt(String::length).reversed());
        oldParentStructLongNumberList.forEach(oldParentStructLongNumber -> {
            String newParentStructLongNumber = newStructLongNumberMap.get(oldParentStructLongNumber);
            Long ce = newStructLongNumberCeMap.get(newParentStructLongNumber);
            Date bsed = structLongNumberBsedMap.get(newParentStructLongNumber);
            Arrays.stream(oldStructDys).forEach(oldStructDyn -> {
                String structLongNumber = oldStructDyn.getString("structlongnumber");
                Long bo = oldStructDyn.getLong("bo");
                // Prefix test ignores case. copiedIds.add is evaluated only after the prefix
                // matches, so a row is claimed by the first, longest matching prefix.
                if (HRStringUtils.startsWithIgnoreCase(structLongNumber, oldParentStructLongNumber)
                        && copiedIds.add(oldStructDyn.getLong("id"))) {
                    DynamicObject newDyc = HistoryEntityUtils.copyHisDynamicObject(oldStructDyn);
                    // Example: prefix "A!B!" changed to "X!B!" turns "A!B!C" into "X!B!C", and
                    // level becomes 3.
                    String newStructLongNumber = HRStringUtils.replace(structLongNumber, oldParentStructLongNumber, newParentStructLongNumber);
                    newDyc.set("structlongnumber", newStructLongNumber);
                    newDyc.set("level", HRStringUtils.split(newStructLongNumber, "!").length);
                    // The copy takes the changed node's new ce and bsed, looked up through its new
                    // prefix.
                    newDyc.set("ce", ce);
                    newDyc.set("bsed", bsed);

                    newStructDynList.add(newDyc);
                    boList.add(bo);
                    boBsedMap.put(bo, bsed);
                }
            });
        });

        // Prepared with the history entity number and "vid" as the last argument, matching
        // batchAddNewDataHis.
        AbstractAttachService abstractAttachService = (AbstractAttachService) HRTypesContainer.createInstance(handleService);
        abstractAttachService.initHistoryProp(hisEntityNumber, "", "", "vid");

        // The attach service is only called when at least one descendant row was copied. "2" saves
        // and effects, any other key, such as "-1", modifies, as in batchSaveHis.
        if (newStructDynList.size() > 0) {
            if (HRStringUtils.equals("2", operateKey)) {
                abstractAttachService.batchSaveAndEffectDataHis(newStructDynList);
            } else {
                abstractAttachService.batchModifyAndEffectBoDatas(newStructDynList);
            }
        }
    }

    /**
     * For descendants of the given rows, adds one new object per descendant to each entity in
     * otherServiceMap and sends them through that entity's own service.
     */
    private void saveAndEffectOtherDataHis(List<DynamicObject> hisDyList, String operateKey) {
        // Null or empty input returns before otherServiceMap is read.
        if (hisDyList == null || hisDyList.size() == 0) {
            return;
        }
        List<String> oldParentStructLongNumberList = Lists.newArrayListWithExpectedSize(hisDyList.size());
        hisDyList.forEach(hisDyn -> {
            // The trailing "!" limits matches to descendants, as in saveAndEffectDataHis.
            String oldParentStructLongNumber = hisDyn.getString("structlongnumber") + '!';
            oldParentStructLongNumberList.add(oldParentStructLongNumber);
        });

        QFilter structFilters = null;
        for (String structLongNumber : oldParentStructLongNumberList) {
            if (structFilters == null) {
                structFilters = new QFilter("structlongnumber", "like", structLongNumber + "%");
            } else {
                structFilters.or(new QFilter("structlongnumber", "like", structLongNumber + "%"));
            }
        }

        if (structFilters == null) {
            return;
        }

        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // Effective descendants under any prefix. Each one's bo, bsed, ce and main entity id seed
        // the new objects.
        DynamicObject[] oldStructDys = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{statusFilter, structFilters});
        List<Long> boList = Lists.newArrayListWithExpectedSize(oldStructDys.length);
        Map<Long, Date> boBsedMap = Maps.newHashMapWithExpectedSize(oldStructDys.length);
        Map<Long, Long> boMainEntityIdMap = Maps.newHashMapWithExpectedSize(oldStructDys.length);
        Map<Long, Long> boCeMap = Maps.newHashMapWithExpectedSize(oldStructDys.length);

        // If a bo appears in several loaded rows, the maps keep the last row's values, while
        // boList holds the bo once per row.
        Arrays.stream(oldStructDys).forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            Long mainEntityId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, mainEntityField);
            Date bsed = hisDyn.getDate("bsed");
            boList.add(bo);
            boBsedMap.put(bo, bsed);
            boMainEntityIdMap.put(bo, mainEntityId);
            boCeMap.put(bo, hisDyn.getLong("ce"));
        });

        // Each other entity gets one new empty object per entry in boList, carrying the
        // descendant's bo, bsed, event and main entity id.
        Map<String, List<DynamicObject>> dynMap = Maps.newHashMapWithExpectedSize(otherServiceMap.size());
        // All lists are built before any service is called, so a failing service leaves no partly
        // built list for the later entities.
        for (Map.Entry<String, String> entry : otherServiceMap.entrySet()) {
            String entityNumber = entry.getKey();
            // A separate helper per entity, used only to create empty objects of that entity.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
            List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(boList.size());
            List<String> fieldNameList = HistoryEntityUtils.getFieldsNameList(entityNumber);
            String mainField = "";
            if (fieldNameList.contains(this.mainEntityField)) {
                mainField = mainEntityField;
            } else {
                mainField = "bo";
            }
            // mainField is "bo" when the entity lacks mainEntityField. In that case the set below
            // overwrites bo with the value from boMainEntityIdMap.
            for (Long bo : boList) {
                Date bsed = boBsedMap.get(bo);
                DynamicObject dyn = serviceHelper.generateEmptyDynamicObject();
                dyn.set("bo", bo);
                dyn.set("bsed", bsed);
                dyn.set("ce", boCeMap.get(bo));
                //如果主实体字段存在，用主实体FK，不存在用bo
                dyn.set(mainField, boMainEntityIdMap.get(bo));
                dynList.add(dyn);
            }
            dynMap.put(entityNumber, dynList);
        }

        // Each service is created from its class name and initialised with its entity and that
        // entity's vid field from otherServiceVidField.
        for (Map.Entry<String, String> entry : otherServiceMap.entrySet()) {
            String entityNumber = entry.getKey();
            String service = entry.getValue();
            AbstractAttachService attachService = (AbstractAttachService) HRTypesContainer.createInstance(service);
            attachService.initHistoryProp(entityNumber, "", "", otherServiceVidField.get(entityNumber));
            this.batchSaveHis(attachService, dynMap, entityNumber, operateKey);
        }


    }

    /**
     * Looks up the list built for this entity. An empty list, meaning no descendants were found,
     * skips the service call.
     */
    private void batchSaveHis(AbstractAttachService attachService, Map<String, List<DynamicObject>> dynMap, String entityNumber, String operateKey) {
        List<DynamicObject> dynList = dynMap.get(entityNumber);
        if (dynList.size() == 0) {
            return;
        }
        if (HRStringUtils.equals("2", operateKey)) {
            attachService.batchSaveAndEffectDataHis(dynMap.get(entityNumber));
        } else {
            attachService.batchModifyAndEffectBoDatas(dynMap.get(entityNumber));
        }
    }

    /**
     * Returns, for each old long number, the latest descendant version of each sub bo that starts
     * no later than the cutoff bsed.
     */
    private Map<String, List<DynamicObject>> getSubStructHisDysByStructLongNumber(List<String> structLongNumberList, Map<String, Date> oldStructLongNumberBsedMap) {
        // Both effective ("1") and pending ("0") versions are candidates.
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "0"});
        QFilter structLongNumberFilter = null;
        for (String structLongNumber : structLongNumberList) {
            if (structLongNumberFilter == null) {
                // The "!%" suffix restricts matches to descendants. The node itself is not loaded.
                structLongNumberFilter = new QFilter(longNumber, "like", structLongNumber + "!%");
            } else {
                structLongNumberFilter.or(new QFilter(longNumber, "like", structLongNumber + "!%"));
            }
        }

        String fieldNames = HistoryEntityUtils.getFieldsNamesString(hisEntityNumber);
        // Sorted newest first, so the first acceptable row seen for a sub bo is its latest one at
        // or before the cutoff.
        DynamicObject[] hisDys = hisServiceHelper.query(fieldNames, new QFilter[]{statusFilter, structLongNumberFilter}, "bsed desc");
        List<Long> boList = new ArrayList<>();
        Map<String, List<DynamicObject>> result = new HashMap<>();
        structLongNumberList.forEach(structLongNumber -> {
            // The cutoff is the new version's bsed recorded under this old long number.
            Date bsed = oldStructLongNumberBsedMap.get(structLongNumber);
            List<DynamicObject> hisDynList = new ArrayList<>();
            Arrays.stream(hisDys).forEach(hisDyn -> {
                String subStructLongNumber = hisDyn.getString(longNumber);
                Long subBo = hisDyn.getLong("bo");
                // boList is shared across all long numbers, so a sub bo is assigned only to the
                // first long number in list order that accepts it.
                if (!boList.contains(subBo)) {
                    // indexOf == 0 is a case-sensitive prefix test. Example with a cutoff on day 7
                    // and versions on days 10, 5 and 1: the day-10 row is skipped, and the day-5
                    // row is taken.
                    int index = subStructLongNumber.indexOf(structLongNumber + "!");
                    if (index == 0) {
                        Date subBsed = hisDyn.getDate("bsed");
                        if (bsed.compareTo(subBsed) >= 0) {
                            boList.add(subBo);
                            hisDynList.add(hisDyn);
                        }
                    }
                }
            });
            result.put(structLongNumber, hisDynList);
        });
        return result;
    }

    /**
     * Returns pending versions of the given bos whose bsed is strictly later than the bo's new
     * bsed. A version with an equal bsed is excluded.
     */
    private List<DynamicObject> getStructHisDysByBo(List<Long> boList, Map<Long, Date> boBsedMap) {
        List<DynamicObject> hisDynList = new ArrayList<>();
        // An empty bo list returns an empty list without querying.
        if (boList.size() == 0) {
            return hisDynList;
        }
        QFilter boFilter = new QFilter("bo", "in", boList);
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"0"});
        String fieldNames = HistoryEntityUtils.getFieldsNamesString(hisEntityNumber);
        DynamicObject[] hisDys = hisServiceHelper.query(fieldNames, new QFilter[]{boFilter, statusFilter});
        Arrays.stream(hisDys).forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            Date bsed = hisDyn.getDate("bsed");
            if (bsed.compareTo(boBsedMap.get(bo)) > 0) {
                hisDynList.add(hisDyn);
            }
        });

        return hisDynList;
    }

    /**
     * Groups pending versions by adminorg id. The ids passed in are parent ids, so the keys match
     * boParentMap values.
     */
    private Map<Long, List<DynamicObject>> getEffectedStructHisDysByOrgId(List<Long> orgIdList) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        // An empty id list returns an empty map without querying.
        if (orgIdList.size() == 0) {
            return result;
        }
        QFilter boFilter = new QFilter("adminorg", "in", orgIdList);
        QFilter statusFilter = new QFilter("datastatus", "=", "0");
        String fieldNames = HistoryEntityUtils.getFieldsNamesString(hisEntityNumber);
        DynamicObject[] hisDys = hisServiceHelper.query(fieldNames, new QFilter[]{boFilter, statusFilter});
        Arrays.stream(hisDys).forEach(hisDyn -> {
            Long orgId = hisDyn.getLong("adminorg.id");
            // Creates the bucket on first sight of an org id. The put afterwards is harmless when
            // the bucket already exists.
            List<DynamicObject> hisDynList = result.get(orgId);
            if (hisDynList == null) {
                hisDynList = new ArrayList<>();
            }
            hisDynList.add(hisDyn);
            result.put(orgId, hisDynList);
        });
        return result;
    }
}
