/*
 * Keeps time-sequenced versions of business objects in a history table and mirrors the effective
 * version into a current table. Each history row carries a bo, a creating event ce, a business
 * start date bsed and a datastatus code, and the current row for a bo uses that bo as its id. The
 * public batch methods add, effect, discard or modify versions; those taking a list of rows first
 * run a subclass hook and getErrorInfoByMulDy, and throw KDBizException before any write if a
 * message comes back. History rows are written through the inherited hisServiceHelper and current
 * rows through serviceHelper; when the current table is touched, it is written last. Subclasses
 * change behaviour through the empty before* hooks and getCopyIgnoreKeySet.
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
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 按时间轴的历史数据附属服务。
 * <p>
 * 按时间方式存储数据的历史数据的附属操作。
 * </p>
 */
public class CommonTimeSeqAttachService extends AbstractAttachService{

    /**
     * Shared by all methods; most failure branches log the entity name and the offending bo or
     * event ids here just before throwing KDBizException.
     */
    private static Log logger = LogFactory.getLog(CommonTimeSeqAttachService.class);

    /**
     * 新增BO轴上的历史数据（isnewbo=true）。
     * @param hisDyList
     * @see #getErrorInfoByMulDy(List) 基础校验
     * @see #getBizErrorInfo(List) 高级校验
     */
    @Override
    public void batchAddNewBoDataHis(List<DynamicObject> hisDyList) {
        // The hook runs before validation, so a subclass can fill bo, ce or bsed and the checks
        // see its values.
        beforeAddNewBoDataHis(hisDyList); // 前置函数
        // 校验
        String errorInfo = getErrorInfoByMulDy(hisDyList);
        // getErrorInfoByMulDy returns an empty string when nothing is wrong; any text aborts the
        // whole batch before a row is written.
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // One timestamp is shared by every row, so the whole batch carries identical times.
        Date dateNow = new Date();
        for (DynamicObject hisDy : hisDyList) {
            // 设置HisField
            setHisField(hisDy, dateNow);
            // 设置SysField
            setSysField(hisDy, dateNow);
            // 设置isnewbo字段
            hisDy.set("isnewbo", true);
        }
        // Only history rows are written here; no current-table row is created until the new bo is
        // effected.
        hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
    }

    /**
     * 保存并生效BO轴上的历史数据，并保存对应的当前数据。
     * @param hisDyList
     * @see #getErrorInfoByMulDy(List) 基础校验
     * @see #getBizErrorInfo(List) 高级校验
     */
    @Override
    public void batchSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {
        // Reuses the add-new-bo hook, so a subclass overriding beforeAddNewBoDataHis affects this
        // path as well.
        beforeAddNewBoDataHis(hisDyList); // 前置函数
        // 校验
        String errorInfo = getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // check生效日期
        checkPreparEffectDateBeforeEffectDataHis(hisDyList.toArray(new DynamicObject[0]));

        // Shared timestamp used for the history fields, the effect time and the actual fields of
        // every row.
        Date dateNow = new Date();
        for (DynamicObject hisDy : hisDyList) {
            // 设置HisField
            setHisField(hisDy, dateNow);
            // 设置SysField
            setSysField(hisDy, dateNow);
            // 设置isnewbo字段
            hisDy.set("isnewbo", Boolean.TRUE);
            // 修改为生效日期/生效事务/生效状态/id
            hisDy.set("ee", hisDy.getLong("ce"));
            // The effect event is taken from the creating event, so the version takes effect
            // through the same event that created it.
            hisDy.set("eedt", dateNow);
            // "1" is the status that the other methods query when they look for a bo's effective
            // version.
            hisDy.set("datastatus", "1");
            // A freshly generated id replaces any id the caller supplied on the row.
            hisDy.set("id", genHistoryObjectInfoId());
            // 设置Actual字段
            setActualField(hisDy, dateNow);
        }
        // History rows are saved before the current rows are built, so a failed save leaves the
        // current table untouched.
        hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));

        // Collects one new current-table row per history row; they are inserted with save because
        // these bos are new.
        DynamicObjectCollection currentCollection = new DynamicObjectCollection();
        for (DynamicObject hisDy : hisDyList) {
            // Builds a current-table object from the history row's field values; its id is reset
            // on the next step.
            DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), hisDy);
            // currentDy的id 必须等于当前历史数据的bo
            currentDy.set("id", hisDy.get("bo"));
            // The order of the collection follows hisDyList.
            currentCollection.add(currentDy);
        }
        // current save
        serviceHelper.save(currentCollection);
    }

    /**
     * 校验后作废旧的生效数据版本，并保存生效新的数据版本。
     * @param hisDyList
     */
    @Override
    public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDyList) {
        // Shares the hook with batchSaveAndEffectDataHis; after validation, saveAndNewDataHis runs
        // with operate "-1", so the bo's effective rows are discarded (datastatus "-1", with de
        // and dedt) instead of losing effect.
        beforeSaveAndEffectDataHis(hisDyList); // 前置函数
        // 校验
        String errorInfo = getErrorInfoByMulDy(hisDyList);
        // A non-empty message aborts before the effect-date check and before any write.
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // check生效日期
        checkPreparEffectDateBeforeEffectDataHis(hisDyList.toArray(new DynamicObject[0]));
        // 之前的数据进行作废处理
        saveAndNewDataHis(hisDyList, "-1");
    }

    /**
     * 新增BO下的新历史数据（isnewbo=false），并将旧的生效历史数据设为非最新版本。
     * @param hisDyList
     * @see #getErrorInfoByMulDy(List) 基础校验
     * @see #getBizErrorInfo(List) 高级校验
     */
    @Override
    public void batchAddNewDataHis(List<DynamicObject> hisDyList) {
        // Runs before validation so the subclass can prepare the rows that the checks read.
        beforeAddNewDataHis(hisDyList); // 前置函数
        // 校验
        String errorInfo = getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        // Maps each bo to the ce of its new row; Collectors.toMap throws IllegalStateException on
        // a repeated bo, so each bo may appear only once in the batch. Example: rows (bo 10, ce
        // 500) and (bo 11, ce 501) give {10→500, 11→501}.
        Map<Long, Long> boCeNewHisDyMap = Arrays.stream(hisDyList.toArray(new DynamicObject[]{}))
                .collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"),
                        newHisDy -> newHisDy.getLong("ce")));

        // 已存在待生效的数据版本时不允许新增
        List<Long> schBoList = checkSEDataHisExists(hisDyList);
        // Any bo returned by checkSEDataHisExists aborts the whole batch; its ids are logged
        // before the exception.
        if(schBoList != null && schBoList.size() > 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchAddNewDataHis checkSEDataHisExists ERROR!");
            String boIdStr = StringUtils.join(schBoList.toArray(), ",");
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("已存在待生效的数据版本！", "CommonTimeSeqAttachService_5", "hrmp-hbp-business", new Object[0]));
        }
        // Kept in list order, with repeats if any; used for the query and for the log line below.
        List<Long> boList = hisDyList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(dataStatusFilter);
        // Loads every row with datastatus "1" for the batch's bos in a single query.
        DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDyFilter});
        // The branch is taken when at least one effective row was found for the batch as a whole.
        if(oldHisDyArr != null && oldHisDyArr.length != 0) {
            Date dateNow = new Date();
            // bo旧的生效历史数据设为非最新版本，并设置修改事务/时间
            Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
                // The superseded version stops being the last version, and lme records the ce of
                // the new row for the same bo, looked up through boCeNewHisDyMap.
                oldHisDy.set("islastversion", false);
                oldHisDy.set("lme", boCeNewHisDyMap.get(oldHisDy.getLong("bo")));
                oldHisDy.set("lmedt", dateNow);
            });
            // Old rows are updated before the new ones are saved, so the new rows are never stored
            // while an old one still claims to be the last version.
            hisServiceHelper.update(oldHisDyArr);
            for (DynamicObject hisDy : hisDyList) {
                // 设置HisField
                setHisField(hisDy, dateNow);
                // 设置SysField
                setSysField(hisDy, dateNow);
                // 设置isnewbo字段
                hisDy.set("isnewbo", false);
            }
            // New rows keep whatever datastatus the caller or setHisField left on them; they are
            // marked as not being a new bo.
            hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
        } else {
            // Reached when no bo in the batch has an effective row; nothing has been written yet.
            logger.error(hisServiceHelper.getEntityName() + " batchAddNewDataHis oldHisDyArr ERROR!");
            String boIdStr = StringUtils.join(boList.toArray(), ",");
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！", "CommonTimeSeqAttachService_6", "hrmp-hbp-business", new Object[0]));
        }
    }

    /**
     * 废弃事务对应的新BO历史数据（isnewbo=true），将数据的datastatus改为-1。
     * @param eventIds
     */
    @Override
    public void batchDiscardBoDataHis(List<Long> eventIds) {
        // Label that only appears in the log lines of this method.
        String tip = "batchDiscardBoDataHis";

        // Selects rows created by any of the events that belong to a new bo, whatever their
        // current datastatus.
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
        QFilter boFilter = new QFilter("isnewbo", "=", true);
        newHisDyFilter.and(boFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter});
        // An empty result, for example from an empty eventIds list, is reported as an error
        // instead of being ignored.
        if (newHisDyArr != null && newHisDyArr.length != 0) {
            Arrays.stream(newHisDyArr).forEach(newHisDy -> {
                // "-1" marks the version as discarded; the rows stay in the history table.
                newHisDy.set("datastatus", "-1");
            });
            // Only these rows change; no current-table row is touched here.
            hisServiceHelper.update(newHisDyArr);
        } else {
            // Logs the event ids because no bo is known at this point.
            logger.error(hisServiceHelper.getEntityName() + " " + tip + " newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIds.toArray(), ",");
            logger.error("eventId in:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("无可废弃的新bo的数据版本！", "CommonTimeSeqAttachService_7", "hrmp-hbp-business", new Object[0]));
        }
    }

    /**
     * 废弃事务对应的历史数据（isnewbo=false），将数据的datastatus改为-1，
     * 并将同一bo下旧的生效数据重新标记为最新版本。
     * @param eventIds
     */
    @Override
    public void batchDiscardDataHis(List<Long> eventIds) {
        // Label used in this method's log lines.
        String tip = "batchDiscardDataHis";

        // Same query shape as batchDiscardBoDataHis, but restricted to rows that are not a new bo.
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
        QFilter boFilter = new QFilter("isnewbo", "=", false);
        newHisDyFilter.and(boFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter});
        // Missing rows for the events are an error rather than a no-op.
        if (newHisDyArr != null && newHisDyArr.length != 0) {
            Arrays.stream(newHisDyArr).forEach(newHisDy -> {
                // The discarded rows are updated first, so the later query for status "1" cannot
                // pick them up.
                newHisDy.set("datastatus", "-1");
            });
            // The discard is written before the old versions are restored.
            hisServiceHelper.update(newHisDyArr);

            // One bo per discarded row. The bo's effective rows, which lost islastversion when the
            // discarded version was added, are then the last version again.
            List<Long> boList = Arrays.stream(newHisDyArr).map(newHisDy -> newHisDy.getLong("bo")).collect(Collectors.toList());
            // 获取bo下旧的生效数据
            QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
            // Restricting to "1" after the update above excludes the rows just discarded.
            QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
            oldHisDyFilter.and(datastatusFilter);
            DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDyFilter});
            // One effective row across all the bos is enough to take this branch.
            if(oldHisDyArr != null && oldHisDyArr.length != 0) {
                // 旧的生效数据重新标记为最新版本
                Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
                    // Only islastversion changes; lme and lmedt set when the discarded version was
                    // added stay as they are.
                    oldHisDy.set("islastversion", true);
                });
                // The discard and this restore are two separate updates.
                hisServiceHelper.update(oldHisDyArr);
            } else {
                // Reached when the discard already went through but no effective row exists for
                // any of the bos.
                logger.error(hisServiceHelper.getEntityName() + " " + tip + " oldHisDyArr ERROR!");
                String eventStr = StringUtils.join(eventIds.toArray(), ",");
                String boStr = StringUtils.join(boList.toArray(), ",");
                logger.error("eventId in:" + eventStr + ",bo in:" + boStr);
                throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！", "CommonTimeSeqAttachService_6", "hrmp-hbp-business", new Object[0]));
            }
        } else {
            logger.error(hisServiceHelper.getEntityName() + " " + tip + " newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIds.toArray(), ",");
            logger.error("eventId in:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("无可废弃的数据版本！", "CommonTimeSeqAttachService_8", "hrmp-hbp-business", new Object[0]));
        }
    }

    /**
     * 使事务对应的新BO待生效历史数据（isnewbo=true，datastatus为0）生效，
     * datastatus改为1，ee=ce，eedt=当前时间，并保存对应的当前数据。
     * @param eventIds
     */
    @Override
    public void batchEffectBoDataHis(List<Long> eventIds) {
        // Label used in this method's log lines.
        String tip = "batchEffectBoDataHis";
        // Combines three conditions: created by one of the events, a new bo, and datastatus "0".
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
        QFilter boFilter = new QFilter("isnewbo", "=", true);
        newHisDyFilter.and(boFilter);
        QFilter seFilter = new QFilter("datastatus", "=", "0");
        newHisDyFilter.and(seFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter});
        // If nothing matches, nothing is written and an exception is thrown.
        if (newHisDyArr != null && newHisDyArr.length != 0) {
            // 前置函数
            beforeEffectBoDataHis(newHisDyArr);
            // The effect-date check runs after the hook, so it sees any change the hook made to
            // the rows.
            checkPreparEffectDateBeforeEffectDataHis(newHisDyArr);

            // Shared effect time for every row and for the actual fields.
            Date dateNow = new Date();
            Arrays.stream(newHisDyArr).forEach(newHisDy -> {
                // ee takes the value of ce, the same way as in batchSaveAndEffectBoDataHis.
                newHisDy.set("ee", newHisDy.getLong("ce"));
                newHisDy.set("eedt", dateNow);
                newHisDy.set("datastatus", "1");
                setActualField(newHisDy, dateNow);
            });
            // The history rows are committed as effective before the current rows are inserted.
            hisServiceHelper.update(newHisDyArr);

            // New bos have no current row yet, so the rows are built here and inserted with save.
            DynamicObjectCollection currentCollection = new DynamicObjectCollection();
            Arrays.stream(newHisDyArr).forEach(newHisDy -> {
                long bo = newHisDy.getLong("bo");
                // Builds the current-table object from the history row's values.
                DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), newHisDy);
                // currentDy的id 必须等于当前历史数据的bo
                currentDy.set("id", bo);
                // One current row per effected history row.
                currentCollection.add(currentDy);
            });
            // current save
            serviceHelper.save(currentCollection);
        } else {
            // Logs the event ids that produced no effectable row.
            logger.error(hisServiceHelper.getEntityName() + " " + tip + " newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIds.toArray(), ",");
            logger.error("eventId is:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("不存在可生效的新bo的数据版本！", "CommonTimeSeqAttachService_9", "hrmp-hbp-business", new Object[0]));
        }
    }

    /**
     * 使事务对应的待生效历史数据（isnewbo=false，datastatus为0）生效，
     * 同一bo下旧的生效历史数据失效（datastatus改为2），并将新数据更新到当前表。
     * @param eventIds
     */
    @Override
    public void batchEffectDataHis(List<Long> eventIds) {
        // Label used in this method's log lines.
        String tip = "batchEffectDataHis";

        // Selects rows created by the events that belong to an existing bo and have datastatus
        // "0".
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
        QFilter boFilter = new QFilter("isnewbo", "=", false);
        newHisDyFilter.and(boFilter);
        QFilter seFilter = new QFilter("datastatus", "=", "0");
        newHisDyFilter.and(seFilter);

        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter});
        // Without such rows, nothing is loaded further and an exception is thrown.
        if (newHisDyArr != null && newHisDyArr.length != 0) {

            // One entry per new row; this list is used for the old-row query, the current-table
            // query and both checkBoList calls.
            List<Long> oldBoList = Arrays.stream(newHisDyArr).map(newHisDy -> newHisDy.getLong("bo")).collect(Collectors.toList());
            // 获取bofilter下的旧的生效数据
            QFilter oldHisDyFilter = new QFilter("bo", "in", oldBoList);
            QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
            oldHisDyFilter.and(dataStatusFilter);
            // Loads the bos' currently effective versions.
            DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDyFilter});
            if(oldHisDyArr != null && oldHisDyArr.length != 0) {
                // Each bo must have at least one effective row, otherwise the whole batch fails
                // before any write.
                checkBoList(oldBoList, oldHisDyArr, "bo", ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！", "CommonTimeSeqAttachService_6", "hrmp-hbp-business", new Object[0]));

                // 获取当前表的数据
                QFilter idFilter = new QFilter("id", "in", oldBoList);
                // Current rows are keyed by id equal to bo.
                DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
                if (currentDyArr != null && currentDyArr.length != 0) {
                    // Each bo must also have a current row.
                    checkBoList(oldBoList, currentDyArr, "id", ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！", "CommonTimeSeqAttachService_11", "hrmp-hbp-business", new Object[0]));

                    Date dateNow = new Date();
                    // The hook sees the old rows before any of their fields change.
                    beforeLoseEffectDataHis(oldHisDyArr);

                    // A repeated bo among the new rows makes toMap throw IllegalStateException
                    // before anything is written.
                    Map<Long, DynamicObject> boNewHisDyMap = Arrays.stream(newHisDyArr).collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"), Function.identity()));
                    // 旧的生效历史数据失效
                    Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
                        // Every old row has a matching new row, because the old rows were loaded
                        // by the new rows' bos.
                        long bo = oldHisDy.getLong("bo");
                        DynamicObject newHisDy = boNewHisDyMap.get(bo);
                        // set lee
                        oldHisDy.set("lee", newHisDy.getLong("ce"));
                        // The lose-effect time is the same batch timestamp.
                        oldHisDy.set("leedt", dateNow);
                        // bsled
                        oldHisDy.set("bsled", newHisDy.getDate("bsed"));
                        // brled
                        oldHisDy.set("brled", dateNow);
                        // brledt stores the same instant as brled, in epoch milliseconds. If the
                        // old row started at day D1 and the new row's bsed is D2, the old row's
                        // bsled becomes D2, so the two versions meet at D2.
                        oldHisDy.set("brledt", dateNow.getTime());
                        // "2" marks a version that has lost effect.
                        oldHisDy.set("datastatus", "2");
                    });
                    // Old versions are written as lost-effect before the new ones become
                    // effective.
                    hisServiceHelper.update(oldHisDyArr);

                    // The hook sees the new rows before they are changed.
                    beforeEffectDataHis(newHisDyArr);
                    // 新的历史数据改为生效
                    Arrays.stream(newHisDyArr).forEach(newHisDy -> {
                        // 修改为生效日期/生效事务/生效状态
                        newHisDy.set("ee", newHisDy.getLong("ce"));
                        // Same effect timestamp as the one written into the old rows' leedt.
                        newHisDy.set("eedt", dateNow);
                        // The new row becomes the bo's effective version.
                        newHisDy.set("datastatus", "1");
                        // 设置Actual字段
                        setActualField(newHisDy, dateNow);
                    });
                    // History rows are committed before the current table is refreshed.
                    hisServiceHelper.update(newHisDyArr);

                    // 变更后的新数据更新到当前表
                    Arrays.stream(newHisDyArr).forEach(hisDy -> {
                        // Linear scan: each new row is matched to the current row whose id equals
                        // its bo.
                        Arrays.stream(currentDyArr)
                                .filter(curDy -> hisDy.getLong("bo") == curDy.getLong("id"))
                                .forEach(curDy -> {
                                    // A fresh current object is built from the history row and
                                    // copied onto the loaded row, skipping the keys from
                                    // getCopyIgnoreKeySet so the loaded row keeps its creator and
                                    // createtime.
                                    DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), hisDy);
                                    HRDynamicObjectUtils.copy(newDy, curDy, getCopyIgnoreKeySet());
                                    // id 必须再次赋值为bo id
                                    curDy.set("id", hisDy.getLong("bo"));
                                });
                    });
                    // current update
                    serviceHelper.update(currentDyArr);
                } else {
                    // Reached when no current row exists for any bo; the old and new history rows
                    // are still unchanged at this point.
                    logger.error(hisServiceHelper.getEntityName() + " " + tip + " currentDyArr ERROR!");
                    String eventStr = StringUtils.join(eventIds.toArray(), ",");
                    String oldBoStr = StringUtils.join(oldBoList.toArray(), ",");
                    logger.error("eventId is:" + eventStr + ",bo is:" + oldBoStr);
                    throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！", "CommonTimeSeqAttachService_11", "hrmp-hbp-business", new Object[0]));
                }
            } else {
                // Reached when no bo has an effective row.
                logger.error(hisServiceHelper.getEntityName() + " " + tip + " oldHisDyArr ERROR!");
                String eventStr = StringUtils.join(eventIds.toArray(), ",");
                String oldBoStr = StringUtils.join(oldBoList.toArray(), ",");
                logger.error("eventId is:" + eventStr + ",bo is:" + oldBoStr);
                throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！", "CommonTimeSeqAttachService_6", "hrmp-hbp-business", new Object[0]));
            }
        } else {
            // Reached when the events produced no row with datastatus "0" for an existing bo.
            logger.error(hisServiceHelper.getEntityName() + " " + tip + " newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIds.toArray(), ",");
            logger.error("eventId is:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("不存在可生效的数据版本！", "CommonTimeSeqAttachService_10", "hrmp-hbp-business", new Object[0]));
        }

    }

    /**
     * 保存并生效历史数据。按bo在生效日期下已有的历史数据分为：
     * 旧数据失效并新增生效版本、修改已有版本、修改新BO版本三种情况处理。
     * @param hisDyList
     * @see #getErrorInfoByMulDy(List) 基础校验
     * @see #getBizErrorInfo(List) 高级校验
     */
    @Override
    public void batchSaveAndEffectDataHis(List<DynamicObject> hisDyList) {
        // Shares the hook with batchModifyAndEffectBoDatas.
        beforeSaveAndEffectDataHis(hisDyList); // 前置函数
        // 校验
        String errorInfo = getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // check生效日期
        checkPreparEffectDateBeforeEffectDataHis(hisDyList.toArray(new DynamicObject[0]));

        // 保存/变更(bsed前后变更)/新增
        List<Long> boList = new ArrayList<>();
        // Keyed by bo; a repeated bo overwrites the earlier entry here, while boList keeps both.
        Map<Long, Date> bsedMap = new HashMap<>();
        // Keyed by bo; a later row for the same bo replaces the earlier one.
        Map<Long, DynamicObject> hisDynMap = new HashMap<>();
        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            Date date = hisDyn.getDate("bsed");
            boList.add(bo);
            bsedMap.put(bo, date);
            hisDynMap.put(bo, hisDyn);
        });
        // For each bo, getHistoryDatasByBoWithBsed looks up a history row using that bo's bsed; a
        // bo with no match gives null from dynMap.
        OrgHistoryHelper orgServiceHelper = new OrgHistoryHelper(null, null);
        Map<Long, DynamicObject> dynMap = orgServiceHelper.getHistoryDatasByBoWithBsed(hisServiceHelper.getEntityName(), boList, bsedMap);
        List<DynamicObject> saveAndNewDataHisList = new ArrayList<>();
        List<DynamicObject> modifyDataHisList = new ArrayList<>();
        List<DynamicObject> modifyNewBoDataHisList = new ArrayList<>();
        // Example of routing: a found row with datastatus "1" and a different bsed goes to
        // saveAndNewDataHis; a found row with the same bsed, or with a status other than "1", goes
        // to modifyDataHis; no found row goes to modifyNewBoDataHis.
        boList.forEach(bo -> {
            DynamicObject oldDyn = dynMap.get(bo);
            if (oldDyn != null) {
                Date oldBsed = oldDyn.getDate("bsed");
                Date bsed = hisDynMap.get(bo).getDate("bsed");
                // Times are compared as millisecond values through Long.equals, not through object
                // identity.
                Long oldBsedTime = oldBsed.getTime();
                Long bsedTime = bsed.getTime();
                if (HRStringUtils.equals("1", oldDyn.getString("datastatus")) && !oldBsedTime.equals(bsedTime)) {
                    // 旧的生效数据失效，新增生效数据版本
                    saveAndNewDataHisList.add(hisDynMap.get(bo));
                } else {
                    modifyDataHisList.add(hisDynMap.get(bo));
                }
            } else {
                modifyNewBoDataHisList.add(hisDynMap.get(bo));
            }
        });
        // The three groups are handled in a fixed order, each with its own writes; a failure in a
        // later group does not undo the writes of an earlier one within this method.
        if (saveAndNewDataHisList.size() > 0) {
            saveAndNewDataHis(saveAndNewDataHisList, "2");
        }
        // dynMap is passed on so modifyDataHis works on the rows already found.
        if (modifyDataHisList.size() > 0) {
            modifyDataHis(modifyDataHisList, dynMap);
        }
        // These bos had no row at their bsed.
        if (modifyNewBoDataHisList.size() > 0) {
            modifyNewBoDataHis(modifyNewBoDataHisList);
        }
    }

    /**
     * operate "2" makes the old effective versions lose effect; "-1" discards them. Any other
     * value leaves their status unchanged but still sets lme and the modify fields.
     */
    private void saveAndNewDataHis(List<DynamicObject> hisDyList, String operate){
        // Any bo returned here stops the batch before anything is loaded or written.
        List<Long> schBoList = checkSEDataHisExists(hisDyList);
        if(schBoList != null && schBoList.size() > 0) {
            logger.warn(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis checkSEDataHisExists ERROR!");
            String boIdStr = StringUtils.join(schBoList.toArray(), ",");
            logger.warn("bo is:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("已存在待生效的数据版本！", "CommonTimeSeqAttachService_5", "hrmp-hbp-business", new Object[0]));
        }
        // One entry per input row; used for the queries and the presence checks.
        List<Long> oldBoList = hisDyList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        // 获取bofilter下的旧的生效数据
        QFilter oldHisDyFilter = new QFilter("bo", "in", oldBoList);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(dataStatusFilter);
        // Loads the bos' effective versions.
        DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDyFilter});
        if(oldHisDyArr != null && oldHisDyArr.length != 0) {
            // Each bo must have an effective row.
            checkBoList(oldBoList, oldHisDyArr, "bo", ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！", "CommonTimeSeqAttachService_6", "hrmp-hbp-business", new Object[0]));

            // The hook sees the old rows before they are changed.
            beforeLoseEffectDataHis(oldHisDyArr);

            // bo对应的hisDy
            Map<Long, DynamicObject> boHisDyMap = hisDyList.stream().collect(Collectors.toMap(hisDy -> hisDy.getLong("bo"), Function.identity()));
            // 获取当前表的数据，再进行校验
            QFilter idFilter = new QFilter("id", "in", oldBoList);
            // Current rows are loaded before any write, so a missing current row fails the batch
            // early.
            DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
            // Null or empty is rejected here, because checkBoList streams the array and would fail
            // on null.
            validateCurrentDyArr(oldBoList, currentDyArr);
            checkBoList(oldBoList, currentDyArr, "id", ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！", "CommonTimeSeqAttachService_11", "hrmp-hbp-business", new Object[0]));

            // Shared timestamp for the old rows, the new rows and the actual fields.
            Date dateNow = new Date();
            // A repeated bo makes toMap throw IllegalStateException before any write.
            Map<Long, Long> boCeNewHisDyMap = Arrays.stream(hisDyList.toArray(new DynamicObject[]{}))
                    .collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"),
                            newHisDy -> newHisDy.getLong("ce")));
            // Each old row finds its input row through boHisDyMap by bo.
            for (DynamicObject oldHisDy : oldHisDyArr) {
                long bo = oldHisDy.getLong("bo");
                DynamicObject hisDy = boHisDyMap.get(bo);
                Date newBsed = hisDy.getDate("bsed");
                long eventId = hisDy.getLong("ce");

                // lme gets the same ce as eventId, read again through the bo map.
                oldHisDy.set("lme", boCeNewHisDyMap.get(oldHisDy.getLong("bo")));
                oldHisDy.set("lmedt", dateNow);

                // 2：旧数据失效；-1：旧数据作废
                if(HRStringUtils.equals(operate, "2")) {
                    // The old row's bsled becomes the new row's bsed, so the two versions meet at
                    // that date.
                    setInvalidDynamicObject(oldHisDy, eventId, newBsed, dateNow);
                } else if(HRStringUtils.equals(operate, "-1")) {
                    // Only de, dedt and datastatus change; the old row's business dates stay as
                    // they were.
                    setDiscardDynamicObject(oldHisDy, eventId, newBsed, dateNow);
                }
                // 设置修改字段
                setModifyField(oldHisDy, dateNow);
            }
            // Old versions are written before the new versions are saved.
            hisServiceHelper.update(oldHisDyArr);

            for (DynamicObject hisDy : hisDyList) {
                // 设置HisField
                setHisField(hisDy, dateNow);
                // 设置SysField
                setSysField(hisDy, dateNow);
                // 设置isnewbo字段
                hisDy.set("isnewbo", "0");
                // The new version takes effect through its own creating event.
                hisDy.set("ee", hisDy.getLong("ce"));
                hisDy.set("eedt", dateNow);
                hisDy.set("datastatus", "1");
                // A fresh id replaces the caller's id, so the row is inserted as a new version.
                hisDy.set("id", genHistoryObjectInfoId());
                // 设置Actual字段
                setActualField(hisDy, dateNow);
            }
            // History rows are saved before the current table is refreshed.
            hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));

            // current update
            Arrays.stream(currentDyArr).forEach(currentDy -> {
                // The current row's id equals the bo, so it doubles as the key into boHisDyMap.
                long id = currentDy.getLong("id");
                DynamicObject hisDy = boHisDyMap.get(id);
                DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), hisDy);
                // Keys from getCopyIgnoreKeySet are skipped, so the current row keeps its creator
                // and createtime.
                HRDynamicObjectUtils.copy(newDy, currentDy, getCopyIgnoreKeySet());
                // id 必须再次赋值为bo id
                currentDy.set("id", id);
            });
            // current update
            serviceHelper.update(currentDyArr);
        } else {
            // Reached when no bo has an effective row; nothing has been written.
            logger.warn(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis oldHisDyArr ERROR!");
            String oldBoStr = StringUtils.join(oldBoList,",");
            logger.warn("bo is:" + oldBoStr);
            throw new KDBizException(ResManager.loadKDString("无可失效的数据版本！", "CommonTimeSeqAttachService_12", "hrmp-hbp-business", new Object[0]));
        }
    }

    /**
     * Throws when the current-table query returned nothing, logging the bos; checkBoList
     * afterwards checks each bo individually.
     */
    private void validateCurrentDyArr(List<Long> oldBoList, DynamicObject[] currentDyArr) {
        if(currentDyArr == null || currentDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis currentDyArr ERROR!");
            String oldBoStr = StringUtils.join(oldBoList,",");
            logger.error("bo is:" + oldBoStr);
            throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！", "CommonTimeSeqAttachService_11", "hrmp-hbp-business", new Object[0]));
        }
    }

    /**
     * Keys that are not copied onto an existing current row; subclasses may override to protect
     * more fields. A new set is built on each call, so callers may change it.
     */
    protected Set<String> getCopyIgnoreKeySet() {
        Set<String> keySet = Sets.newHashSetWithExpectedSize(20);
        keySet.add("creator");
        keySet.add("createtime");
        return keySet;
    }

    /**
     * bsled is the new version's bsed, so the old version's business end meets the new start.
     * brledt is read from the clock here instead of from dateNow, so it can differ from brled by a
     * few milliseconds.
     */
    private void setInvalidDynamicObject(DynamicObject oldHisDy, Long eventId, Date bsled, Date dateNow) {
        // set lee/leedt/bsled/brled/brledt
        oldHisDy.set("lee", eventId);
        oldHisDy.set("leedt", dateNow);
        oldHisDy.set("bsled", bsled);
        oldHisDy.set("brled", dateNow);
        oldHisDy.set("brledt", System.currentTimeMillis());
        oldHisDy.set("datastatus", "2");
    }

    /**
     * Records the discarding event and time and sets status "-1"; the row's business dates are not
     * changed.
     */
    private void setDiscardDynamicObject(DynamicObject oldHisDy, Long eventId, Date bsled, Date dateNow){
        oldHisDy.set("de", eventId);
        oldHisDy.set("dedt", dateNow);
        oldHisDy.set("datastatus", "-1");
    }

    /**
     * oldHisDynMap holds, for each bo, the history row found at the new bsed. The caller's row
     * takes over that row's end dates and status, the found row is set to "-2", and the current
     * table is refreshed for bos whose found row was effective.
     */
    private void modifyDataHis(List<DynamicObject> modifyDataHisList, Map<Long, DynamicObject> oldHisDynMap) {
        List<DynamicObject> oldHisDynList = new ArrayList<>();
        List<DynamicObject> oldHisDynCopyList = new ArrayList<>();
        // Entity type used to create the copies of old rows below.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(hisServiceHelper.getEntityName());
        Date dateNow = new Date();
        // 变更Bo下的版本
        List<Long> boList = Lists.newArrayListWithExpectedSize(modifyDataHisList.size());
        Map<Long, DynamicObject> newDynMap = Maps.newHashMapWithExpectedSize(modifyDataHisList.size());
        // Same two keys as getCopyIgnoreKeySet, so a copy keeps its own creation info.
        Set<String> ignoreKeys = Sets.newHashSetWithExpectedSize(3);
        ignoreKeys.add("creator");
        ignoreKeys.add("createtime");

        // Every row here has an entry in oldHisDynMap, because the caller routed only found bos
        // into this method.
        modifyDataHisList.forEach(modifyDataHis ->{
            Long bo = modifyDataHis.getLong("bo");
            Long ce = modifyDataHis.getLong("ce");
            Date bsed = modifyDataHis.getDate("bsed");
            DynamicObject oldHisDyn = oldHisDynMap.get(bo);
            Date oldBsled = oldHisDyn.getDate("bsled");
            Date oldBsed = oldHisDyn.getDate("bsed");
            Long lee = oldHisDyn.getLong("lee");
            Date leeDt = oldHisDyn.getDate("leedt");
            String status = oldHisDyn.getString("datastatus");
            Long oldBsedTime = oldBsed.getTime();
            Long bsedTime = bsed.getTime();
            // Dates differ only when the found row was not effective. The found row is then kept
            // as a new row ending at the new bsed: if it ran from D1 and the caller's bsed is D2,
            // the copy covers D1 up to D2.
            if(!oldBsedTime.equals(bsedTime)){
                DynamicObject oldHisDynCopy = new DynamicObject(mainEntityType);
                HRDynamicObjectUtils.copy(oldHisDyn, oldHisDynCopy, ignoreKeys);
                // The copy gets a new id so it is inserted, not merged with the found row.
                oldHisDynCopy.set("id", genHistoryObjectInfoId());
                oldHisDynCopy.set("lme", ce);
                oldHisDynCopy.set("bsled", bsed);
                setSysField(oldHisDynCopy, dateNow);
                oldHisDynCopyList.add(oldHisDynCopy);
            }
            // "-2" marks the found row as replaced; the caller's row stands in its place.
            oldHisDyn.set("datastatus", "-2");
            oldHisDyn.set("lme", ce);
            // 设置修改字段
            setModifyField(oldHisDyn, dateNow);
            oldHisDynList.add(oldHisDyn);
            // 设置HisField
            setHisField(modifyDataHis, dateNow);
            // 设置SysField
            setSysField(modifyDataHis, dateNow);
            setActualField(modifyDataHis, dateNow);
            // The caller's row inherits the found row's end dates, lose-effect event and status,
            // so only its start and content change.
            modifyDataHis.set("bsled", oldBsled);
            modifyDataHis.set("lee", lee);
            modifyDataHis.set("leedt", leeDt);
            modifyDataHis.set("datastatus", status);
            modifyDataHis.set("brled", oldHisDyn.get("brled"));
            modifyDataHis.set("brledt", oldHisDyn.get("brledt"));
            // With the same start, the new-bo flag carries over; with a moved start, the row
            // follows a copied earlier version and cannot be the first.
            if(oldBsedTime.equals(bsedTime)) {
                modifyDataHis.set("isnewbo", oldHisDyn.get("isnewbo"));
            } else {
                modifyDataHis.set("isnewbo", false);
            }
            // Only rows whose inherited status is "1" are pushed to the current table.
            if (HRStringUtils.equals("1", status)) {
                boList.add(bo);
                newDynMap.put(bo, modifyDataHis);
            }
        });
        // Copies, replaced rows and modified rows are saved in that order.
        hisServiceHelper.save(oldHisDynCopyList.toArray(new DynamicObject[0]));
        hisServiceHelper.save(oldHisDynList.toArray(new DynamicObject[0]));
        hisServiceHelper.save(modifyDataHisList.toArray(new DynamicObject[0]));
        // With no effective bo, boList is empty and the size check below skips the error.
        QFilter idFilter = new QFilter("id", "in", boList);
        DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
        // Fails after the history saves when an effective bo has no current row.
        if(boList.size() > 0 && (currentDyArr == null || currentDyArr.length == 0)) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis currentDyArr ERROR!");
            String oldBoStr = StringUtils.join(boList,",");
            logger.error("bo is:" + oldBoStr);
            throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！", "CommonTimeSeqAttachService_11", "hrmp-hbp-business", new Object[0]));
        }
        // Each effective bo must have its own current row.
        checkBoList(boList, currentDyArr, "id", ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！", "CommonTimeSeqAttachService_11", "hrmp-hbp-business", new Object[0]));
        // 变更后的新数据更新到当前表
        Arrays.stream(currentDyArr).forEach(currentDy -> {
            // Current row id equals bo, which keys into newDynMap.
            long id = currentDy.getLong("id");
            DynamicObject hisDy = newDynMap.get(id);
            DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), hisDy);
            // Copy keeps creator and createtime of the existing current row.
            HRDynamicObjectUtils.copy(newDy, currentDy, getCopyIgnoreKeySet());
            // The id is written back to the bo after the copy.
            currentDy.set("id", id);
        });
        // current update
        serviceHelper.update(currentDyArr);
    }

    /**
     * Handles bos with no row at the given bsed by placing the caller's row before the bo's first
     * version. The first version loses its new-bo flag, and the caller's row ends at that
     * version's start with status "2". A bo with no such first version does not get its row saved
     * by this method.
     */
    private void modifyNewBoDataHis(List<DynamicObject> modifyNewBoDataHisList) {
        List<Long> boList = Lists.newArrayListWithExpectedSize(modifyNewBoDataHisList.size());
        Map<Long, DynamicObject> dataHisMap = Maps.newHashMapWithExpectedSize(modifyNewBoDataHisList.size());
        modifyNewBoDataHisList.forEach(modifyNewBoData -> {
            Long bo = modifyNewBoData.getLong("bo");
            boList.add(bo);
            dataHisMap.put(bo, modifyNewBoData);
        });
        QFilter boFilter = new QFilter("bo", "in", boList);
        QFilter newBoFilter = new QFilter("isnewbo", "=", true);
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"});
        // The three filters are passed together: the bo's rows that are a new bo and have status
        // "1" or "2".
        DynamicObject[] oldBoDatas = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{boFilter, newBoFilter, statusFilter});
        Date dateNow = new Date();
        List<DynamicObject> newDataHisList = Lists.newArrayListWithExpectedSize(modifyNewBoDataHisList.size());
        List<Long> oldBoLists = Lists.newArrayListWithExpectedSize(oldBoDatas.length);
        Arrays.stream(oldBoDatas).forEach(oldBoData -> {
            Long oldBo = oldBoData.getLong("bo");
            // Only the first loaded row of each bo is used; later rows of the same bo are skipped.
            if(!oldBoLists.contains(oldBo)) {
                oldBoLists.add(oldBo);
                Long oldCe = oldBoData.getLong("ce");
                Date oldBsed = oldBoData.getDate("bsed");
                // 修改为false
                oldBoData.set("isnewbo", Boolean.FALSE);
                // oldBo came from boList, so the map has an entry for it.
                DynamicObject modifyNewBoData = dataHisMap.get(oldBo);
                // 设置HisField
                setHisField(modifyNewBoData, dateNow);
                // 设置SysField
                setSysField(modifyNewBoData, dateNow);
                setActualField(modifyNewBoData, dateNow);

                modifyNewBoData.set("islastversion", Boolean.FALSE);
                // If the first version starts at D1, the caller's row now ends at D1, and its lme
                // and lee point to that version's ce.
                modifyNewBoData.set("bsled", oldBsed);
                modifyNewBoData.set("lme", oldCe);
                modifyNewBoData.set("lmedt", oldBsed);
                modifyNewBoData.set("lee", oldCe);
                modifyNewBoData.set("leedt", oldBsed);
                modifyNewBoData.set("brled", dateNow);
                modifyNewBoData.set("brledt", dateNow.getTime());
                // The caller's row becomes the bo's new first version.
                modifyNewBoData.set("isnewbo", Boolean.TRUE);
                // "2": the inserted earlier version is not the effective one.
                modifyNewBoData.set("datastatus", "2");
                newDataHisList.add(modifyNewBoData);
            }
        });
        // All loaded rows are updated, including repeats of a bo whose fields were not changed.
        hisServiceHelper.update(oldBoDatas);
        // Only the rows matched to a first version are saved.
        hisServiceHelper.save(newDataHisList.toArray(new DynamicObject[0]));
    }

    /**
     * Collects basic errors, then getBizErrorInfo's messages, and joins them as numbered lines
     * starting at 0. Two errors give "(0)first\n(1)second\n"; no errors give an empty string.
     * getBizErrorInfo is called even when the list is null or empty.
     */
    protected String getErrorInfoByMulDy(List<DynamicObject> hisDyList) {
        List<String> errorInfoList = new ArrayList<>();
        if (hisDyList == null || hisDyList.size() == 0) {
            errorInfoList.add(ResManager.loadKDString("数据不能为空！", "CommonTimeSeqAttachService_0", "hrmp-hbp-business", new Object[0]));
        } else {
            validateHisDyList(hisDyList, errorInfoList);
            // Exactly one distinct entity-type name is allowed among the rows.
            List<String> repeatData = hisDyList.stream().map(dy -> dy.getDynamicObjectType().getName()).distinct().collect(Collectors.toList());
            if (repeatData.size() != 1) {
                errorInfoList.add(ResManager.loadKDString("所有历史数据必须来自同一实体！", "CommonTimeSeqAttachService_4", "hrmp-hbp-business", new Object[0]));
            }
        }
        StringBuilder errorInfo = new StringBuilder();
        // Subclass business checks are appended after the basic ones.
        List<String> bizErrorInfoList = getBizErrorInfo(hisDyList);
        if(bizErrorInfoList != null && bizErrorInfoList.size() > 0) {
            errorInfoList.addAll(bizErrorInfoList);
        }
        if (errorInfoList.size() > 0) {
            int size = errorInfoList.size();
            for (int i = 0; i < size; i++) {
                // The index in brackets is the message's position in errorInfoList.
                errorInfo.append("(").append(i).append(")").append(errorInfoList.get(i)).append("\n");
            }
        }
        return errorInfo.toString();
    }

    /**
     * Checks bo, then ce, then bsed row by row and stops at the first row with a missing value, so
     * at most one of these three messages is added. A value of 0 counts as missing for bo and ce.
     */
    private void validateHisDyList(List<DynamicObject> hisDyList, List<String> errorInfoList) {
        for (DynamicObject hisDy : hisDyList) {
            if (hisDy.getLong("bo") == 0) {
                errorInfoList.add(ResManager.loadKDString("所有数据版本对应的业务版本不能为空！", "CommonTimeSeqAttachService_1", "hrmp-hbp-business", new Object[0]));
                break;
            } else if (hisDy.getLong("ce") == 0) {
                errorInfoList.add(ResManager.loadKDString("所有数据版本创建事务不能为空！", "CommonTimeSeqAttachService_2", "hrmp-hbp-business", new Object[0]));
                break;
            } else if (hisDy.getDate("bsed") == null) {
                errorInfoList.add(ResManager.loadKDString("所有数据版本的生效日期不能为空！", "CommonTimeSeqAttachService_3", "hrmp-hbp-business", new Object[0]));
                break;
            }
        }
    }

    /**
     * Every value in oldBoList must appear in fieldName of at least one row; extra rows and
     * repeated values pass. Example: oldBoList [10, 11] against rows with values only 10 gives
     * diff [11], which is logged and then thrown as errorMessage.
     */
    private void checkBoList(List<Long> oldBoList, DynamicObject[] currentDyArr, String fieldName, String errorMessage) {
        List<Long> currentIdList = Arrays.stream(currentDyArr).map(currentDy -> currentDy.getLong(fieldName)).collect(Collectors.toList());
        // contains on a list makes this a linear scan for each bo.
        List<Long> diffIdAndBo = oldBoList.stream().filter(bo -> !currentIdList.contains(bo)).collect(Collectors.toList());
        if(diffIdAndBo != null && diffIdAndBo.size() > 0) {
            logger.error(hisServiceHelper.getEntityName() + " checkBoList currentDyArr ERROR!");
            String boIdStr = StringUtils.join(diffIdAndBo.toArray(), ",");
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * Called before the old effective versions lose effect or are discarded, while they are still
     * unchanged.
     */
    protected void beforeLoseEffectDataHis(DynamicObject[] hisDyArr) {}
    /**
     * Called with the loaded new-bo rows just before their effect-date check.
     */
    protected void beforeEffectBoDataHis(DynamicObject[] hisDyArr) {}
    /**
     * Called after the old versions have been written as lost-effect and before the new rows
     * become effective.
     */
    protected void beforeEffectDataHis(DynamicObject[] hisDyArr) {}
    /**
     * Called first by batchAddNewBoDataHis and batchSaveAndEffectBoDataHis, before validation.
     */
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {}
    /**
     * Called first by batchAddNewDataHis, before validation.
     */
    protected void beforeAddNewDataHis(List<DynamicObject> hisDyList) {}
    /**
     * Called first by batchSaveAndEffectDataHis and batchModifyAndEffectBoDatas, before
     * validation.
     */
    protected void beforeSaveAndEffectDataHis(List<DynamicObject> hisDyCol) {}
}
