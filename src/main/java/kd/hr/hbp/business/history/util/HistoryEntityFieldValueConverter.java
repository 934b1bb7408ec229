/*
 * Concrete converter whose constructor only sets entity type and main entity field on its abstract
 * base.
 */
package kd.hr.hbp.business.history.util;

/**
 * 按实体类型与主实体字段把数据转换为历史数据的工具类
 */
public class HistoryEntityFieldValueConverter extends AbstractHistoryEntityFieldValueConverter {

    public HistoryEntityFieldValueConverter(String entityType, String mainEntityField) {
        setEntityType(entityType);
        setMainEntityField(mainEntityField);
    }
}
