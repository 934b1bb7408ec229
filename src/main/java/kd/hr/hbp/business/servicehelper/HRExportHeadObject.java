/*
 * Value pair set once in the constructor and only read afterwards; neither value is checked, so
 * null passes through.
 */
package kd.hr.hbp.business.servicehelper;

/**
 * 导出表头：数据列标识与列名
 */
public class HRExportHeadObject {

    private String columnId;

    private String columnAlias;

    public HRExportHeadObject(String columnId, String columnAlias) {
        this.columnId = columnId;
        this.columnAlias = columnAlias;
    }

    public String getColumnId() {
        return columnId;
    }

    public String getColumnAlias() {
        return columnAlias;
    }
}
