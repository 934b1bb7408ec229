/*
 * Computes the sortcode of organization history rows and keeps it effective. For each bo, the
 * structlongnumber is read from the structure history and split on "!". Each segment's index is
 * then looked up in the admin org history, padded to three digits and joined with "!".
 * beforeAddNewBoDataHis stamps new rows this way, reading pending and effective data.
 * saveAndEffectDataHis reads only effective data, compares the result with the current effective
 * version, and for each changed bo ends the old version, inserts the new one and copies the code
 * onto the business row through the inherited hisServiceHelper and serviceHelper.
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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织排序码(sortcode: index!index...)时间序列附属Service
 *
 */
public class OrgSortCodeTimeSeqAttachService extends CompositionTimeSeqAttachService {

    public OrgSortCodeTimeSeqAttachService() {
        this.isMainPart = false;
    }

    /**
     * 根据组织历史实体标识查找组织结构实体标识
     */
    @Override
    protected String getEntityNumber(String hisEntityNumber) {
        // The argument is ignored, so every history entity maps to the admin structure entity.
        return "haos_adminstruct";
    }

    /**
     * 组织结构历史实体标识
     */
    protected String getStructHisPageNumber() {
        return "haos_adminstructhis";
    }

    protected String getMainHisPageNumber(){
        return "haos_adminorghis";
    }

    /**
     * 获取主附差异字段集合
     * <p>
     * 用来判断主附之间字段是否有差异
     */
    @Override
    protected Set<String> getSpecialIgnoreKeySet() {
        // A new set is built on each call, so a caller may change it without affecting later
        // calls.
        Set<String> keySet = new HashSet<>();
        keySet.add("fullname");
        keySet.add("longnumber");
        keySet.add("parent");
        keySet.add("level");
        keySet.add("isleaf");
        keySet.add("structlongnumber");
        return keySet;
    }

    /**
     * 新增前计算并设置历史数据的排序码
     *
     * @param hisDyList 要新增的历史数据
     */
    @Override
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        super.beforeAddNewBoDataHis(hisDyList);
        // 根据历史数据关联的组织查询组织结构历史
        List<Long> boList = new ArrayList<>();
        // Duplicate bo values stay in the list and only repeat entries in the "in" filter.
        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            boList.add(bo);
        });
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getStructHisPageNumber());
        QFilter boFilter = new QFilter("bo", "in", boList);
        // Pending ("0") and effective ("1") rows are read, so a new bo that is not yet effective
        // is found while invalid and discarded versions are not.
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "0"});
        DynamicObject[] orgStructDys = serviceHelper.query("bo, structlongnumber", new QFilter[]{boFilter, statusFilter});

        // 收集部门间结构编号 + 部门历史结构编号&index项
        Set<String> structNumberSet = new HashSet<>();
        Map<Long, String> boStructLongNumberMap = new HashMap<>();
        Arrays.stream(orgStructDys).forEach(orgStructDyn -> {
            Long bo = orgStructDyn.getLong("bo");
            String structLongNumber = orgStructDyn.getString("structlongnumber");
            // A bo with both a pending and an effective row keeps whichever row comes last in the
            // query result.
            boStructLongNumberMap.put(bo, structLongNumber);
            // For example, "A!B!C" gives three structure numbers, each looked up once in the set
            // below.
            String[] structNumbers = HRStringUtils.split(structLongNumber, "!");
            Arrays.stream(structNumbers).forEach(structNumber -> structNumberSet.add(structNumber));
        });

        serviceHelper = new HRBaseServiceHelper(getMainHisPageNumber());
        QFilter structLongNumberField = new QFilter("structnumber", "in", structNumberSet);
        // Only the segment field and structnumber are selected, using the same
        // pending-or-effective status filter as the structure query.
        DynamicObject[] orgHisDys = serviceHelper.query(getSegmentField() + ", structnumber", new QFilter[]{structLongNumberField, statusFilter});

        Map<String, String> structNumberIndexMap = new HashMap<>();
        Arrays.stream(orgHisDys).forEach(orgHisDyn -> {
            String structNumber = orgHisDyn.getString("structnumber");
            String index = toSegment(orgHisDyn.getString(getSegmentField()));
            // Values are padded as they are stored, so the join below needs no padding step.
            structNumberIndexMap.put(structNumber, index);
        });

        // 拼接各层级排序编码(判断空)
        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            String structLongNumber = boStructLongNumberMap.get(bo);
            String[] structNumbers = HRStringUtils.split(structLongNumber, "!");
            // Starting empty means the first segment goes in without a leading "!".
            String sortCode = "";
            for (String structNumber : structNumbers) {
                if (HRStringUtils.isEmpty(sortCode)) {
                    // Trace: structlongnumber "A!B" with indexes "1" and "12" gives "001", then
                    // "001!012".
                    sortCode = structNumberIndexMap.get(structNumber);
                } else {
                    sortCode = sortCode + "!" + structNumberIndexMap.get(structNumber);
                }
            }
            hisDyn.set(getCodeField(), sortCode);
        });
    }

    /**
     * 批量保存和生效数据历史记录
     *
     * @param hisDyList 要保存的数据历史记录动态对象列表
     */
    @Override
    public void batchSaveAndEffectDataHis(List<DynamicObject> hisDyList) {
        // "2" makes the old effective version invalid rather than discarded.
        saveAndEffectDataHis(hisDyList, "2");
    }

    /**
     * 批量修改并生效BO列表数据
     *
     * @param hisDyList 要处理的数据历史记录动态对象列表
     */
    @Override
    public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDyList) {
        // "-1" makes the old effective version discarded rather than invalid.
        saveAndEffectDataHis(hisDyList, "-1");
    }

    private void saveAndEffectDataHis(List<DynamicObject> hisDyList, String operateKey) {
        // 检查生效日期
        this.checkPreparEffectDateBeforeEffectDataHis(hisDyList.toArray(new DynamicObject[0]));
        // 根据历史数据关联的组织查询已生效的组织结构历史
        List<Long> boList = Lists.newArrayListWithExpectedSize(hisDyList.size());
        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            boList.add(bo);
        });
        HRBaseServiceHelper serviceHelpers = new HRBaseServiceHelper(getStructHisPageNumber());
        QFilter boFilter = new QFilter("bo", "in", boList);
        // Unlike the add path, only effective ("1") rows count here, both for structure and for
        // index lookups.
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] orgStructDys = serviceHelpers.query("bo, structlongnumber", new QFilter[]{boFilter,
                statusFilter});

        // 收集部门间结构编号 + 部门历史结构编号&index项
        Set<String> structNumberSet = new HashSet<>();
        Map<Long, String> boStructLongNumberMap = new HashMap<>();
        Arrays.stream(orgStructDys).forEach(orgStructDyn -> {
            Long bo = orgStructDyn.getLong("bo");
            String structLongNumber = orgStructDyn.getString("structlongnumber");
            boStructLongNumberMap.put(bo, structLongNumber);
            String[] structNumbers = HRStringUtils.split(structLongNumber, "!");
            Arrays.stream(structNumbers).forEach(structNumber -> structNumberSet.add(structNumber));
        });

        serviceHelpers = new HRBaseServiceHelper(getMainHisPageNumber());
        QFilter structLongNumberField = new QFilter("structnumber", "in", structNumberSet);
        DynamicObject[] orgHisDys = serviceHelpers.query(getSegmentField() + ", structnumber", new QFilter[]{structLongNumberField,
                statusFilter});
        Map<String, String> structNumberMap = new HashMap<>();
        Arrays.stream(orgHisDys).forEach(orgHisDyn -> {
            String structNumber = orgHisDyn.getString("structnumber");
            String number = orgHisDyn.getString(getSegmentField());
            structNumberMap.put(structNumber, toSegment(number));
        });

        Map<Long, DynamicObject> hisDynMap = Maps.newHashMapWithExpectedSize(hisDyList.size());
        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            String structLongNumber = boStructLongNumberMap.get(bo);
            String[] structNumbers = HRStringUtils.split(structLongNumber, "!");
            String sortcode = "";
            for (String structNumber : structNumbers) {
                if (HRStringUtils.isEmpty(sortcode)) {
                    sortcode = structNumberMap.get(structNumber);
                } else {
                    sortcode = sortcode + "!" + structNumberMap.get(structNumber);
                }
            }
            hisDyn.set(getCodeField(), sortcode);
            // Keyed by bo, so the later steps can pair each loaded version and business row with
            // its new row.
            hisDynMap.put(bo, hisDyn);
        });

        QFilter[] hisFilters = new QFilter[]{boFilter,
                new QFilter("datastatus", "=", "1")};
        // 查询已生效的原历史数据
        DynamicObject[] oldHisDyArrs = hisServiceHelper.loadDynamicObjectArray(hisFilters);

        // 需要失效或作废的原历史数据
        List<DynamicObject> oldHisDynList = Lists.newArrayListWithExpectedSize(oldHisDyArrs.length);
        // 需要新增的历史数据
        List<DynamicObject> newHisDynList = Lists.newArrayListWithExpectedSize(oldHisDyArrs.length);
        List<Long> newBoList = Lists.newArrayListWithExpectedSize(oldHisDyArrs.length);

        // A bo whose recomputed code equals the effective one is left untouched, with no new
        // version or business update.
        Arrays.stream(oldHisDyArrs).forEach(oldHisDyn -> {
            Long bo = oldHisDyn.getLong("bo");
            DynamicObject hisDyn = hisDynMap.get(bo);
            String oldSortCode = oldHisDyn.getString(getCodeField());
            String sortCode = hisDyn.getString(getCodeField());
            // 第1步:只处理排序码有变化的数据
            if (!HRStringUtils.equals(oldSortCode, sortCode)) {
                oldHisDynList.add(oldHisDyn);
                newHisDynList.add(hisDyn);
                newBoList.add(bo);
            }
        });

        // 为空直接返回
        if (newBoList.size() == 0 && oldHisDynList.size() == 0) {
            // Nothing changed, so every write and the after-callback are skipped.
            return;
        }

        // 查询当前业务数据
        QFilter idFilter = new QFilter("id", "in", newBoList);
        // A bo id is the id of its business row, so the changed bos select the rows to update.
        DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});

        // 获取统一时间
        Date dateNow = new Date();

        // Collectors.toMap throws IllegalStateException if hisDyList holds the same bo twice.
        Map<Long, Long> boCeNewHisDyMap = Arrays.stream(hisDyList.toArray(new DynamicObject[0]))
                .collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"), newHisDy -> newHisDy.getLong("ce")));

        for (DynamicObject oldHisDy : oldHisDynList) {
            long bo = oldHisDy.getLong("bo");
            DynamicObject hisDy = hisDynMap.get(bo);
            Date newBsed = hisDy.getDate("bsed");
            long eventId = hisDy.getLong("ce");
            // lme records the new version's ce as the event that last modified the old version.
            oldHisDy.set("lme", boCeNewHisDyMap.get(oldHisDy.getLong("bo")));
            oldHisDy.set("lmedt", dateNow);
            // Any other operateKey only sets lme and lmedt before the update.
            if(HRStringUtils.equals(operateKey, "2")) {
                // 使原数据失效
                setInvalidDynamicObject(oldHisDy, eventId, newBsed, dateNow);
            } else if(HRStringUtils.equals(operateKey, "-1")) {
                // 对于已生效数据作废时
                setDiscardDynamicObject(oldHisDy, eventId, newBsed, dateNow);
            }
        }
        // Old versions are updated before the new ones are saved.
        hisServiceHelper.update(oldHisDynList.toArray(new DynamicObject[0]));

        // 第3步:设置生效insert的历史数据
        for (DynamicObject hisDy : newHisDynList) {
            // 设置历史表通用字段值
            setHisField(hisDy, dateNow);
            // 设置数据追踪字段值
            setSysField(hisDy, dateNow);
            hisDy.set("isnewbo", "0");
            // The new version is effective through its own ce event at the shared timestamp.
            hisDy.set("ee", hisDy.getLong("ce"));
            hisDy.set("eedt", dateNow);
            hisDy.set("datastatus", "1");
            // A generated id makes the save insert a row rather than write over an existing id.
            hisDy.set("id", genHistoryObjectInfoId());
            // 设置实际生效字段值
            setActualField(hisDy, dateNow);
        }
        hisServiceHelper.save(newHisDynList.toArray(new DynamicObject[0]));

        // 第4步:设置生效update最新的业务主表数据
        Arrays.stream(currentDyArr).forEach(currentDy -> {
            long id = currentDy.getLong("id");
            DynamicObject hisDy = hisDynMap.get(id);
            // The business row takes the code of its matching new history row.
            currentDy.set(getCodeField(), hisDy.get(getCodeField()));
            currentDy.set("id", id);
        });
        serviceHelper.update(currentDyArr);
        // 结束后的回调
        afterSaveAndEffectDataHis(newHisDynList);
    }

    private void setInvalidDynamicObject(DynamicObject oldHisDy, Long eventId, Date bsled, Date dateNow) {
        oldHisDy.set("lee", eventId);
        oldHisDy.set("leedt", dateNow);
        // The old version's business end date is the new version's bsed, so the two periods meet.
        oldHisDy.set("bsled", bsled);
        oldHisDy.set("brled", dateNow);
        // brled holds the Date, while brledt holds the same moment in epoch milliseconds.
        oldHisDy.set("brledt", System.currentTimeMillis());
        oldHisDy.set("datastatus", "2");
    }

    private void setDiscardDynamicObject(DynamicObject oldHisDy, Long eventId, Date bsled, Date dateNow) {
        // A discarded version gets only the discard event, its time and status "-1", with no end
        // dates.
        oldHisDy.set("de", eventId);
        oldHisDy.set("dedt", dateNow);
        oldHisDy.set("datastatus", "-1");
    }

    /**
     * 历史与当前数据中存放编码的字段
     */
    protected String getCodeField() {
        return "sortcode";
    }

    /**
     * 组织历史中拼接编码各层级所取的字段
     */
    protected String getSegmentField() {
        return "index";
    }

    /**
     * 组织历史字段值转为编码的一个层级
     */
    protected String toSegment(String value) {
        // Together with getCodeField and getSegmentField, this is the hook a subclass overrides to
        // build a different code from the same structure.
        return changeNumberToThree(value);
    }

    /**
     * 将1位或2位数字字符串左补0转化为3位
     */
    private String changeNumberToThree(String number) {
        // "7" becomes "007" and "42" becomes "042"; "123", longer strings and "" come back
        // unchanged.
        int length = number.length();
        if(length == 1) {
            number = "00" + number;
        } else if(number.length() == 2) {
            number = "0" + number;
        }
        return number;
    }

}
