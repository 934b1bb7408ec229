/*
 * Bean describing one history entity of an entity type as handed to HistoryEntityRegister. It
 * names the entity holding the versions, the handler class that processes it, and the fields used
 * for dates and the version id.
 */
package kd.hr.hbp.common.history.model;

/**
 * 历史实体注册模型。
 */
public class HistoryEntityModel {

	private String hisEntityNumber;

	/**
	 * Fully qualified class name; the shown callers fill it from Class.getName() of an attach
	 * service.
	 */
	private String hisHandlerName;

	/**
	 * Start-date field name; tst_compxhis uses jobeffdt so its date lands apart from the main
	 * part's effdt on the shared row.
	 */
	private String bsedFieldName;

	private String bsledFieldName;

	/**
	 * Field on the current row that takes this entity's version id, such as vid or jobvid in the
	 * test.
	 */
	private String hisVerFieldName;

	private String index;

	private String modeType;

	public String getHisEntityNumber() {
		return hisEntityNumber;
	}

	public void setHisEntityNumber(String hisEntityNumber) {
		this.hisEntityNumber = hisEntityNumber;
	}

	public String getHisHandlerName() {
		return hisHandlerName;
	}

	public void setHisHandlerName(String hisHandlerName) {
		this.hisHandlerName = hisHandlerName;
	}

	public String getBsedFieldName() {
		return bsedFieldName;
	}

	public void setBsedFieldName(String bsedFieldName) {
		this.bsedFieldName = bsedFieldName;
	}

	public String getBsledFieldName() {
		return bsledFieldName;
	}

	public void setBsledFieldName(String bsledFieldName) {
		this.bsledFieldName = bsledFieldName;
	}

	public String getHisVerFieldName() {
		return hisVerFieldName;
	}

	public void setHisVerFieldName(String hisVerFieldName) {
		this.hisVerFieldName = hisVerFieldName;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getModeType() {
		return modeType;
	}

	public void setModeType(String modeType) {
		this.modeType = modeType;
	}
}
