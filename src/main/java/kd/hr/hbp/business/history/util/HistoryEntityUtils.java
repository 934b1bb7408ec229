/*
 * Decides which history-entity records changed by comparing new data with the currently effective
 * data field by field, and offers helpers to copy history objects, read reference ids and list
 * field names. compareHistoryDynamicObject walks the history entity models and pairs the new and
 * effective object for each entity number. It then calls compareDynamicObjectData, which takes
 * names from getFieldsNameList, skips those in getCompareIgnoreKeyList and hands each value pair
 * to compareValues, with collections going to compareDynamicObjectCollection. Each new object that
 * is kept receives the effective object's "bo" value. The ignore lists are rebuilt on every call,
 * so callers may change them freely.
 */
package kd.hr.hbp.business.history.util;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public class HistoryEntityUtils {

    private static final Log log = LogFactory.getLog(HistoryEntityUtils.class);

    // 比较新数据与生效中数据，返回有变化的历史动态对象
    public static Map<String, DynamicObject> compareHistoryDynamicObject(Map<String, DynamicObject> newDataMap,
                                                                         Map<String, DynamicObject> effectingDataMap, List<HistoryEntityModel> historyEntityModels,
                                                                         Map<String, DynamicObject> addNewDataHisEffectingDataMap) {
        // Keyed by history entity number; only objects taken as the new version are put here, so
        // an unchanged entity gets no entry.
        Map<String, DynamicObject> result = new HashMap<>();
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {

            String entityNumber = historyEntityModel.getHisEntityNumber();
            String modelType = historyEntityModel.getModeType();
            DynamicObject newDyn = newDataMap.get(entityNumber);

            //新增业务对象中，生效中的业务对象数据为空
            if (effectingDataMap == null) {
                // With no effective data, every model takes its new object without comparing. Both
                // newDataMap and addNewDataHisEffectingDataMap must therefore hold an object for
                // each model's entity number, since both are dereferenced.
                DynamicObject effectingDyn = addNewDataHisEffectingDataMap.get(entityNumber);
                newDyn.set("bo", effectingDyn.get("bo"));
                result.put(entityNumber, newDyn);
                continue;
            }
            DynamicObject effectingDyn = effectingDataMap.get(entityNumber);
            // 模型类型为2时，不比较字段直接取新数据
            if (HRStringUtils.equals(modelType, "2")) {
                // Model type "2" takes the new object whenever both sides exist. If either side is
                // missing it only logs the entity number and the available keys, and the check
                // below then fails too, so nothing is added for that entity.
                if (null == newDyn) {
                    log.error("compareHistoryDynamicObject-1," + entityNumber + ":" + newDataMap.keySet());
                }
                if (null == effectingDyn) {
                    log.error("compareHistoryDynamicObject-2," + entityNumber + ":" + effectingDataMap.keySet());
                }
                if (null != newDyn && null != effectingDyn) {
                    newDyn.set("bo", effectingDyn.get("bo"));
                    result.put(entityNumber, newDyn);
                    continue;
                }
            }
            // Other model types keep the new object only when some compared field differs; an
            // entity missing on either side is skipped without a log.
            if (null != newDyn && null != effectingDyn) {
                if (!compareDynamicObjectData(newDyn, effectingDyn)) {
                    // Copying "bo" makes the new version point at the same business object as the
                    // effective version.
                    newDyn.set("bo", effectingDyn.get("bo"));
                    result.put(entityNumber, newDyn);
                }
            }
        }
        return result;
    }

    // 比较两个动态对象的字段数据是否一致
    public static Boolean compareDynamicObjectData(DynamicObject newDyn, DynamicObject effectingDyn) {
        // Returns true only if every compared field matches, and false when either object is null.
        // Field names come from newDyn's type, which must be a MainEntityType, so a field present
        // only on effectingDyn is never checked.
        if (newDyn != null && effectingDyn != null) {
            List<String> fieldsNameList = getFieldsNameList((MainEntityType) newDyn.getDataEntityType());
            List<String> ignoreKeyList = getCompareIgnoreKeyList();
            for (String fieldName : fieldsNameList) {
                if (ignoreKeyList.contains(fieldName)) {
                    continue;
                }

                Object newValue = newDyn.get(fieldName);
                Object effectingValue = effectingDyn.get(fieldName);
                // A new 0L against an effective null counts as equal, as do two nulls; for
                // example, an empty reference id 0 on the new side matches an unset field on the
                // old side.
                if ((newValue instanceof Long && effectingValue == null && newValue.equals(0L) ||
                        newValue == null && effectingValue == null)) {
                    continue;
                }

                // A null new value against a non-null effective value is a change.
                if (newValue == null) {
                    return false;
                }
                // A non-null new value against a null effective value, such as 5L against null,
                // falls through to return false.
                if (effectingValue != null) {
                    if (compareValues(newValue, effectingValue)) {
                        continue;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    // 复制历史动态对象，忽略指定字段
    public static DynamicObject copyHisDynamicObjectWithIgnoreKeySet(
            DynamicObject hisDy, Set<String> ignoreKeysSet) {
        // A new empty object of the same entity name is created as the target, and ignoreKeysSet
        // is passed to HRDynamicObjectUtils.copy as the keys to skip.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisDy.getDataEntityType().getName());
        DynamicObject dy = serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(hisDy, dy, ignoreKeysSet);
        return dy;
    }

    // 复制历史动态对象，忽略默认的历史字段
    public static DynamicObject copyHisDynamicObject(
            DynamicObject hisDy) {
        // Uses the 21 history date, version and status keys from getIgnoreKeysSet, which, unlike
        // getCompareIgnoreKeyList, does not contain "bo" or the creator and modifier fields.
        return copyHisDynamicObjectWithIgnoreKeySet(hisDy, HistoryEntityUtils.getIgnoreKeysSet());
    }

    // 获取字段的id，字段为空时返回0
    public static Long getDynamicObjectFieldId(DynamicObject dataDyn, String fieldName) {
        // A reference field yields the referenced object's "id" and a plain value is cast to Long,
        // so a field holding any other type throws ClassCastException. For example, a reference to
        // an object with id 1001 returns 1001L, and an unset field returns 0L.
        Object obj = dataDyn.get(fieldName);
        if (obj == null) {
            return 0L;
        }
        Long objId = 0L;
        if (obj instanceof DynamicObject) {
            objId = ((DynamicObject) obj).getLong("id");
        } else if (obj != null) {
            objId = (Long) obj;
        }
        return objId;
    }

    // 获取黑名单
    public static Set<String> getIgnoreKeysSet() {
        // Returns a new mutable set of 21 keys on each call, so a caller may add or remove keys
        // without affecting other callers.
        Set<String> set = Sets.newHashSetWithExpectedSize(25);
        // 业务起止日期
        set.add("bsed");
        set.add("bred");
        // 业务有效线
        set.add("bredt");
        // 业务实际起止日期
        set.add("bsled");
        set.add("brled");
        // 业务实际有效线
        set.add("brledt");
        // 创建日期
        set.add("ce");
        // 创建日期实际有效线
        set.add("cedt");
        // 最后修改日期
        set.add("lme");
        // 最后修改日期实际有效线
        set.add("lmedt");
        // 生效日期
        set.add("ee");
        // 生效日期实际有效线
        set.add("eedt");
        // 最后生效日期
        set.add("lee");
        // 最后生效日期实际有效线
        set.add("leedt");
        // 失效日期
        set.add("de");
        // 失效日期实际有效线
        set.add("dedt");
        // 最后失效日期
        set.add("lde");
        // 最后失效日期实际有效线
        set.add("ldedt");
        // 数据状态
        set.add("datastatus");
        // 是否最新生效版本
        set.add("islastversion");
        // 是否为新BO
        set.add("isnewbo");
        return set;
    }

    // 获取实体字段name
    public static List<String> getFieldsNameList(MainEntityType entityType) {
        // Walks all properties from getProperties, while getFields only sizes the list. A name is
        // dropped if it contains "_id" in any case, or equals "multilanguagetext" or "id"; for
        // properties id, name, org and org_id the result is [name, org].
        List<String> fieldsNameList = Lists.newArrayListWithExpectedSize(entityType.getFields().size());
        DataEntityPropertyCollection collection = entityType.getProperties();
        for (IDataEntityProperty property : collection) {
            String propertyName = property.getName();
            // 不取关联实体，多语ID等
            if (HRStringUtils.indexOfIgnoreCase(propertyName, "_id") == -1) {
                if (!(HRStringUtils.equals(propertyName, "multilanguagetext"))) {
                    if (!(HRStringUtils.equals(propertyName, "id"))) {
                        fieldsNameList.add(propertyName);
                    }
                }
            }
        }
        return fieldsNameList;
    }

    // 获取实体所有字段name
    public static String getFieldsNamesString(MainEntityType entityType) {
        // Unlike getFieldsNameList, every field from getFields is kept unfiltered, including
        // id-like names, and the names are joined by commas.
        List<String> fieldsNameList = Lists.newArrayListWithExpectedSize(entityType.getFields().size());
        for (IDataEntityProperty property : entityType.getFields().values()) {
            String propertyName = property.getName();
            fieldsNameList.add(propertyName);
        }
        return changeListToString(fieldsNameList);
    }

    // 获取实体字段name
    public static List<String> getFieldsNameList(String entityNumber) {
        // Resolves the metadata by entity number and applies the same filtering as the
        // MainEntityType overload.
        MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return getFieldsNameList(hisEntityType);
    }

    // 获取实体所有字段name
    public static String getFieldsNamesString(String entityNumber) {
        MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return getFieldsNamesString(hisEntityType);
    }

    private static String changeListToString(List<String> nameList) {
        // Joins with commas and no spaces; an empty list gives an empty string, and ["a", "b"]
        // gives "a,b".
        String convertString = "";
        for (String name : nameList) {
            if (HRStringUtils.isEmpty(convertString)) {
                convertString = name;
            } else {
                convertString = convertString + "," + name;
            }
        }
        return convertString;
    }

    // 字段比较时的忽略字段
    public static List<String> getCompareIgnoreKeyList() {
        // Extends the 21 keys of getIgnoreKeysSet with "bo" and the creator, creation time,
        // modifier and modification time fields, 26 in all. Audit changes alone therefore never
        // mark a record as changed.
        List<String> keyList = Lists.newArrayListWithExpectedSize(30);
        // 业务起止日期
        keyList.add("bsed");
        keyList.add("bred");
        // 业务有效线
        keyList.add("bredt");
        // 业务实际起止日期
        keyList.add("bsled");
        keyList.add("brled");
        // 业务实际有效线
        keyList.add("brledt");
        // 创建日期
        keyList.add("ce");
        // 创建日期实际有效线
        keyList.add("cedt");
        // 最后修改日期
        keyList.add("lme");
        // 最后修改日期实际有效线
        keyList.add("lmedt");
        // 生效日期
        keyList.add("ee");
        // 生效日期实际有效线
        keyList.add("eedt");
        // 最后生效日期
        keyList.add("lee");
        // 最后生效日期实际有效线
        keyList.add("leedt");
        // 失效日期
        keyList.add("de");
        // 失效日期实际有效线
        keyList.add("dedt");
        // 最后失效日期
        keyList.add("lde");
        // 最后失效日期实际有效线
        keyList.add("ldedt");
        // 数据状态
        keyList.add("datastatus");
        // 是否最新生效版本
        keyList.add("islastversion");
        // 是否为新BO
        keyList.add("isnewbo");
        // 业务对象
        keyList.add("bo");
        // 创建人
        keyList.add("creator");
        // 创建时间
        keyList.add("createtime");
        // 修改人
        keyList.add("modifier");
        // 修改时间
        keyList.add("modifytime");
        return keyList;
    }

    // 比较两个字段的数据
    public static boolean compareValues(Object newVal, Object oldVal) {
        // The branch is chosen by newVal's type, and oldVal must be non-null and of a matching
        // kind for the locale, reference and collection casts. Localized text compares only the
        // current locale's string, and references compare ids. A bare Long id against a reference
        // compares that id, so 1001L matches an object with id 1001. Anything else, including two
        // Longs, uses equals.
        boolean result = true;
        // 比较两个值
        if (newVal instanceof OrmLocaleValue) {
            String newValString = ((OrmLocaleValue) newVal).getLocaleValue();
            String oldValString = ((OrmLocaleValue) oldVal).getLocaleValue();
            if (!HRStringUtils.equals(newValString, oldValString)) {
                result = false;
            }
        } else if (newVal instanceof DynamicObject) {
            Long newId = ((DynamicObject) newVal).getLong("id");
            Long oldId = ((DynamicObject) oldVal).getLong("id");
            if (!newId.equals(oldId)) {
                result = false;
            }
        } else if (newVal instanceof Long && oldVal instanceof DynamicObject) {
            Long oldId = ((DynamicObject) oldVal).getLong("id");
            Long newId = (Long) newVal;
            if (!oldId.equals(newId)) {
                result = false;
            }
        } else if (newVal instanceof DynamicObjectCollection) {
            result = compareDynamicObjectCollection((DynamicObjectCollection) newVal, (DynamicObjectCollection) oldVal);
        } else {
            if (!newVal.equals(oldVal)) {
                result = false;
            }
        }
        return result;
    }

    // 按id比较两个集合中的数据
    private static boolean compareDynamicObjectCollection(DynamicObjectCollection newColl, DynamicObjectCollection oldColl) {
        // Collections match when their sizes are equal and each new row's id occurs among the old
        // rows, checked by a nested scan. Duplicates are not counted, so new ids [1, 1] match old
        // ids [1, 2], and new [1, 2] match old [2, 1].
        boolean result = true;
        if (newColl.size() == oldColl.size()) {
            for (DynamicObject newDyn : newColl) {
                Long id = newDyn.getLong("id");
                boolean isSame = false;
                for (DynamicObject oldDyn : oldColl) {
                    Long oldId = oldDyn.getLong("id");
                    if (id.equals(oldId)) {
                        isSame = true;
                        break;
                    }
                }
                if (!isSame) {
                    result = false;
                    return result;
                }
            }
            return result;
        } else {
            result = false;
        }
        return result;
    }
}
