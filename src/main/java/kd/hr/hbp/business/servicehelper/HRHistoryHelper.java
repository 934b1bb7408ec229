/*
 * Converts records between a current entity and its history entity, whose name is the current name
 * plus "his". History-to-current copies skip the history-only columns and map history bo to
 * current id and history id to current vid. Current-to-history reverses that map and skips the
 * creator and modifier columns. Other methods query history rows by event id, stamp event, status
 * and audit columns, and clone a history row into a new one. datastatus "1" is written by
 * setEffectHisField and matched by getEffectHisFilter, while "0" is written by setHisField and
 * matched by getScheduleEffectHisFilter.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 历史数据相关帮助类，包括历史数据与当前数据的基本转换操作
 *
 */
public class HRHistoryHelper {

    /**
     * 通过历史DynamicObject[]转当前DynamicObject[]
     *
     * @param hisDys DynamicObject[]
     * @return DynamicObject[]
     */
    public static DynamicObject[] genCurrentDynamicObjects(DynamicObject[] hisDys) {
        // A null or empty input returns null, not an empty array; otherwise the output has one
        // converted object per input at the same index.
        if (hisDys != null && hisDys.length > 0) {
            DynamicObject[] dys = new DynamicObject[hisDys.length];
            for (int i = 0; i < hisDys.length; i++) {
                // 生成当前对象
                dys[i] = genCurrentDynamicObject(null, hisDys[i]);
            }
            return dys;
        }
        return null;
    }

    /**
     * 通过历史DynamicObject转当前DynamicObject
     *
     * @param hisDy DynamicObject
     * @return DynamicObject
     */
    public static DynamicObject genCurrentDynamicObject(DynamicObject hisDy) {
        // 不指定表名，则通过历史表名获取当前表名
        return genCurrentDynamicObject(null, hisDy);
    }

    /**
     * 通过历史DynamicObject转当前DynamicObject
     *
     * @param hisDy DynamicObject
     * @return DynamicObject
     */
    public static DynamicObject genCurrentDynamicObject(String entityName, DynamicObject hisDy) {
        // Without an explicit name, the last three characters of the history entity name are
        // dropped, so "abchis" gives "abc". A name shorter than three characters makes delete
        // throw StringIndexOutOfBoundsException.
        if (HRStringUtils.isEmpty(entityName)) {
            // 获取历史表名
            String hisEntityName = hisDy.getDataEntityType().getName();
            // 生成当前表名
            StringBuffer stringBuffer = new StringBuffer(hisEntityName);
            stringBuffer = stringBuffer.delete(stringBuffer.length() - 3, stringBuffer.length());
            entityName = stringBuffer.toString();
        }
        // 生成当前表数据
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // The target is a fresh empty object of the current entity, so fields that are not copied
        // keep that object's initial values.
        DynamicObject dy = serviceHelper.generateEmptyDynamicObject();

        // 取需要忽略的列名
        Set<String> ignoreKeysSet = getIgnoreKeysSet();
        // 设置字段映射
        Map<String, String> transKeyMap = getTransKeyMap();
        // 转换
        HRDynamicObjectUtils.copy(hisDy, dy, ignoreKeysSet, transKeyMap);
        return dy;
    }

    /**
     * 已生成的当前对象，使用历史数据，更新当前对象
     *
     * @param hisDy     历史对象
     * @param currentDy 当前对象
     */
    public static DynamicObject updateCurrentDynamicObject(DynamicObject hisDy, DynamicObject currentDy) {
        // 取需要忽略的列名
        Set<String> ignoreKeysSet = getIgnoreKeysSet();
        // 设置字段映射
        Map<String, String> transKeyMap = getTransKeyMap();
        // 转换
        HRDynamicObjectUtils.copy(hisDy, currentDy, ignoreKeysSet, transKeyMap);
        // Unlike genCurrentDynamicObject, no new object is created: currentDy is changed in place,
        // with the same ignore set and key map, and then returned.
        return currentDy;
    }


    /**
     * 取需要忽略的列名，历史转当前时，需要忽略历史表特有的列
     *
     * @return 要忽略的列名
     */
    public static Set<String> getIgnoreKeysSet() {
        // The set holds 21 columns, and the expected size of 25 lets it hold them all without
        // resizing.
        Set<String> set = Sets.newHashSetWithExpectedSize(25);
        set.add("bsed");
        set.add("bred");
        set.add("bredt");
        set.add("bsled");
        set.add("brled");
        set.add("brledt");
        set.add("ce");
        set.add("cedt");
        set.add("lme");
        set.add("lmedt");
        set.add("ee");
        set.add("eedt");
        set.add("lee");
        set.add("leedt");
        set.add("de");
        set.add("dedt");
        set.add("lde");
        set.add("ldedt");
        set.add("datastatus");
        set.add("islastversion");
        set.add("isnewbo");
        return set;
    }

    /**
     * 取 历史转当前 需要映射的列表，key:历史表列名 VALUE：当前表列名
     *
     * @return map
     */
    private static Map<String, String> getTransKeyMap() {
        Map<String, String> map = new HashMap<>();
        // The two entries chain without conflict: history bo becomes the current id, and history
        // id becomes the current vid.
        map.put("bo", "id");
        map.put("id", "vid");
        return map;
    }

    /**
     * 获取当前历史事件的数据
     *
     * @param entityName 实体名
     * @param eventId    事件id
     * @return DynamicObject[]
     */
    public static DynamicObject[] getHistoryDynamicObjects(String entityName, long eventId) {
        // Returns every history row whose ce equals eventId, which may be none.
        QFilter filter = new QFilter("ce", "=", eventId);
        // 使用事件id查询历史数据
        QFilter[] filters = new QFilter[]{filter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.query(filters);
    }

    /**
     * 获取当前数据，事件id产生的历史
     *
     * @param entityName 实体名
     * @param eventId    事件id
     * @return DynamicObject
     */
    public static DynamicObject getHistoryDynamicObject(String entityName, long eventId) {
        // Passing 0 as entryId means the cee condition is not added below.
        return getHistoryDynamicObject(entityName, eventId, 0L);
    }

    /**
     * 获取当前数据，事件id产生的历史
     *
     * @param entityName 实体名
     * @param eventId    事件id
     * @param entryId    明细对象id
     * @return DynamicObject
     */
    public static DynamicObject getHistoryDynamicObject(String entityName, long eventId, long entryId) {
        QFilter filter = new QFilter("ce", "=", eventId);
        // 判断是否指定明细id，指定时再按明细id过滤
        if (entryId != 0L) {
            // The entry id is matched against the cee column and combined with the ce condition,
            // so both must hold.
            QFilter entryFilter = new QFilter("cee", "=", entryId);
            filter.and(entryFilter);
        }
        // 使用事件id和明细id查询历史数据
        QFilter[] filters = new QFilter[]{filter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject[] dys = serviceHelper.query(filters);
        // When several rows match, the first in query order is returned; when none match, the
        // result is null.
        if (dys != null && dys.length > 0) {
            return dys[0];
        }
        return null;
    }

    /**
     * 历史实体名称转当前实体名称
     *
     * @param historyEntityName 历史实体名：BD_BankBranchNumHis，转出BD_BankBranchNum
     * @return 当前实体名称
     */
    public static String convertHisEntityToCurrent(String historyEntityName) {
        // Null or empty input gives null. Otherwise the last three characters are removed without
        // checking what they are, so "abcHis" and "abchis" both give "abc", and a name shorter
        // than three characters throws.
        if (HRStringUtils.isEmpty(historyEntityName)) {
            return null;
        }
        StringBuffer str = new StringBuffer(historyEntityName);
        // 直接删除后三位即可
        str = str.delete(str.length() - 3, str.length());
        return str.toString();
    }

    /**
     * 当前实体名称转历史实体名称
     *
     * @param currentEntityName 实体名称
     * @return 历史实体名称
     */
    public static String convertCurrentEntityToHis(String currentEntityName) {
        // Null or empty input gives null; otherwise "abc" becomes "abchis", which
        // convertHisEntityToCurrent turns back into "abc".
        if (HRStringUtils.isEmpty(currentEntityName)) {
            return null;
        }
        StringBuilder str = new StringBuilder(currentEntityName);
        // 直接在末尾追加his
        str.append("his");
        return str.toString();
    }


    /**
     * 设置事件id到历史
     *
     * @param hisDy     DynamicObject
     * @param eventId   事件id
     * @param effectDt  生效日期
     * @param timeStamp 时间戳
     */
    public static void setEffectHisField(DynamicObject hisDy, long eventId, Date effectDt, long timeStamp) {
        // bred, bredt and ee are set together with datastatus "1", the value that
        // getEffectHisFilter selects.
        hisDy.set("bred", effectDt);
        hisDy.set("bredt", timeStamp);
        hisDy.set("datastatus", "1");
        hisDy.set("ee", eventId);
    }

    /**
     * 设置事件id到历史
     *
     * @param hisDys    DynamicObject
     * @param eventId   事件id
     * @param effectDt  生效日期
     * @param timeStamp 时间戳
     */
    public static void setEffectHisField(DynamicObject[] hisDys, long eventId, Date effectDt, long timeStamp) {
        // Each element gets the same four fields as in the single-object version; a null array
        // throws NullPointerException when its length is read.
        for (int i = 0; i < hisDys.length; i++) {
            hisDys[i].set("bred", effectDt);
            hisDys[i].set("bredt", timeStamp);
            hisDys[i].set("datastatus", "1");
            hisDys[i].set("ee", eventId);
        }
    }

    /**
     * 设置创建人和创建时间
     *
     * @param dy DynamicObject
     */
    public static void setCreateField(DynamicObject dy) {
        // The creator is the user id from the current RequestContext, and the creation time is the
        // current server time.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        Long creatorId = userId;
        Date createTime = sysCurrentTime;
        dy.set("creator", creatorId);
        dy.set("createtime", createTime);
    }

    /**
     * 设置修改人和修改时间
     *
     * @param dy DynamicObject
     */
    public static void setModifyField(DynamicObject dy) {
        // The modifier comes from the same RequestContext user id, and a new Date gives the
        // modification time.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        Long modifierId = userId;
        Date modifyTime = sysCurrentTime;
        dy.set("modifier", modifierId);
        dy.set("modifytime", modifyTime);
    }

    /**
     * 将历史对象需要的字段进行赋值
     *
     * @param dy    当前对象
     * @param hisDy 历史对象
     */
    public static void setHisField(DynamicObject dy, DynamicObject hisDy) {
        // Reads effdt, event and cedt from the current object. The event id goes into both ce and
        // lme, cedt into both cedt and lmedt, and datastatus is set to "0", the value
        // getScheduleEffectHisFilter matches.
        Date bsed = dy.getDate("effdt");
        long eventId = dy.getLong("event");
        Date cedt = dy.getDate("cedt");
        long ceId = eventId;
        long lmeId = eventId;
        Date lmedt = cedt;
        String dataStatus = "0";
        // 设置生效日期
        hisDy.set("bsed", bsed);
        // 设置修改事件id
        hisDy.set("ce", ceId);
        // 设置修改时间
        hisDy.set("cedt", cedt);
        // 设置最后修改事件id
        hisDy.set("lme", lmeId);
        // 设置最后修改时间
        hisDy.set("lmedt", lmedt);
        // 设置状态
        hisDy.set("datastatus", dataStatus);
    }

    /**
     * 将当前数据转换成历史数据对象
     *
     * @param currentDy DynamicObject
     * @return DynamicObject
     */
    public static DynamicObject convertCurrentDyToHisDy(DynamicObject currentDy) {
        // 获取当前完整实体名称
        String entityName = currentDy.getDataEntityType().getName();
        // The object's own entity name is used, so the history entity is that name plus "his".
        return convertCurrentDyToHisDy(entityName, currentDy);
    }

    /**
     * 将当前数据转换成历史数据对象
     *
     * @param entityName 根据实体名
     * @param currentDy  DynamicObject
     * @return DynamicObject
     */
    public static DynamicObject convertCurrentDyToHisDy(String entityName, DynamicObject currentDy) {
        // 生成历史实体名称
        String hisEntityName = convertCurrentEntityToHis(entityName);
        // 生成空的历史对象
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityName);
        // The target is an empty object of the history entity; the creator and modifier columns
        // are excluded from the copy below, so they are not taken from currentDy.
        DynamicObject hisDy = serviceHelper.generateEmptyDynamicObject();
        // 配置字段映射
        Map<String, String> transKeyMap = getCurrentToHisTransKeyMap();
        // 配置忽略的字段
        Set<String> ignoreKeysSet = getCurrentToHisIgnoreKeysSet();
        // 赋值
        HRDynamicObjectUtils.copy(currentDy, hisDy, ignoreKeysSet, transKeyMap);
        return hisDy;
    }

    /**
     * 当前到历史字段的映射关系，Key 当前表 Value历史表
     *
     * @return Map
     */
    private static Map<String, String> getCurrentToHisTransKeyMap() {
        Map<String, String> map = new HashMap<>();
        // This is the reverse of getTransKeyMap: current id goes to history bo, and current vid
        // goes to history id.
        map.put("id", "bo");
        map.put("vid", "id");
        return map;
    }

    /**
     * 获取当前表转历史表的忽略列名
     *
     * @return Set<String>
     */
    public static Set<String> getCurrentToHisIgnoreKeysSet() {
        Set<String> set = new HashSet<>();
        set.add("creator");
        set.add("createtime");
        set.add("modifier");
        set.add("modifytime");
        return set;
    }

    /**
     * 取生效的历史记录，用于生成新的历史
     * 清空主键及时间戳
     *
     * @param hisDy DynamicObject
     * @return DynamicObject
     */
    public static DynamicObject getNewDataHisDy(DynamicObject hisDy) {
        String hisEntityName = hisDy.getDataEntityType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityName);
        // The copy takes every column except those in getScheduleEffectOldHisIgnoreSet, and no key
        // mapping is applied because source and target are the same entity. The audit fields are
        // then restamped with the current user and time.
        DynamicObject newDataHisDy = serviceHelper.generateEmptyDynamicObject();
        Set<String> ignoreKeysSet = HRHistoryHelper.getScheduleEffectOldHisIgnoreSet();
        HRDynamicObjectUtils.copy(hisDy, newDataHisDy, ignoreKeysSet, null);
        // 设置创建人和创建时间
        setCreateField(newDataHisDy);
        // 设置修改人和修改时间
        setModifyField(newDataHisDy);
        return newDataHisDy;
    }

    /**
     * 定时生效产生新历史数据，忽略列名
     *
     * @return Set<String>
     */
    public static Set<String> getScheduleEffectOldHisIgnoreSet() {
        // Compared with getIgnoreKeysSet, this set adds id and leaves out bsed, bred, bredt,
        // bsled, brled and brledt, so those six columns are copied into the new history row.
        Set<String> set = new HashSet<>();
        // ID列忽略
        set.add("id");
        // 修改事件ID
        set.add("ce");
        // 修改时间
        set.add("cedt");
        // 最后修改事件ID
        set.add("lme");
        // 最后修改时间
        set.add("lmedt");
        // 生效事件ID
        set.add("ee");
        // 生效时间戳
        set.add("eedt");
        // 最后生效事件ID
        set.add("lee");
        // 最后生效时间戳
        set.add("leedt");
        // 数据失效事件ID
        set.add("de");
        // 数据失效时间戳
        set.add("dedt");
        // 最后数据失效事件ID
        set.add("lde");
        // 最后数据失效时间戳
        set.add("ldedt");
        // 数据状态
        set.add("datastatus");
        // 是否为最新版本数据
        set.add("islastversion");
        // 是否新建业务数据
        set.add("isnewbo");
        return set;
    }


    public static QFilter getEffectHisFilter() {
        // Matches rows whose datastatus is "1", the value written by setEffectHisField.
        return new QFilter("datastatus", "=", "1");
    }

    public static QFilter getScheduleEffectHisFilter() {
        // Matches rows whose datastatus is "0", the value written by setHisField.
        return new QFilter("datastatus", "=", "0");
    }
}
