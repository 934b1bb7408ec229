/*
 * Unit of input to the history calls: one event, the object carrying the new values, and the name
 * of that object's effective-date field. Several infos may share one event, as newBo in the test
 * does.
 */
package kd.hr.hbp.common.history.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 历史数据信息模型：事件、变更后的数据与生效日期字段。
 */
public class HistoryObjectInfoMdoel {

	private DynamicObject eventDynObj;

	private DynamicObject modifiedDynObj;

	/**
	 * Holds a field name such as effdt, not a date; the date itself sits on modifiedDynObj under
	 * that name.
	 */
	private String prepareEffectDateFieldName;

	public DynamicObject getEventDynObj() {
		return eventDynObj;
	}

	public void setEventDynObj(DynamicObject eventDynObj) {
		this.eventDynObj = eventDynObj;
	}

	public DynamicObject getModifiedDynObj() {
		return modifiedDynObj;
	}

	public void setModifiedDynObj(DynamicObject modifiedDynObj) {
		this.modifiedDynObj = modifiedDynObj;
	}

	public String getPrepareEffectDateFieldName() {
		return prepareEffectDateFieldName;
	}

	public void setPrepareEffectDateFieldName(String prepareEffectDateFieldName) {
		this.prepareEffectDateFieldName = prepareEffectDateFieldName;
	}
}
