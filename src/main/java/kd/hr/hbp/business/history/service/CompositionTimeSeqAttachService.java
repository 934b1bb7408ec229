/*
 * Records and moves versions of business objects, each identified by bo, through a history entity
 * reached via hisServiceHelper. It mirrors the effective version into a current entity reached via
 * serviceHelper. Most public batch methods follow one path: a before hook, validation, status
 * checks against existing history rows, field stamping with one shared timestamp, history writes,
 * current-table writes, then an after hook. Validation runs through getErrorInfoByMulDy and throws
 * KDBizException with the joined messages. Rows are told apart by datastatus: the code selects "0"
 * rows as pending and "1" rows as effective, and it sets "2", "-1" or "-2" when it closes a row.
 * batchSaveAndEffectDataHis splits its input into three paths, and protected hooks let subclasses
 * act around the steps.
 */
package kd.hr.hbp.business.history.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Time-sequence variant of CompositionAttachService. Its state is the inherited helpers and the
 * isMainPart flag, and it adds only a logger of its own.
 */
public class CompositionTimeSeqAttachService extends CompositionAttachService {

    /**
     * Shared logger. Each failed check logs the entity name and the offending bo or event ids
     * before it throws.
     */
    private static Log logger = LogFactory.getLog(CompositionTimeSeqAttachService.class);

    /**
     * Adds first versions of new bos without making them effective. The rows are validated,
     * stamped with one timestamp, flagged isnewbo, saved and passed to afterAddNewBoDataHis, and
     * nothing in the current entity changes.
     */
    @Override
    public void batchAddNewBoDataHis(List<DynamicObject> hisDyList) {
        // The hook runs before validation, so it may fill fields that getErrorInfoByMulDy then
        // checks.
        beforeAddNewBoDataHis(hisDyList);
        final String errorInfo = getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // One Date is shared by all rows, so the whole batch carries identical system and history
        // times.
        final Date dateNow = new Date();
        hisDyList.forEach(hisDy -> {
            setHisField(hisDy, dateNow);
            setSysField(hisDy, dateNow);
            hisDy.set("isnewbo", "1");
        });
        hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
        afterAddNewBoDataHis(hisDyList);
    }

    /**
     * Saves new bos directly as effective versions and creates their current rows in the same
     * call, skipping the pending stage that batchAddNewBoDataHis and batchEffectBoDataHis go
     * through.
     */
    @Override
    public void batchSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {
        beforeAddNewBoDataHis(hisDyList);
        final String errorInfo = getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        checkPreparEffectDateBeforeEffectDataHis(
                hisDyList.toArray(new DynamicObject[0]));
        final Date dateNow = new Date();
        hisDyList.forEach(hisDy -> {
            setHisField(hisDy, dateNow);
            setSysField(hisDy, dateNow);
            hisDy.set("isnewbo", "1");
            // The creating event becomes the effecting event, and the effecting and real-start
            // times are all the same instant. Datastatus "1" makes the row effective at once.
            hisDy.set("ee", hisDy.getLong("ce"));
            hisDy.set("eedt", dateNow);
            hisDy.set("bred", dateNow);
            hisDy.set("bredt", dateNow.getTime());
            hisDy.set("datastatus", "1");
            // Each row gets a fresh id from genHistoryObjectInfoId before saving, replacing any id
            // the caller set.
            hisDy.set("id", genHistoryObjectInfoId());
            setActualField(hisDy, dateNow);
        });
        hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
        final DynamicObjectCollection currentCollection = new DynamicObjectCollection();
        hisDyList.forEach(hisDy -> {
            // The current row is generated from the saved history row and keyed by the bo id,
            // which links each current row to its bo's history.
            final DynamicObject currentDy = genCurrentDynamicObject(
                    this.serviceHelper.getEntityName(), hisDy);
            currentDy.set("id", hisDy.get("bo"));
            currentCollection.add(currentDy);
        });
        // When isMainPart is set, the current rows go through serviceHelper.save; otherwise they
        // are written with SaveServiceHelper.update.
        if (this.isMainPart) {
            this.serviceHelper.save(currentCollection);
        } else {
            SaveServiceHelper.update(
                    currentCollection.toArray(new DynamicObject[currentCollection.size()]));
        }
        afterSaveAndEffectBoDataHis(hisDyList);
    }

    /**
     * Replaces the effective version of existing bos. After the same validation and effective-date
     * check, saveAndEffectDataHis with operate "-1" marks each old effective row discarded rather
     * than invalid, saves the inputs as effective and refreshes the current rows.
     */
    @Override
    public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDyList) {
        beforeSaveAndEffectDataHis(hisDyList);
        final String errorInfo = getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        checkPreparEffectDateBeforeEffectDataHis(
                hisDyList.toArray(new DynamicObject[0]));
        saveAndEffectDataHis(hisDyList, "-1");
    }

    /**
     * Adds a further version to existing bos without making it effective. It refuses when any bo
     * already has a datastatus "0" row and needs at least one effective row among the bos. It then
     * clears islastversion on those effective rows and saves the inputs with isnewbo false.
     */
    @Override
    public void batchAddNewDataHis(List<DynamicObject> hisDyList) {
        beforeAddNewDataHis(hisDyList);
        final String errorInfo = getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        final List<Long> schBoList = checkSEDataHisExists(hisDyList);
        // checkSEDataHisExists returns null rather than an empty list when nothing is pending, so
        // both cases are tested.
        if (schBoList != null && schBoList.size() > 0) {
            logger.error(this.hisServiceHelper.getEntityName()
                    + " batchAddNewDataHis checkSEDataHisExists ERROR!");
            final String boIdStr = StringUtils.join(schBoList.toArray(), ",");
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("已存在待生效的数据版本！",
                    "CommonTimeSeqAttachService_5", "hrmp-hbp-business"));
        }
        final List<Long> boList = hisDyList.stream().map(hisDy -> hisDy.getLong("bo"))
                .collect(Collectors.toList());
        final QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
        final QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(dataStatusFilter);
        final DynamicObject[] oldHisDyArr =
                this.hisServiceHelper.loadDynamicObjectArray(new QFilter[] {oldHisDyFilter});
        // Only an entirely empty result fails. A batch where some bos have effective rows and
        // others have none passes this check.
        if (oldHisDyArr == null || oldHisDyArr.length == 0) {
            logger.error(this.hisServiceHelper.getEntityName()
                    + " batchAddNewDataHis oldHisDyArr ERROR!");
            final String boIdStr = StringUtils.join(boList.toArray(), ",");
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                    "AbstractTimeSeqAttachService_1", "hrmp-hbp-business"));
        }
        // The old rows are written first, and the new rows are saved afterwards in a separate
        // call.
        Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
            oldHisDy.set("islastversion", false);
        });
        this.hisServiceHelper.update(oldHisDyArr);
        final Date dateNow = new Date();
        hisDyList.forEach(hisDy -> {
            setHisField(hisDy, dateNow);
            setSysField(hisDy, dateNow);
            hisDy.set("isnewbo", false);
        });
        this.hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
        afterAddNewDataHis(hisDyList);
    }

    /**
     * Discards new-bo versions created by the given events. Every row with ce in eventIds and
     * isnewbo true is set to datastatus "-1" whatever its current status, so pending and effective
     * first versions alike are discarded. It throws when no such row exists.
     */
    @Override
    public void batchDiscardBoDataHis(List<Long> eventIds) {
        final QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
        final QFilter boFilter = new QFilter("isnewbo", "=", true);
        newHisDyFilter.and(boFilter);
        final DynamicObject[] newHisDyArr = this.hisServiceHelper
                .loadDynamicObjectArray(new QFilter[] {newHisDyFilter});
        if (newHisDyArr == null || newHisDyArr.length == 0) {
            logger.error(this.hisServiceHelper.getEntityName()
                    + " batchDiscardBoDataHis newHisDyArr ERROR!");
            final String eventStr = StringUtils.join(eventIds.toArray(), ",");
            logger.error("eventId in:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("无可废弃的新bo的数据版本！",
                    "CommonTimeSeqAttachService_7", "hrmp-hbp-business"));
        }
        Arrays.stream(newHisDyArr).forEach(newHisDy -> {
            newHisDy.set("datastatus", "-1");
        });
        this.hisServiceHelper.update(newHisDyArr);
        afterDiscardBoDataHis(eventIds);
    }

    @Override
    public void batchDiscardDataHis(List<Long> eventIds) {
        final QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
        // Discards the versions created by these events that were not new bos. The effective
        // versions of the same bos are then the last version again.
        final QFilter boFilter = new QFilter("isnewbo", "=", false);
        newHisDyFilter.and(boFilter);
        final DynamicObject[] newHisDyArr = this.hisServiceHelper
                .loadDynamicObjectArray(new QFilter[] {newHisDyFilter});
        if (newHisDyArr == null || newHisDyArr.length == 0) {
            logger.error(this.hisServiceHelper.getEntityName()
                    + " batchDiscardDataHis newHisDyArr ERROR!");
            final String eventStr = StringUtils.join(eventIds.toArray(), ",");
            logger.error("eventId in:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("无可废弃的数据版本！",
                    "CommonTimeSeqAttachService_8", "hrmp-hbp-business"));
        }
        Arrays.stream(newHisDyArr).forEach(newHisDy -> {
            newHisDy.set("datastatus", "-1");
        });
        this.hisServiceHelper.update(newHisDyArr);
        // The bos are taken from the rows just discarded, so a bo comes back into last-version
        // state only if one of its rows was discarded.
        final List<Long> boList = Arrays.stream(newHisDyArr).map(newHisDy -> {
            return newHisDy.getLong("bo");
        }).collect(Collectors.toList());
        final QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
        final QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(datastatusFilter);
        final DynamicObject[] oldHisDyArr = this.hisServiceHelper
                .loadDynamicObjectArray(new QFilter[] {oldHisDyFilter});
        // This check follows the first update, so the discard has already been passed to
        // hisServiceHelper.update when it throws.
        if (oldHisDyArr == null || oldHisDyArr.length == 0) {
            logger.error(this.hisServiceHelper.getEntityName()
                    + " batchDiscardDataHis oldHisDyArr ERROR!");
            final String eventStr = StringUtils.join(eventIds.toArray(), ",");
            final String boStr = StringUtils.join(boList.toArray(), ",");
            logger.error("eventId in:" + eventStr + ",bo in:" + boStr);
            throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                    "CommonTimeSeqAttachService_6", "hrmp-hbp-business"));
        }
        Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
            oldHisDy.set("islastversion", true);
        });
        this.hisServiceHelper.update(oldHisDyArr);
        afterDiscardDataHis(eventIds);
    }

    /**
     * Makes pending new-bo versions effective. Rows with ce in eventIds, isnewbo true and
     * datastatus "0" become "1" with ee set to ce, and current rows keyed by bo are generated from
     * them. An event without such rows is passed over as long as some other event in the list
     * yields one.
     */
    @Override
    public void batchEffectBoDataHis(List<Long> eventIds) {
        final QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
        final QFilter boFilter = new QFilter("isnewbo", "=", true);
        newHisDyFilter.and(boFilter);
        final QFilter seFilter = new QFilter("datastatus", "=", "0");
        newHisDyFilter.and(seFilter);
        final DynamicObject[] newHisDyArr = this.hisServiceHelper
                .loadDynamicObjectArray(new QFilter[] {newHisDyFilter});
        if (newHisDyArr == null || newHisDyArr.length == 0) {
            logger.error(this.hisServiceHelper.getEntityName()
                    + " batchEffectBoDataHis newHisDyArr ERROR!");
            final String eventStr = StringUtils.join(eventIds.toArray(), ",");
            logger.error("eventId is:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("不存在可生效的新bo的数据版本！",
                    "CommonTimeSeqAttachService_9", "hrmp-hbp-business"));
        }
        // The hook sees the loaded rows before the effective-date check and before any field is
        // changed.
        beforeEffectBoDataHis(newHisDyArr);
        checkPreparEffectDateBeforeEffectDataHis(newHisDyArr);
        final Date dateNow = new Date();
        Arrays.stream(newHisDyArr).forEach(newHisDy -> {
            newHisDy.set("ee", newHisDy.getLong("ce"));
            newHisDy.set("eedt", dateNow);
            newHisDy.set("datastatus", "1");
            setActualField(newHisDy, dateNow);
        });
        this.hisServiceHelper.update(newHisDyArr);
        final DynamicObjectCollection currentCollection = new DynamicObjectCollection();
        Arrays.stream(newHisDyArr).forEach(newHisDy -> {
            final long bo = newHisDy.getLong("bo");
            final DynamicObject currentDy =
                    genCurrentDynamicObject(this.serviceHelper.getEntityName(), newHisDy);
            currentDy.set("id", bo);
            currentCollection.add(currentDy);
        });
        // isMainPart chooses serviceHelper.save for the generated rows; otherwise
        // serviceHelper.update writes them.
        if (this.isMainPart) {
            this.serviceHelper.save(currentCollection);
        } else {
            this.serviceHelper.update(
                    currentCollection.toArray(new DynamicObject[currentCollection.size()]));
        }
        afterEffectBoDataHis(eventIds);
    }

    /**
     * Routes each input by comparing it with the history row that OrgHistoryHelper returns for its
     * bo and bsed. A returned row with datastatus "1" and bsed time 1000, against an input bsed
     * time 2000, goes to saveAndEffectDataHis with "2". An equal bsed time, or any status other
     * than "1", goes to modifyDataHis. No returned row sends the input to modifyNewBoDataHis.
     */
    @Override
    public void batchSaveAndEffectDataHis(List<DynamicObject> hisDyList) {
        beforeSaveAndEffectDataHis(hisDyList);
        final String errorInfo = getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // boList keeps input order, while both maps keep one row per bo. A bo given twice is
        // therefore routed twice, both times with the later row.
        final List<Long> boList = new ArrayList<>();
        final Map<Long, Date> bsedMap = new HashMap<>();
        final Map<Long, DynamicObject> hisDynMap = new HashMap<>();
        hisDyList.forEach(hisDyn -> {
            final Long bo = hisDyn.getLong("bo");
            final Date date = hisDyn.getDate("bsed");
            boList.add(bo);
            bsedMap.put(bo, date);
            hisDynMap.put(bo, hisDyn);
        });
        // OrgHistoryHelper is built with null arguments, and only its lookup by bo and bsed is
        // used here.
        final OrgHistoryHelper orgServiceHelper = new OrgHistoryHelper(null, null);
        final Map<Long, DynamicObject> dynMap =
                orgServiceHelper.getHistoryDatasByBoWithBsed(this.hisServiceHelper.getEntityName(),
                        boList, bsedMap);
        final List<DynamicObject> saveAndNewDataHisList = new ArrayList<>();
        final List<DynamicObject> modifyDataHisList = new ArrayList<>();
        final List<DynamicObject> modifyNewBoDataHisList = new ArrayList<>();
        boList.forEach(bo -> {
            final DynamicObject oldDyn = dynMap.get(bo);
            if (oldDyn != null) {
                final Date oldBsed = oldDyn.getDate("bsed");
                final Date bsed = hisDynMap.get(bo).getDate("bsed");
                // The dates are compared as millisecond values. Long.equals compares values,
                // unlike == on boxed Long.
                final Long oldBsedTime = oldBsed.getTime();
                final Long bsedTime = bsed.getTime();
                if (HRStringUtils.equals("1", oldDyn.getString("datastatus"))
                        && !oldBsedTime.equals(bsedTime)) {
                    saveAndNewDataHisList.add(hisDynMap.get(bo));
                } else {
                    modifyDataHisList.add(hisDynMap.get(bo));
                }
            } else {
                modifyNewBoDataHisList.add(hisDynMap.get(bo));
            }
        });
        // The three groups run in this order, each with its own writes, so a failure in a later
        // group comes after the earlier groups' writes were issued.
        if (saveAndNewDataHisList.size() > 0) {
            saveAndEffectDataHis(saveAndNewDataHisList, "2");
        }
        if (modifyDataHisList.size() > 0) {
            modifyDataHis(modifyDataHisList, dynMap);
        }
        if (modifyNewBoDataHisList.size() > 0) {
            modifyNewBoDataHis(modifyNewBoDataHisList);
        }
    }

    /**
     * Closes each bo's effective version and saves the input as the new effective one. operate "2"
     * invalidates the old row through setInvalidDynamicObject, "-1" discards it through
     * setDiscardDynamicObject, and other values only stamp the modifier fields. Every bo needs no
     * pending row, at least one effective row and an existing current row, or KDBizException is
     * thrown before any write.
     */
    private void saveAndEffectDataHis(List<DynamicObject> hisDyList, String operate) {
        // 1. 校验　待生效　数据
        final List<Long> schBoList = checkSEDataHisExists(hisDyList);
        checkPreparEffectDateBeforeEffectDataHis(hisDyList.toArray(new DynamicObject[0]));
        if (schBoList != null && schBoList.size() > 0) {
            logger.error(this.hisServiceHelper.getEntityName()
                    + " batchSaveAndEffectDataHis checkSEDataHisExists ERROR!");
            final String boIdStr = StringUtils.join(schBoList.toArray(), ",");
            logger.error("bo is:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("已存在待生效的数据版本！",
                    "CommonTimeSeqAttachService_5", "hrmp-hbp-business"));
        }
        // 2. 获取　旧的数据版本
        final List<Long> oldBoList = hisDyList.stream().map(hisDy1 -> {
            return hisDy1.getLong("bo");
        }).collect(Collectors.toList());
        final QFilter oldHisDyFilter = new QFilter("bo", "in", oldBoList);
        final QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(dataStatusFilter);
        final DynamicObject[] oldHisDyArr =
                this.hisServiceHelper.loadDynamicObjectArray(new QFilter[] {oldHisDyFilter});
        // validateOldHisDyArr rejects an empty result, and checkBoList then finds bos still
        // missing. Bos [5, 6] with an effective row only for 5 pass the first check and fail the
        // second on 6.
        validateOldHisDyArr(oldBoList, oldHisDyArr);
        checkBoList(oldBoList, oldHisDyArr, "bo",
                ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                        "CommonTimeSeqAttachService_6", "hrmp-hbp-business"));
        // The hook receives the old effective rows after all history checks and before their
        // fields are changed.
        beforeLoseEffectDataHis(oldHisDyArr);
        // Collectors.toMap throws IllegalStateException on a repeated key, so each bo may appear
        // only once in hisDyList.
        final Map<Long, DynamicObject> boHisDyMap = hisDyList.stream()
                .collect(Collectors.toMap(hisDy1 -> hisDy1.getLong("bo"), Function.identity()));
        final QFilter idFilter = new QFilter("id", "in", oldBoList);
        final DynamicObject[] currentDyArr =
                this.serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
        if (currentDyArr == null || currentDyArr.length == 0) {
            logger.error(this.hisServiceHelper.getEntityName()
                    + " batchSaveAndEffectDataHis currentDyArr ERROR!");
            final String oldBoStr = StringUtils.join(oldBoList, ",");
            logger.error("bo is:" + oldBoStr);
            throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                    "CommonTimeSeqAttachService_11", "hrmp-hbp-business"));
        }
        checkBoList(oldBoList, currentDyArr, "id",
                ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                        "CommonTimeSeqAttachService_11", "hrmp-hbp-business"));
        final Date dateNow = new Date();
        // Maps each bo to the new row's creating event. That value becomes the old row's
        // last-modifying event, the same value as eventId below.
        final Map<Long, Long> boCeNewHisDyMap = Arrays.stream(hisDyList.toArray(new DynamicObject[0]))
                .collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"),
                        newHisDy -> newHisDy.getLong("ce")));
        for (final DynamicObject oldHisDy : oldHisDyArr) {
            final long bo = oldHisDy.getLong("bo");
            final DynamicObject hisDy = boHisDyMap.get(bo);
            final Date newBsed = hisDy.getDate("bsed");
            final long eventId = hisDy.getLong("ce");
            oldHisDy.set("lme", boCeNewHisDyMap.get(oldHisDy.getLong("bo")));
            oldHisDy.set("lmedt", dateNow);
            // For "2", the new row's bsed becomes the old row's bsled, so the old version ends
            // where the new one begins.
            if (HRStringUtils.equals(operate, "2")) {
                setInvalidDynamicObject(oldHisDy, eventId, newBsed, dateNow);
            } else if (HRStringUtils.equals(operate, "-1")) {
                setDiscardDynamicObject(oldHisDy, eventId, newBsed, dateNow);
            }
            setModifyField(oldHisDy, dateNow);
        }
        this.hisServiceHelper.update(oldHisDyArr);
        // New rows get fresh ids, isnewbo "0", ee from ce and datastatus "1", all stamped with the
        // same dateNow used on the old rows.
        for (final DynamicObject hisDy : hisDyList) {
            setHisField(hisDy, dateNow);
            setSysField(hisDy, dateNow);
            hisDy.set("isnewbo", "0");
            hisDy.set("ee", hisDy.getLong("ce"));
            hisDy.set("eedt", dateNow);
            hisDy.set("datastatus", "1");
            hisDy.set("id", genHistoryObjectInfoId());
            setActualField(hisDy, dateNow);
        }
        this.hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
        // Each current row is overwritten with values generated from the new history row, except
        // keys in getSpecialIgnoreKeySet. Its id is then reset to the bo so the copy cannot change
        // it.
        Arrays.stream(currentDyArr).forEach(currentDy -> {
            final long id = currentDy.getLong("id");
            final DynamicObject hisDy = boHisDyMap.get(id);
            final DynamicObject newDy =
                    genCurrentDynamicObject(this.serviceHelper.getEntityName(), hisDy);
            HRDynamicObjectUtils.copy(newDy, currentDy, getSpecialIgnoreKeySet());
            currentDy.set("id", id);
        });
        this.serviceHelper.update(currentDyArr);
        afterSaveAndEffectDataHis(hisDyList);
    }

    /**
     * Returns at once for a non-empty result and throws when the effective-row query found
     * nothing.
     */
    private void validateOldHisDyArr(List<Long> oldBoList, DynamicObject[] oldHisDyArr) {
        if (oldHisDyArr != null && oldHisDyArr.length != 0) {
            return;
        } else {
            logger.error(this.hisServiceHelper.getEntityName()
                    + " batchSaveAndEffectDataHis oldHisDyArr ERROR!");
            final String oldBoStr = StringUtils.join(oldBoList, ",");
            logger.error("bo is:" + oldBoStr);
            throw new KDBizException(ResManager.loadKDString("无可失效的数据版本！",
                    "CommonTimeSeqAttachService_12", "hrmp-hbp-business"));
        }
    }

    /**
     * Closes a version as invalid: it records the ending event and time, bsled as the business end
     * date, real end times and datastatus "2". brledt reads the clock again, so it can be a few
     * milliseconds after dateNow.
     */
    private void setInvalidDynamicObject(DynamicObject oldHisDy, Long eventId, Date bsled,
                                         Date dateNow) {
        oldHisDy.set("lee", eventId);
        oldHisDy.set("leedt", dateNow);
        oldHisDy.set("bsled", bsled);
        oldHisDy.set("brled", dateNow);
        oldHisDy.set("brledt", System.currentTimeMillis());
        oldHisDy.set("datastatus", "2");
    }

    /**
     * Marks a version discarded with the discarding event and time, leaving its business end date
     * as it was.
     */
    private void setDiscardDynamicObject(DynamicObject oldHisDy, Long eventId, Date bsled,
                                         Date dateNow) {
        oldHisDy.set("de", eventId);
        oldHisDy.set("dedt", dateNow);
        oldHisDy.set("datastatus", "-1");
    }

    /**
     * 将生效日期相同的数据进行修改，将生效日期不同的数据查出来进行修改
     */
    private void modifyDataHis(List<DynamicObject> modifyDataHisList,
                               Map<Long, DynamicObject> oldHisDynMap) {
        // Edits the history version found for each bo at the input's bsed. Take an old row with
        // bsed 100, bsled 900 and status "1", and an input with bsed 500. A copy of the old row
        // with a new id and bsled 500 is saved, and the old row is set to "-2". The input is saved
        // with bsed 500, bsled 900, status "1" and isnewbo false, then copied into the current
        // row. With an input bsed of 100, no copy is made and the input keeps the old isnewbo.
        final List<DynamicObject> oldHisDynList = new ArrayList<>();
        final List<DynamicObject> oldHisDynCopyList = new ArrayList<>();
        final MainEntityType mainEntityType =
                MetadataServiceHelper.getDataEntityType(this.hisServiceHelper.getEntityName());
        final Date dateNow = new Date();
        final List<Long> boList = Lists.newArrayListWithExpectedSize(modifyDataHisList.size());
        final Map<Long, DynamicObject> newDynMap =
                Maps.newHashMapWithExpectedSize(modifyDataHisList.size());
        // 初始化忽略字段
        final Set<String> ignoreKeys = Sets.newHashSetWithExpectedSize(3);
        ignoreKeys.add("creator");
        ignoreKeys.add("createtime");
        modifyDataHisList.forEach(modifyDataHis -> {
            final Long bo = modifyDataHis.getLong("bo");
            final Long ce = modifyDataHis.getLong("ce");
            final Date bsed = modifyDataHis.getDate("bsed");
            // oldHisDynMap comes from batchSaveAndEffectDataHis and holds a row for every bo
            // routed here.
            final DynamicObject oldHisDyn = oldHisDynMap.get(bo);
            /* 历史数据 */
            final Date oldBsled = oldHisDyn.getDate("bsled");
            final Date oldBsed = oldHisDyn.getDate("bsed");
            final Long lee = oldHisDyn.getLong("lee");
            final Date leeDt = oldHisDyn.getDate("leedt");
            final String status = oldHisDyn.getString("datastatus");
            final Long oldBsedTime = oldBsed.getTime();
            final Long bsedTime = bsed.getTime();

            /* 当生效日期不同，将数据复制出来 */
            if (!oldBsedTime.equals(bsedTime)) {
                final DynamicObject oldHisDynCopy =
                        new DynamicObject(mainEntityType);
                HRDynamicObjectUtils.copy(oldHisDyn, oldHisDynCopy, ignoreKeys);
                // The copy gets its own id, so it is saved as an extra row beside the old one,
                // covering the span from the old bsed to the input's bsed.
                oldHisDynCopy.set("id", genHistoryObjectInfoId());
                // 修改人事件
                oldHisDynCopy.set("lme", ce);
                // 失效日期
                oldHisDynCopy.set("bsled", bsed);
                setSysField(oldHisDynCopy, dateNow);
                oldHisDynCopyList.add(oldHisDynCopy);
            }

            // "-2" takes the replaced row out of the "0", "1" and "2" statuses that the
            // status-filtered queries in this class select.
            oldHisDyn.set("datastatus", "-2");
            // 修改人事件
            oldHisDyn.set("lme", ce);
            setModifyField(oldHisDyn, dateNow);
            oldHisDynList.add(oldHisDyn);

            // 设置一些字段的默认值
            setHisField(modifyDataHis, dateNow);
            setSysField(modifyDataHis, dateNow);
            setActualField(modifyDataHis, dateNow);

            /* 设置需要修改的数据的原值 */
            modifyDataHis.set("bsled", oldBsled);
            modifyDataHis.set("lee", lee);
            modifyDataHis.set("leedt", leeDt);
            modifyDataHis.set("datastatus", status);
            modifyDataHis.set("brled", oldHisDyn.get("brled"));
            modifyDataHis.set("brledt", oldHisDyn.get("brledt"));
            /* 修改bo类型 比较的两个生效日期，确定是否新版本 */
            if (oldBsedTime.equals(bsedTime)) {
                modifyDataHis.set("isnewbo", oldHisDyn.get("isnewbo"));
            } else {
                modifyDataHis.set("isnewbo", false);
            }
            // Only inputs whose inherited status is "1" update the current table; the others
            // change history only.
            if (HRStringUtils.equals("1", status)) {
                boList.add(bo);
                newDynMap.put(bo, modifyDataHis);
            }
        });
        // Copies, replaced rows and inputs are saved in that order through three separate save
        // calls.
        this.hisServiceHelper.save(oldHisDynCopyList.toArray(new DynamicObject[0]));
        this.hisServiceHelper.save(oldHisDynList.toArray(new DynamicObject[0]));
        this.hisServiceHelper.save(modifyDataHisList.toArray(new DynamicObject[0]));
        final QFilter idFilter = new QFilter("id", "in", boList);
        final DynamicObject[] currentDyArr =
                this.serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
        // The emptiness check applies only when some bo needs a current row, so it is skipped when
        // no input inherited status "1".
        if (boList.size() > 0 && (currentDyArr == null || currentDyArr.length == 0)) {
            logger.error(this.hisServiceHelper.getEntityName()
                    + " batchSaveAndEffectDataHis currentDyArr ERROR!");
            final String oldBoStr = StringUtils.join(boList, ",");
            logger.error("bo is:" + oldBoStr);
            throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                    "CommonTimeSeqAttachService_11", "hrmp-hbp-business"));
        }
        checkBoList(boList, currentDyArr, "id",
                ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                        "CommonTimeSeqAttachService_11", "hrmp-hbp-business"));
        final List<DynamicObject> modifyDynList = new ArrayList<>();
        Arrays.stream(currentDyArr).forEach(currentDy -> {
            final long id = currentDy.getLong("id");
            final DynamicObject hisDy = newDynMap.get(id);
            modifyDynList.add(hisDy);
            final DynamicObject newDy =
                    genCurrentDynamicObject(this.serviceHelper.getEntityName(), hisDy);
            HRDynamicObjectUtils.copy(newDy, currentDy, getSpecialIgnoreKeySet());
            currentDy.set("id", id);
        });
        this.serviceHelper.update(currentDyArr);
        // The after hook receives only the inputs that reached the current table, not the whole
        // list.
        afterSaveAndEffectDataHis(modifyDynList);
    }

    /**
     * 修改批次的bo的数据信息
     */
    protected void modifyNewBoDataHis(List<DynamicObject> modifyNewBoDataHisList) {
        // Writes each input as a closed version that ends where the bo's existing version starts.
        // The first loaded row with datastatus "1" or "2" loses its isnewbo flag. The input
        // becomes datastatus "2", islastversion false and isnewbo true, with bsled set to that
        // row's bsed. That row's ce becomes its modifier and ending event, and that row's bsed
        // becomes their times.
        final List<Long> boList =
                Lists.newArrayListWithExpectedSize(modifyNewBoDataHisList.size());
        final Map<Long, DynamicObject> dataHisMap =
                Maps.newHashMapWithExpectedSize(modifyNewBoDataHisList.size());
        modifyNewBoDataHisList.forEach(modifyNewBoData -> {
            final Long bo = modifyNewBoData.getLong("bo");
            boList.add(bo);
            dataHisMap.put(bo, modifyNewBoData);
        });
        // Returns before querying when the list is empty.
        if (boList.size() == 0) {
            return;
        }
        // 1.1 获取bo对应的old数据
        final QFilter boFilter = new QFilter("bo", "in", boList);
        final QFilter statusFilter = new QFilter("datastatus", "in", new String[] {"1", "2"});
        final DynamicObject[] oldBoDatas =
                this.hisServiceHelper.loadDynamicObjectArray(new QFilter[] {boFilter, statusFilter});
        final Date dateNow = new Date();
        final List<DynamicObject> newDataHisList =
                Lists.newArrayListWithExpectedSize(modifyNewBoDataHisList.size());
        // 1.2 替换bo的数据
        final List<Long> oldBoList =
                Lists.newArrayListWithExpectedSize(modifyNewBoDataHisList.size());
        // oldBoList keeps one row per bo, so only the first row the query returns for a bo is
        // paired with the input. Later rows of the same bo are left as loaded.
        Arrays.stream(oldBoDatas).forEach(oldBoData -> {
            final Long oldBo = oldBoData.getLong("bo");
            if (!oldBoList.contains(oldBo)) {
                oldBoList.add(oldBo);
                // 旧数据的创建事件id
                final Long oldCe = oldBoData.getLong("ce");
                // 旧数据的生效日期
                final Date oldBsed = oldBoData.getDate("bsed");
                // 旧数据不是最新的
                oldBoData.set("isnewbo", Boolean.FALSE);
                // 新的数据
                final DynamicObject modifyNewBoData = dataHisMap.get(oldBo);
                // 设置一些字段的默认值
                setHisField(modifyNewBoData, dateNow);
                setSysField(modifyNewBoData, dateNow);
                setActualField(modifyNewBoData, dateNow);
                // 新数据不是最新版本
                modifyNewBoData.set("islastversion", Boolean.FALSE);
                // 设置失效日期
                modifyNewBoData.set("bsled", oldBsed);
                // 修改人事件id
                modifyNewBoData.set("lme", oldCe);
                // 最后修改日期
                modifyNewBoData.set("lmedt", oldBsed);
                // 失效事件
                modifyNewBoData.set("lee", oldCe);
                // 失效日期
                modifyNewBoData.set("leedt", oldBsed);
                // 设置实际记录失效日期
                modifyNewBoData.set("brled", dateNow);
                modifyNewBoData.set("brledt", dateNow.getTime());
                modifyNewBoData.set("isnewbo", Boolean.TRUE);
                modifyNewBoData.set("datastatus", "2");

                newDataHisList.add(modifyNewBoData);
            }
        });
        // Every loaded row is written back, including unchanged ones. An input whose bo returned
        // no row is not added to newDataHisList.
        this.hisServiceHelper.update(oldBoDatas);
        this.hisServiceHelper.save(newDataHisList.toArray(new DynamicObject[0]));
    }

    /**
     * 检查原始数据中bo和当前表的数据是否相同
     */
    protected void checkBoList(List<Long> oldBoList, DynamicObject[] currentDyArr,
                               String fieldName, String errorMessage) {
        // Compares by value with contains, so order and repeats in either list do not matter. Bos
        // [1, 2, 3] against rows with 1 and 3 fail on 2 and log "bo in:2", and extra rows are
        // ignored.
        final List<Long> currentIdList = Arrays.stream(currentDyArr).map(currentDy -> {
            return currentDy.getLong(fieldName);
        }).collect(Collectors.toList());
        final List<Long> diffIdAndBo = oldBoList.stream()
                .filter(bo -> !currentIdList.contains(bo)).collect(Collectors.toList());
        if (diffIdAndBo != null && diffIdAndBo.size() > 0) {
            logger.error(
                    this.hisServiceHelper.getEntityName() + " checkBoList currentDyArr ERROR!");
            final String boIdStr = StringUtils.join(diffIdAndBo.toArray(), ",");
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(errorMessage);
        }
    }

    @Override
    public List<Long> checkSEDataHisExists(List<DynamicObject> hisDyList) {
        // Looks up the input bos' rows with datastatus "0", which other methods reject as already
        // pending. The result may repeat a bo that has several such rows.
        final List<Long> boList = hisDyList.stream().map(hisDy -> {
            return hisDy.getLong("bo");
        }).collect(Collectors.toList());
        final QFilter scheduleEffectFilter = new QFilter("datastatus", "=", "0");
        final QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
        final DynamicObjectCollection scheDyColl =
                this.hisServiceHelper.queryOriginalCollection("bo",
                        new QFilter[] {scheduleEffectFilter, oldHisDyFilter});
        if (scheDyColl == null || scheDyColl.size() == 0) {
            return null;
        }
        return scheDyColl.stream().map(hisDy -> {
            return hisDy.getLong("bo");
        }).collect(Collectors.toList());
    }

    /**
     * 校验每个数据信息
     */
    protected String getErrorInfoByMulDy(List<DynamicObject> hisDyList) {
        // Collects all messages and numbers them from zero, one per line. An empty list plus one
        // business error yields "(0)" with the empty-data message, then "(1)" with the business
        // message. An empty string means the input passed.
        final List<String> errorInfoList = new ArrayList<String>();
        if (hisDyList != null && hisDyList.size() != 0) {
            validateHisDyList(hisDyList, errorInfoList);
            // Despite its name, this list holds the distinct entity type names, and more than one
            // means mixed entities.
            final List<String> repeatData =
                    hisDyList.stream().map(dy -> dy.getDynamicObjectType().getName()).distinct()
                            .collect(Collectors.toList());
            if (repeatData.size() != 1) {
                errorInfoList.add(ResManager.loadKDString("所有历史数据必须来自同一实体！",
                        "CommonTimeSeqAttachService_4", "hrmp-hbp-business"));
            }
        } else {
            errorInfoList.add(ResManager.loadKDString("数据不能为空！",
                    "CommonTimeSeqAttachService_0", "hrmp-hbp-business"));
        }
        final StringBuilder errorInfo = new StringBuilder();
        // getBizErrorInfo is called even when hisDyList is null or empty, and its messages follow
        // the built-in ones.
        final List<String> bizErrorInfoList = getBizErrorInfo(hisDyList);
        if (bizErrorInfoList != null && bizErrorInfoList.size() > 0) {
            errorInfoList.addAll(bizErrorInfoList);
        }
        if (errorInfoList.size() > 0) {
            final int size = errorInfoList.size();
            for (int i = 0; i < size; i++) {
                errorInfo.append("(").append(i).append(")").append(errorInfoList.get(i))
                        .append("\n");
            }
        }
        return errorInfo.toString();
    }

    /**
     * Stops at the first failing row and field, so at most one of the three messages is added
     * however many rows are bad. bo and ce are checked against zero, bsed against null.
     */
    private void validateHisDyList(List<DynamicObject> hisDyList, final List<String> errorInfoList) {
        for (final DynamicObject hisDy : hisDyList) {
            if (hisDy.getLong("bo") == 0L) {
                errorInfoList.add(ResManager.loadKDString("所有数据版本对应的业务版本不能为空！",
                        "CommonTimeSeqAttachService_1", "hrmp-hbp-business"));
                break;
            }
            if (hisDy.getLong("ce") == 0L) {
                errorInfoList.add(ResManager.loadKDString("所有数据版本创建事务不能为空！",
                        "CommonTimeSeqAttachService_2", "hrmp-hbp-business"));
                break;
            }
            if (hisDy.getDate("bsed") == null) {
                errorInfoList.add(ResManager.loadKDString("所有数据版本的生效日期不能为空！",
                        "CommonTimeSeqAttachService_3", "hrmp-hbp-business"));
                break;
            }
        }
    }

    /**
     * Empty extension point that batchAddNewBoDataHis and batchSaveAndEffectBoDataHis run first,
     * before validation.
     */
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {

    }

    /**
     * Empty extension point that batchAddNewDataHis runs before validation.
     */
    protected void beforeAddNewDataHis(List<DynamicObject> hisDyList) {

    }

    @Override
    public void batchEffectDataHis(List<Long> eventIds) {

    }

    /**
     * Empty extension point given the loaded pending new-bo rows in batchEffectBoDataHis.
     */
    protected void beforeEffectBoDataHis(DynamicObject[] hisDyArr) {

    }

    /**
     * Empty extension point given the effective rows about to be closed in saveAndEffectDataHis.
     */
    protected void beforeLoseEffectDataHis(DynamicObject[] hisDyArr) {

    }

    /**
     * Empty extension point that batchModifyAndEffectBoDatas and batchSaveAndEffectDataHis run
     * first.
     */
    protected void beforeSaveAndEffectDataHis(List<DynamicObject> hisDyCol) {

    }

    /**
     * Empty extension point run after the new-bo rows are saved by batchAddNewBoDataHis.
     */
    protected void afterAddNewBoDataHis(List<DynamicObject> hisDyList) {

    }

    /**
     * Empty extension point run after batchAddNewDataHis saved the new rows.
     */
    protected void afterAddNewDataHis(List<DynamicObject> hisDyList) {

    }

    /**
     * Empty extension point given the event ids after batchEffectBoDataHis wrote history and
     * current rows.
     */
    protected void afterEffectBoDataHis(List<Long> eventIds) {

    }

    protected void afterEffectDataHiss(List<Long> eventIds) {

    }

    /**
     * Empty extension point run after batchSaveAndEffectBoDataHis wrote the current rows.
     */
    protected void afterSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {

    }

    /**
     * Empty extension point given the inputs that updated the current table in
     * saveAndEffectDataHis or modifyDataHis.
     */
    protected void afterSaveAndEffectDataHis(List<DynamicObject> hisDyList) {

    }

    /**
     * Empty extension point given the event ids after batchDiscardBoDataHis updated the rows.
     */
    protected void afterDiscardBoDataHis(List<Long> eventIds) {

    }

    /**
     * Empty extension point given the event ids after batchDiscardDataHis restored islastversion.
     */
    protected void afterDiscardDataHis(List<Long> eventIds) {

    }

}
