/*
 * Contract for a history handler: batch add, save-and-effect, effect and discard of history
 * versions, in one variant for a new business object (the Bo methods) and one for a change, plus
 * deletion.
 */
package kd.hr.hbp.business.history.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 历史记录附加业务处理服务接口
 */
public interface IAttachService {

    void batchAddNewBoDataHis(List<DynamicObject> hisDyList);

    void batchSaveAndEffectBoDataHis(List<DynamicObject> hisDyList);

    void batchAddNewDataHis(List<DynamicObject> hisDyList);

    /**
     * Discard and effect take event ids, the deletions take business-object ids and a main entity
     * field name, and the rest take history objects.
     */
    void batchDiscardBoDataHis(List<Long> eventIds);

    void batchDiscardDataHis(List<Long> eventIds);

    void batchEffectBoDataHis(List<Long> eventIds);

    void batchEffectDataHis(List<Long> eventIds);

    void batchSaveAndEffectDataHis(List<DynamicObject> hisDyList);

    void batchModifyAndEffectBoDatas(List<DynamicObject> hisDyList);

    void batchPhysicalDeletionDataHis(List<Long> boList, String mainEntityField);

    void batchLogicDeletionDataHis(List<Long> boList, String mainEntityField);
}
