/*
 * Adds history versions for admin org structure long numbers as an attached time-sequence part.
 * The inherited pre-add hook runs first, then validation, which rejects the whole batch with
 * KDBizException before anything is saved. Next, history and system fields are stamped with one
 * timestamp, each row gets a fresh id, and the rows are saved before the after-hook runs. The
 * fields ignored between main and attached parts are taken from OrgStructureTimeSeqAttachService.
 */
package kd.hr.hbp.business.history.service;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织结构长编码(structlongnumber)变更历史Service
 *
 */
public class OrgStructureLongNumberChangeService extends CompositionTimeSeqAttachService {

    private static Log logger = LogFactory.getLog(OrgStructureLongNumberChangeService.class);

    /**
     * 批量新增数据历史
     * <p>
     * 主要处理如下：
     * 1、新增前处理
     * 2、有效检验
     * 3、设置通用字段
     * 4、保存数据历史
     * 5、保存之后的回调
     *
     * @param hisDyList 保存的历史数据
     */
    @Override
    public void batchAddNewDataHis(List<DynamicObject> hisDyList) {
        this.beforeAddNewDataHis(hisDyList);
        // A non-empty message means some row failed validation, and the exception stops the batch
        // before any save.
        String errorInfo = this.getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            logger.error("OrgStructureLongNumberChangeService.batchAddNewDataHis : " + errorInfo);
            throw new KDBizException(errorInfo);
        }
        // 获取统一时间
        Date dateNow = new Date();
        hisDyList.forEach(hisDy -> {
            // 设置历史表通用字段值
            setHisField(hisDy, dateNow);
            // 设置数据追踪字段值
            setSysField(hisDy, dateNow);
            // isnewbo is set to a boolean here, whereas the sortcode service sets it to the string
            // "0".
            hisDy.set("isnewbo", false);
            // A fresh id makes the save insert the version instead of overwriting the copied one.
            hisDy.set("id", genHistoryObjectInfoId());
        });

        // 保存历史数据
        hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
        // 结束后的回调
        this.afterAddNewDataHis(hisDyList);
    }

    /**
     * 当前表的排序码、全称、长编码与组织结构历史一样不从结构历史拷贝
     */
    @Override
    protected Set<String> getSpecialIgnoreKeySet() {
        // Each call builds a new OrgStructureTimeSeqAttachService only to reuse its key set.
        return new OrgStructureTimeSeqAttachService().getSpecialIgnoreKeySet();
    }
}
