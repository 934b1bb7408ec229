/*
 * Builds organization-structure history versions, storing on each one a structure long number
 * (structure numbers joined with "!") and its segment count as level. batchAddNewDataHis and
 * saveAndEffectDataHis each compare incoming rows with the same bo's versions dated before the
 * incoming bsed, and act only where the parent id differs. For those rows they compute long
 * numbers, retire the old versions, save the new ones, and in the save-and-effect path also
 * refresh the current-table rows. Afterwards they pass old and new versions to
 * OrgStructureLongNumberChangeFacade. History reads and writes go through the inherited
 * hisServiceHelper, current-table writes through serviceHelper.
 */
package kd.hr.hbp.business.history.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.OrgStructureLongNumberChangeFacade;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryLongNumberChangeModel;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

public class OrgStructureTimeSeqAttachService extends CompositionTimeSeqAttachService {
    private static Log logger = LogFactory.getLog(OrgStructureTimeSeqAttachService.class);

    /**
     * Sets the inherited isMainPart flag for every instance of this service.
     */
    public OrgStructureTimeSeqAttachService() {
        isMainPart = true;
    }

    @Override
    protected String getEntityNumber(String hisEntityNumber) {
        return "";
    }

    /**
     * Field key of the org reference in history rows; also used as the filter field when loading
     * parent versions and current rows.
     */
    protected String getMainEntityField() {
        return "org";
    }

    /**
     * Field key of the superior org; modifyNewBoDataHis reads the literal key parent instead of
     * calling this, so overriding it does not reach that path.
     */
    protected String getParentField() {
        return "parent";
    }

    protected String getOrgBaseInfoHisEntitNumber() {
        return "";
    }

    @Override
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        // Runs the base preparation first, then fills structlongnumber and level on every row
        // being added as a new bo.
        super.beforeAddNewBoDataHis(hisDyList);
        List<Long> parentIds = Arrays.stream(hisDyList.toArray(new DynamicObject[0]))
                .map(hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField()))
                .collect(Collectors.toList());
        List<Long> orgIds = Arrays.stream(hisDyList.toArray(new DynamicObject[0]))
                .map(hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField()))
                .collect(Collectors.toList());
        // List.remove(Object) drops only the first element equal to 0L, so one zero parent id is
        // removed before parent long numbers are looked up; any further zeros stay in the list.
        parentIds.remove(0L);
        setStructLongNumberToHisDyn(orgIds, parentIds, hisDyList);
    }

    /**
     * 业务服务中批量新增主数据历史数据
     */
    @Override
    public void batchAddNewDataHis(List<DynamicObject> hisDyList) {

        beforeAddNewDataHis(hisDyList);

        String errorInfo = getErrorInfoByMulDy(hisDyList);
        // A non-empty validation message aborts the whole batch before anything is queried or
        // written.
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        List<Long> boList = hisDyList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException when two incoming rows share a bo, so the
        // batch may hold at most one row per bo.
        Map<Long, Date> boDateMap =
                hisDyList.stream().collect(Collectors.toMap(hisDy -> hisDy.getLong("bo"), hisDy -> hisDy.getDate("bsed")));
        OrgHistoryHelper historyHelper = new OrgHistoryHelper("", "");
        // Versions of these bos dated before each bo's own incoming bsed; an incoming bo with none
        // of them finds no pair below and is skipped by this method.
        List<DynamicObject> oldHisDyList =
                historyHelper.getEntityHistoryDatasBeforeTargetDate(hisServiceHelper.getEntityName(), boList, boDateMap);
        List<DynamicObject> newHisDyList = new ArrayList<DynamicObject>();
        List<DynamicObject> updateOldHisDyList = new ArrayList<DynamicObject>();
        List<Long> parentIdList = new ArrayList<Long>();
        List<Long> orgIdList = new ArrayList<Long>();
        Map<Long, Long> orgParentIdMap = new HashMap<Long, Long>();
        // Pairs every old version with incoming rows of the same bo; only pairs whose parent ids
        // differ go forward. Example: old parent 10 and new parent 20 are collected, while both
        // being 10 leaves the old version untouched and the incoming row unsaved.
        oldHisDyList.forEach(oldHisDy -> {
            Long bo = oldHisDy.getLong("bo");
            hisDyList.forEach(hisDy -> {
                Long newBo = hisDy.getLong("bo");
                if (bo.equals(newBo)) {
                    Long oldParentId = HistoryEntityUtils.getDynamicObjectFieldId(oldHisDy, getParentField());
                    Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDy, getParentField());
                    if (!oldParentId.equals(parentId)) {
                        newHisDyList.add(hisDy);
                        updateOldHisDyList.add(oldHisDy);
                        parentIdList.add(parentId);
                        Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(hisDy, getMainEntityField());
                        orgParentIdMap.put(orgId, parentId);
                        orgIdList.add(orgId);
                    }
                }
            });
        });
        // 获取长编码
        setStructLongNumberToHisDyn(orgIdList, parentIdList, newHisDyList);

        DynamicObject[] oldHisDyArr = updateOldHisDyList.toArray(new DynamicObject[0]);
        // Old versions are marked as no longer the last version; the update call is skipped when
        // no parent changed.
        Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
            oldHisDy.set("islastversion", false);
        });
        if (oldHisDyArr.length > 0) {
            hisServiceHelper.update(oldHisDyArr);
        }

        // 设置历史字段,并保存历史数据
        Date dateNow = new Date();
        // All new versions share one timestamp for their history and system fields, and are
        // flagged as not being a new bo.
        newHisDyList.forEach(hisDy -> {
            setHisField(hisDy, dateNow);
            setSysField(hisDy, dateNow);
            hisDy.set("isnewbo", false);
        });
        if (newHisDyList.size() > 0) {
            hisServiceHelper.save(newHisDyList.toArray(new DynamicObject[newHisDyList.size()]));
        }
        // Hands the retired and the saved versions to the long-number facade; it runs even when
        // both lists are empty.
        afterAddNewDataHis(updateOldHisDyList, newHisDyList);
    }

    @Override
    public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDyList) {
        // Modify path: matching old versions are discarded (datastatus -1) instead of being given
        // an end date.
        saveAndEffectDataHis(hisDyList, "-1");
    }

    @Override
    public void batchSaveAndEffectDataHis(List<DynamicObject> hisDyList) {
        // Adjust path: matching old versions receive an end date and datastatus 2.
        saveAndEffectDataHis(hisDyList, "2");
    }

    /**
     * @param hisDyList
     * @param operateKey 2：调整 -1：修改
     */
    private void saveAndEffectDataHis(List<DynamicObject> hisDyList, String operateKey) {
        beforeSaveAndEffectDataHis(hisDyList);
        String errorInfo = getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        // Only active versions (datastatus 1) count as old versions. If no bo has one,
        // validateOldHisDyArr throws.
        List<Long> oldBoList = hisDyList.stream().map(hisDy1 -> hisDy1.getLong("bo")).collect(Collectors.toList());
        QFilter oldHisDyFilter = new QFilter("bo", "in", oldBoList);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(dataStatusFilter);
        // 查询旧的数据版本
        DynamicObject[] oldHisDyArrs = hisServiceHelper.loadDynamicObjectArray(new QFilter[] {oldHisDyFilter});
        validateOldHisDyArr(oldBoList, oldHisDyArrs);
        checkBoList(oldBoList, oldHisDyArrs, "bo",
                ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！", "CommonTimeSeqAttachService_6", "hrmp-hbp-business"));
        // Incoming row by bo, later used to find the row for each retired version and for each
        // current-table row; duplicate bos throw here.
        Map<Long, DynamicObject> boHisDyMap =
                hisDyList.stream().collect(Collectors.toMap(hisDy1 -> hisDy1.getLong("bo"), Function.identity()));
        List<Long> boList = hisDyList.stream().map(hisDy1 -> hisDy1.getLong("bo")).collect(Collectors.toList());
        Map<Long, Date> boDateMap =
                hisDyList.stream().collect(Collectors.toMap(hisDy1 -> hisDy1.getLong("bo"), hisDy1 -> hisDy1.getDate("bsed")));
        OrgHistoryHelper historyHelper = new OrgHistoryHelper("", "");

        // 取成效日期前的旧版本数据
        List<DynamicObject> oldHisDyList =
                historyHelper.getEntityHistoryDatasBeforeTargetDate(hisServiceHelper.getEntityName(), boList, boDateMap);

        // Lists are presized by the number of earlier versions, the largest count the loop below
        // can add.
        List<DynamicObject> newHisDyList = Lists.newArrayListWithExpectedSize(oldHisDyList.size());
        List<DynamicObject> updateOldHisDyList = Lists.newArrayListWithExpectedSize(oldHisDyList.size());
        List<Long> parentIdList = Lists.newArrayListWithExpectedSize(oldHisDyList.size());
        List<Long> orgIdList = Lists.newArrayListWithExpectedSize(oldHisDyList.size());
        List<Long> newBoList = Lists.newArrayListWithExpectedSize(oldHisDyList.size());
        List<Long> oldHisBoList = Lists.newArrayListWithExpectedSize(oldHisDyList.size());
        Map<Long, Long> orgParentIdMap = new HashMap<>();

        // oldHisBoList records every bo that has an earlier version, whether or not its parent
        // changed; the remaining bookkeeping mirrors batchAddNewDataHis.
        oldHisDyList.forEach(oldHisDy1 -> {
            Long bo = oldHisDy1.getLong("bo");
            oldHisBoList.add(bo);// 获取成效日期前的旧版本的boList
            hisDyList.forEach(hisDy1 -> {
                Long newBo = hisDy1.getLong("bo");
                if (bo.equals(newBo)) {
                    Long oldParentId = HistoryEntityUtils.getDynamicObjectFieldId(oldHisDy1, getParentField());
                    Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDy1, getParentField());
                    // 如果父id不一样则更新长编码
                    if (!oldParentId.equals(parentId)) {
                        newHisDyList.add(hisDy1);
                        updateOldHisDyList.add(oldHisDy1);
                        parentIdList.add(parentId);
                        Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(hisDy1, getMainEntityField());
                        orgParentIdMap.put(orgId, parentId);
                        orgIdList.add(orgId);
                        newBoList.add(newBo);
                    }
                }
            });
        });
        // Incoming rows whose bo has no earlier version are routed to modifyNewBoDataHis; they
        // never enter newHisDyList, so the retire, save and current-row steps below do not touch
        // them.
        modifyNewBoDataHis(oldHisBoList, hisDyList);
        // 获取长编码
        setStructLongNumberToHisDyn(orgIdList, parentIdList, newHisDyList);

        DynamicObject[] oldHisDyArr = updateOldHisDyList.toArray(new DynamicObject[0]);
        // The base hook sees exactly the old versions about to be retired, before they are
        // changed.
        beforeLoseEffectDataHis(oldHisDyArr);
        // Current-table rows are loaded by org for the changed bos only; with an empty orgIdList
        // the guard below lets the flow continue.
        QFilter idFilter = new QFilter(getMainEntityField(), "in", orgIdList);
        DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
        if (orgIdList.size() > 0 && (currentDyArr == null || currentDyArr.length == 0)) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis currentDyArr ERROR!");
            String oldBoStr = StringUtils.join(oldBoList, ",");
            logger.error("bo is:" + oldBoStr);
            throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！", "CommonTimeSeqAttachService_11",
                    "hrmp-hbp-business"));
        }
        checkBoList(newBoList, currentDyArr, "id",
                ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！", "CommonTimeSeqAttachService_11", "hrmp-hbp-business"));

        // 设置历史字段,并保存历史数据
        Date dateNow = new Date();
        // bo与其新版本ce的映射
        Map<Long, Long> boCeNewHisDyMap = Arrays.stream(hisDyList.toArray(new DynamicObject[0])).collect(
                Collectors.toMap(newHisDy -> newHisDy.getLong("bo"), newHisDy -> newHisDy.getLong("ce")));

        // Each retired version records the incoming ce as its last event. Example with operateKey
        // 2 and an incoming bsed of day X: the old version gets bsled X and datastatus 2. Any
        // other operateKey sets only lme and lmedt.
        for (DynamicObject oldHisDy : oldHisDyArr) {
            long bo = oldHisDy.getLong("bo");
            DynamicObject hisDy = boHisDyMap.get(bo);
            Date newBsed = hisDy.getDate("bsed");
            long eventId = hisDy.getLong("ce");
            // 最后变更操作记录
            oldHisDy.set("lme", boCeNewHisDyMap.get(oldHisDy.getLong("bo")));
            oldHisDy.set("lmedt", dateNow);

            if (HRStringUtils.equals(operateKey, "2")) {
                setInvalidDynamicObject(oldHisDy, eventId, newBsed, dateNow);
            } else if (HRStringUtils.equals(operateKey, "-1")) {
                setDiscardDynamicObject(oldHisDy, eventId, newBsed, dateNow);
            }
        }
        hisServiceHelper.update(oldHisDyArr);

        // New versions become active (datastatus 1) under a freshly generated id, with their
        // effect event equal to their creating event and effect time now.
        for (DynamicObject hisDy : newHisDyList) {
            setHisField(hisDy, dateNow);
            setSysField(hisDy, dateNow);
            hisDy.set("isnewbo", "0");
            hisDy.set("ee", hisDy.getLong("ce"));
            hisDy.set("eedt", dateNow);
            hisDy.set("datastatus", "1");
            hisDy.set("id", genHistoryObjectInfoId());
            setActualField(hisDy, dateNow);
        }
        hisServiceHelper.save(newHisDyList.toArray(new DynamicObject[newHisDyList.size()]));
        // 更新现在表里的数据
        Arrays.stream(currentDyArr).forEach(currentDy -> {
            long id = currentDy.getLong("id");
            DynamicObject hisDy = boHisDyMap.get(id);
            DynamicObject newDy = genCurrentDynamicObject(serviceHelper.getEntityName(), hisDy);
            HRDynamicObjectUtils.copy(newDy, currentDy, getSpecialIgnoreKeySet());
            currentDy.set("id", id);
        });
        serviceHelper.update(currentDyArr);

        afterSaveAndEffectDataHis(newHisDyList);
        // 这边没有涉及到父id变动的旧版本，后续也需要加以处理，更新下面的子节点的长编码
        List<DynamicObject> notChangeHisDyList = Lists.newArrayListWithExpectedSize(oldHisDyList.size());
        oldHisDyList.forEach(oldHisDyn -> {
            Long oldBo = oldHisDyn.getLong("bo");
            if (!newBoList.contains(oldBo)) {
                notChangeHisDyList.add(oldHisDyn);
            }
        });
        newHisDyList.addAll(notChangeHisDyList);
        // The combined list is passed both as the new versions and as the rows for the other
        // related history entities.
        afterStructLongNumberChanged(updateOldHisDyList, newHisDyList, newHisDyList);
    }

    /**
     * 对新bo新增过去的版本进行重算
     * 
     * @param oldHisBoList 旧的历史数据的所有bo
     * @param hisDyList 入参的历史数据
     */
    private void modifyNewBoDataHis(List<Long> oldHisBoList, List<DynamicObject> hisDyList) {

        // The bo itself is used as the org id here, and the parent is read through the literal key
        // parent.
        List<Long> orgIdList = Lists.newArrayListWithExpectedSize(hisDyList.size());
        List<Long> parentIdList = Lists.newArrayListWithExpectedSize(hisDyList.size());
        List<DynamicObject> newHisDyList = Lists.newArrayListWithExpectedSize(hisDyList.size());

        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            if (!oldHisBoList.contains(bo)) {
                orgIdList.add(bo);
                Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, "parent");
                parentIdList.add(parentId);
                newHisDyList.add(hisDyn);
            }
        });
        // Nothing to recompute when every incoming bo already has an earlier version.
        if (orgIdList.size() == 0) {
            return;
        }
        // 获取长编码
        setStructLongNumberToHisDyn(orgIdList, parentIdList, newHisDyList);
        // Long numbers are set before the base recomputation runs, so it works with the filled-in
        // structlongnumber and level.
        super.modifyNewBoDataHis(newHisDyList);
    }

    protected void afterStructLongNumberChanged(List<DynamicObject> updateOldHisDyList,
            List<DynamicObject> newHisDyList, List<DynamicObject> hisDyList) {
        // Describes the change for the facade: handler class, history entity, long-number field
        // and org field.
        HistoryLongNumberChangeModel model = new HistoryLongNumberChangeModel();
        model.setHandleService("kd.hr.hbp.business.history.service.OrgStructureLongNumberChangeService");
        model.setHisEntityNumber(hisServiceHelper.getEntityName());
        model.setLongNumberField("structlongnumber");
        model.setMainEntityField(getMainEntityField());
        // 设置其他服务
        Map<String, String> otherServiceMap = Maps.newHashMapWithExpectedSize(3);
        Map<String, String> otherServiceVidField = Maps.newHashMapWithExpectedSize(3);
        // Two related history entities, each mapped to its handler class and to the field holding
        // its version reference.
        otherServiceMap.put("haos_orglongnumhis",
            "kd.hr.hbp.business.history.service.OrgLongNumberTimeSeqAttachService");
        otherServiceVidField.put("haos_orglongnumhis", "longnumbervid");
        otherServiceMap.put("haos_orgsortcodehis",
            "kd.hr.hbp.business.history.service.OrgSortCodeTimeSeqAttachService");
        otherServiceVidField.put("haos_orgsortcodehis", "sortcodevid");
        model.setOtherServiceMap(otherServiceMap);
        model.setOtherServiceVidField(otherServiceVidField);

        logger.debug("*************** afterAddNewDataHis-begin ********");
        OrgStructureLongNumberChangeFacade facade = new OrgStructureLongNumberChangeFacade(model);
        // Structure versions are processed before the related entities' versions.
        facade.batchSaveAndEffectDataHis(updateOldHisDyList, newHisDyList);
        facade.batchSaveAndEffectOtherDataHis(hisDyList);
        logger.debug("*************** afterAddNewDataHis-end ********");
    }

    private void validateOldHisDyArr(List<Long> oldBoList, DynamicObject[] oldHisDyArrs) {
        // Only a completely empty result is rejected here; it logs the affected bos and stops the
        // operation.
        if (oldHisDyArrs == null || oldHisDyArrs.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis oldHisDyArr ERROR!");
            String oldBoStr = StringUtils.join(oldBoList, ",");
            logger.error("bo is:" + oldBoStr);
            throw new KDBizException(
                    ResManager.loadKDString("无可失效的数据版本！", "CommonTimeSeqAttachService_12", "hrmp-hbp-business"));
        }
    }

    private void setInvalidDynamicObject(DynamicObject oldHisDy, Long eventId, Date bsled, Date dateNow) {
        // Ends an old version: the incoming event becomes its end event, its business end date
        // becomes the incoming bsed unchanged, and its data status becomes 2.
        oldHisDy.set("lee", eventId);
        oldHisDy.set("leedt", dateNow);
        oldHisDy.set("bsled", bsled);
        oldHisDy.set("brled", dateNow);
        oldHisDy.set("brledt", System.currentTimeMillis());
        oldHisDy.set("datastatus", "2");
    }

    private void setDiscardDynamicObject(DynamicObject oldHisDy, Long eventId, Date bsled, Date dateNow) {
        // Discards an old version by recording the incoming event and time as its discard data and
        // setting data status -1.
        oldHisDy.set("de", eventId);
        oldHisDy.set("dedt", dateNow);
        oldHisDy.set("datastatus", "-1");
    }

    /**
     * 批量添加新版本数据历史子服务
     */
    protected void afterAddNewDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> hisDyList) {
        logger.debug("*************** afterAddNewDataHis-begin ********");
        // Add path: the facade is built from entity name, long-number field and handler class,
        // with no related-entity map.
        OrgStructureLongNumberChangeFacade facade =
                new OrgStructureLongNumberChangeFacade(hisServiceHelper.getEntityName(), "structlongnumber",
                        "kd.hr.hbp.business.history.service.OrgStructureLongNumberChangeService");
        facade.batchAddNewDataHis(oldHisDyList, hisDyList);
        logger.debug("*************** afterAddNewDataHis-end ********");
    }

    private Map<Long, String> getParentStructLongNumberMap(List<Long> parentIds, Map<Long, String> orgStructNumberMap,
            List<DynamicObject> hisDyList) {
        // An empty parent list yields an empty map without querying.
        if (parentIds.size() == 0) {
            return new HashMap<Long, String>();
        }
        QFilter idFilter = new QFilter(getMainEntityField(), "in", parentIds);
        QFilter statusFilter = new QFilter("datastatus", "=", "1");

        // Active history versions of the parents supply their stored long numbers.
        DynamicObject[] parentInfos = hisServiceHelper.query("structlongnumber," + getMainEntityField(),
                new QFilter[] {idFilter, statusFilter});

        // Duplicate active versions for one parent org make toMap throw IllegalStateException.
        Map<Long, String> parentStructLongNumberMap = Arrays.stream(parentInfos)
                .collect(Collectors.toMap(
                        parentInfo -> HistoryEntityUtils.getDynamicObjectFieldId(parentInfo, getMainEntityField()),
                        parentInfo -> parentInfo.getString("structlongnumber")));
        // Org-to-parent links inside the batch, used to derive parents that have no stored long
        // number yet.
        Map<Long, Long> orgParentIdMap = Arrays.stream(hisDyList.toArray(new DynamicObject[0])).collect(Collectors.toMap(
                hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField()), hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField())));
        // Only parents missing from the query results are derived; each derived value is stored so
        // later rows in the batch reuse it.
        parentIds.forEach(parentId -> {
            if (parentStructLongNumberMap.get(parentId) == null) {
                String parentStructLongNumber =
                        getParentStructLongNumber(parentId, orgParentIdMap, parentStructLongNumberMap, orgStructNumberMap, 0);
                parentStructLongNumberMap.put(parentId, parentStructLongNumber);
            }
        });
        return parentStructLongNumberMap;
    }

    /**
     * Builds an org's long number by walking up the batch's parent links until a parent with a
     * stored long number is found. Example: P has parent R stored as 1!2, and P's structnumber is
     * 5, so the result for P is 1!2!5. Intermediate results are not cached.
     */
    private String getParentStructLongNumber(Long orgId, Map<Long, Long> orgParentIdMap,
            Map<Long, String> parentStructLongNumberMap, Map<Long, String> orgStructNumberMap, int level) {
        // The walk fails after 16 nested steps, which also stops parent cycles within the batch.
        if (level > 15) {

            logger.error("max level, root structnumber can not find!");
            throw new KDBizException(ResManager.loadKDString("上下级关系有误！",
                    "OrgStructureTimeSeqAttachService_1",
                    "hrmp-hbp-business"));
        }

        Long parentId = orgParentIdMap.get(orgId);
        String structNumber = orgStructNumberMap.get(orgId);

        // An org found while walking up must be in the batch's structure-number map, otherwise the
        // chain is rejected.
        if (structNumber == null) {
            logger.error("no structnumber with orgId: " + orgId);
            throw new KDBizException(ResManager.loadKDString("上下级关系有误！",
                    "OrgStructureTimeSeqAttachService_1",
                    "hrmp-hbp-business"));
        }

        String parentStructLongNumber = parentStructLongNumberMap.get(parentId);
        // An empty stored long number counts as missing and is derived one level further up.
        if (HRStringUtils.isEmpty(parentStructLongNumber)) {
            parentStructLongNumber = getParentStructLongNumber(parentId, orgParentIdMap, parentStructLongNumberMap,
                    orgStructNumberMap, level + 1);
        }

        return parentStructLongNumber + "!" + structNumber;
    }

    private Map<Long, String> getOrgStructNumberMap(List<Long> orgIds) {
        if (orgIds.size() == 0) {
            return new HashMap<Long, String>();
        }
        // Structure numbers are read from active base-info history versions, keyed by bo.
        QFilter idFilter = new QFilter("bo", "in", orgIds);
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // This local helper shadows the inherited serviceHelper, so the query targets the
        // base-info history entity and not the current table.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getOrgBaseInfoHisEntitNumber());
        DynamicObject[] orgInfos =
                serviceHelper.query("structnumber, bo, number", new QFilter[] {idFilter, statusFilter});

        // Duplicate active versions for one bo make toMap throw IllegalStateException.
        Map<Long, String> orgStructNumberMap =
                Arrays.stream(orgInfos).collect(Collectors.toMap(orgInfo -> orgInfo.getLong("bo"),
                        orgInfo -> orgInfo.getString("structnumber")));
        return orgStructNumberMap;
    }

    private void setStructLongNumberToHisDyn(List<DynamicObject> hisDyList, Map<Long, String> parentStructLongNumberMap,
            Map<Long, String> orgStructNumberMap) {
        hisDyList.forEach(hisDyn -> {
            Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField());
            Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField());
            String structLongNumber = "";
            // Org id 100000 gets only its own structure number, with no parent prefix.
            if (orgId.equals(100000L)) {
                structLongNumber = orgStructNumberMap.get(orgId);
            } else {
                // Other orgs get the parent's long number plus "!" plus their own structure
                // number.
                structLongNumber = parentStructLongNumberMap.get(parentId) + "!" + orgStructNumberMap.get(orgId);
            }
            hisDyn.set("structlongnumber", structLongNumber);
            // Level is the number of "!"-separated segments, so 1!2!5 gives level 3.
            String[] structLongNumbers = HRStringUtils.split(structLongNumber, "!");
            hisDyn.set("level", structLongNumbers.length);
        });
    }

    /**
     * 往新版本数据里放structlongnumber长编码属性值
     */
    protected void setStructLongNumberToHisDyn(List<Long> orgIdList, List<Long> parentIdList,
            List<DynamicObject> hisDynList) {
        // Structure numbers are loaded first because deriving missing parent long numbers relies
        // on them.
        Map<Long, String> orgStructNumberMap = getOrgStructNumberMap(orgIdList);
        Map<Long, String> parentStructLongNumberMap = getParentStructLongNumberMap(parentIdList, orgStructNumberMap, hisDynList);
        setStructLongNumberToHisDyn(hisDynList, parentStructLongNumberMap, orgStructNumberMap);
    }

    @Override
    public List<Long> checkSEDataHisExists(List<DynamicObject> hisDyList) {
        // Returns a new empty list on every call, so no bo is reported as already existing.
        return new ArrayList<>();
    }

    @Override
    protected Set<String> getSpecialIgnoreKeySet() {
        // Keys excluded when history values are copied onto current-table rows in
        // saveAndEffectDataHis.
        Set<String> keySet = new HashSet<>();
        keySet.add("sortcode");
        keySet.add("fullname");
        keySet.add("longnumber");
        return keySet;
    }
}
