/*
 * Specializes the org-structure time-sequence service for administrative organizations by fixing
 * the data entity, the main field and the base-info history entity number. After both
 * save-and-effect variants finish their inherited processing, it copies each structure-history
 * record's parent into the matching haos_adminorg rows.
 */
package kd.hr.hbp.business.history.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * <p>
 * 组织结构维护按照时间序列管理服务类
 * </p>
 *
 */
public class AdminOrgStructreTimeSeqAttachService extends OrgStructureTimeSeqAttachService {


    @Override
    protected String getEntityNumber(String hisEntityNumber) {
        return "haos_adminstruct";
    }
    @Override
    protected String getMainEntityField() {
        return "adminorg";
    }

    @Override
    protected String getOrgBaseInfoHisEntitNumber() {
        return "haos_adminorghis";
    }


    @Override
    protected void afterSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {
        // The superclass step runs first, and only then is the parent synced.
        super.afterSaveAndEffectBoDataHis(hisDyList);
        updateParentValue(hisDyList);
    }

    @Override
    protected void afterSaveAndEffectDataHis(List<DynamicObject> hisDyList) {
        super.afterSaveAndEffectDataHis(hisDyList);
        updateParentValue(hisDyList);
    }

    // 将结构历史中的上级同步到行政组织的 parent 字段
    private void updateParentValue(List<DynamicObject> hisDyList) {
        List<Long> orgIdList = new ArrayList<>();
        Map<Long, Long> orgParentIdMap = new HashMap<>();
        // The map is keyed by org id, so if two records share an org, the later record's parent
        // wins.
        hisDyList.forEach(hisDyn -> {
            Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField());
            Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField());
            orgIdList.add(orgId);
            orgParentIdMap.put(orgId, parentId);
        });

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorg");
        QFilter idFilter = new QFilter("id", "in", orgIdList);
        // Only orgs that exist in haos_adminorg are loaded and updated. Each loaded id came from
        // orgIdList, so the map always has an entry for it.
        DynamicObject[] orgDys = serviceHelper.query("parent, id", new QFilter[]{idFilter});

        Arrays.stream(orgDys).forEach(orgDyn -> {
            Long orgId = orgDyn.getLong("id");
            orgDyn.set("parent", orgParentIdMap.get(orgId));
        });
        serviceHelper.update(orgDys);

    }
}
