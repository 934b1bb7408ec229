/*
 * Pairs an org id with its history data keyed by history entity number. Both are fixed at
 * construction, and the map is kept by reference, not copied.
 */
package kd.hr.hbp.common.history.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个主实体对象在各历史实体中的数据，按历史实体编码存放。
 */
public class EntityHisDynamicObjectModel {

	private Long orgId;

	private Map<String, DynamicObject> entityHisDynMap;

	public EntityHisDynamicObjectModel(Long orgId, Map<String, DynamicObject> entityHisDynMap) {
		this.orgId = orgId;
		this.entityHisDynMap = entityHisDynMap;
	}

	public Long getOrgId() {
		return orgId;
	}

	public Map<String, DynamicObject> getEntityHisDynMap() {
		return entityHisDynMap;
	}
}
