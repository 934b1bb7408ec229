/*
 * Singleton converter that sets the entity type to "1010" and uses "adminorg" as the main-entity
 * link field. The abstract base class does all of the copying.
 */
package kd.hr.hbp.business.history.util;

/**
 * 行政组织将历史相关数据保存到对应历史实体的工具类单例
 *
 */
public class AdminOrgHistoryEntityFieldValueConverter extends AbstractHistoryEntityFieldValueConverter {

	private final static AdminOrgHistoryEntityFieldValueConverter converter = new AdminOrgHistoryEntityFieldValueConverter();
	

	private AdminOrgHistoryEntityFieldValueConverter() {
	}

	public static AdminOrgHistoryEntityFieldValueConverter getInstance() {
		return converter;
	}	
	
	@Override
	protected String getMainEntityField() {
		return "adminorg";
	}
	

	@Override
	protected String getEntityType() {
		return "1010";
	}
	
}
