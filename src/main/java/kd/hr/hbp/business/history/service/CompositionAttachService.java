/*
 * Hard-deletes history rows by a list of ids, and for the main part the matching current rows too,
 * and builds a current-entity object from a history object. Deletion filters on the caller's field
 * when the entity declares it, otherwise on bo for history rows or id for current rows. Building
 * copies the history object's fields except a fixed set of bookkeeping keys plus any subclass
 * extras, passing a map that pairs id and bsed with the inherited version-id and effect-date field
 * names.
 */
package kd.hr.hbp.business.history.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组合结构历史挂接的服务类(萃取公共的方法，用于子类复用)
 */
public class CompositionAttachService extends AbstractAttachService {
    /**
     * Chooses whether batch deletion also removes current rows; it is unboxed there, so it must be
     * set before that call.
     */
    protected Boolean isMainPart;
    public Boolean getIsMainPart() {
        return isMainPart;
    }
    public void setIsMainPart(Boolean isMainPart) {
        this.isMainPart = isMainPart;
    }

    /**
     * 批量硬删除历史数据实体
     */
    @Override
    public void batchPhysicalDeletionDataHis(List<Long> boList, String mainEntityField) {
        // his表
        List<String> hisFieldsNameList = HistoryEntityUtils.getFieldsNameList(hisServiceHelper.getEntityName());
        String hisFieldName = "";
        // For example, a mainEntityField of org that the history entity lacks gives a bo in-filter
        // over boList.
        if (hisFieldsNameList.contains(mainEntityField)) {
            hisFieldName = mainEntityField;
        } else {
            hisFieldName = "bo";
        }
        QFilter boFilter = new QFilter(hisFieldName, "in", boList);
        // 删除全部历史挂接记录
        hisServiceHelper.deleteByFilter(new QFilter[]{boFilter});
        // 不是主表
        if (!isMainPart) {
            // Non-main parts stop after the history delete and leave current rows untouched.
            return;
        }
        // 当前表
        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(serviceHelper.getEntityName());
        String fieldName = "";
        // Falling back to id matches boList values against the current entity's primary keys.
        if (fieldsNameList.contains(mainEntityField)) {
            fieldName = mainEntityField;
        } else {
            fieldName = "id";
        }
        QFilter idFilter = new QFilter(fieldName, "in", boList);
        // 删除对应的当前数据记录
        serviceHelper.deleteByFilter(new QFilter[]{idFilter});
    }

    /**
     * 根据历史内容数据生成当前有效数据
     */
    protected DynamicObject genCurrentDynamicObject(String entityName, DynamicObject hisDy) {
        // With no entity name given, the last three characters of the history entity's name are
        // dropped, so abcdhis becomes abcd; the name must be at least three characters long.
        if (HRStringUtils.isEmpty(entityName)) {
            // 历史实体名去掉末尾3个字符即为当前实体名
            String hisEntityName = hisDy.getDataEntityType().getName();
            StringBuffer stringBuffer = new StringBuffer(hisEntityName);
            stringBuffer = stringBuffer.delete(stringBuffer.length() - 3, stringBuffer.length());
            entityName = stringBuffer.toString();
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject dy = serviceHelper.generateEmptyDynamicObject();

        // 忽略公共字段(非事件、主表一致字段、非影像组)
        Set<String> ignoreKeysSet = getIgnoreKeysSet();
        Map<String, String> transKeyMap = getTransKeyMap();

        // 数据拷贝
        HRDynamicObjectUtils.copy(hisDy, dy, ignoreKeysSet, transKeyMap);
        return dy;
    }

    /**
     * 组合结构数据拷贝时忽略的字段
     */
    private Set<String> getIgnoreKeysSet() {
        // A new set is built on each call, so subclass additions do not build up between calls.
        Set<String> ignoreKeysSet = new HashSet<>();
        ignoreKeysSet.add("bsed");
        ignoreKeysSet.add("bred");
        ignoreKeysSet.add("bredt");
        ignoreKeysSet.add("bsled");
        ignoreKeysSet.add("brled");
        ignoreKeysSet.add("brledt");
        ignoreKeysSet.add("ce");
        ignoreKeysSet.add("cedt");
        ignoreKeysSet.add("lme");
        ignoreKeysSet.add("lmedt");
        ignoreKeysSet.add("ee");
        ignoreKeysSet.add("eedt");
        ignoreKeysSet.add("lee");
        ignoreKeysSet.add("leedt");
        ignoreKeysSet.add("de");
        ignoreKeysSet.add("dedt");
        ignoreKeysSet.add("lde");
        ignoreKeysSet.add("ldedt");
        ignoreKeysSet.add("datastatus");
        ignoreKeysSet.add("islastversion");
        ignoreKeysSet.add("isnewbo");
        // 可扩展自定义字段
        ignoreKeysSet.addAll(getSpecialIgnoreKeySet());
        return ignoreKeysSet;
    }

    /**
     * 子组件可重写，忽略自定义字段
     */
    protected Set<String> getSpecialIgnoreKeySet(){
        // Overrides must return a non-null set, since the result is passed to addAll.
        return new HashSet<>();
    }

    /**
     * 组合结构历史挂接的特殊字段映射
     */
    private Map<String,String> getTransKeyMap() {
        Map<String, String> map = new HashMap<>();
        // Names are lower-cased before they are paired with the id and bsed keys.
        map.put("id", versionIdFieldName.toLowerCase());
        map.put("bsed", prepareEffectDateFieldName.toLowerCase());
        return map;
    }
}
