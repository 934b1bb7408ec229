package kd.hr.hbp.business.history.service;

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
}
