/*
 * Points the inherited org-code handling at the longnumber field, taking each segment unchanged
 * from number.
 */
package kd.hr.hbp.business.history.service;

import java.util.Set;

/**
 * 组织长编码(longnumber: number!number...)时间序列附属Service
 *
 */
public class OrgLongNumberTimeSeqAttachService extends OrgSortCodeTimeSeqAttachService {

    @Override
    protected String getCodeField() {
        return "longnumber";
    }

    @Override
    protected String getSegmentField() {
        return "number";
    }

    @Override
    protected String toSegment(String value) {
        return value;
    }

    /**
     * 长编码写入当前数据，排序码不写
     */
    @Override
    protected Set<String> getSpecialIgnoreKeySet() {
        // Edits the set the parent returns in place, so that set must be mutable.
        Set<String> keySet = super.getSpecialIgnoreKeySet();
        keySet.remove("longnumber");
        keySet.add("sortcode");
        return keySet;
    }
}
