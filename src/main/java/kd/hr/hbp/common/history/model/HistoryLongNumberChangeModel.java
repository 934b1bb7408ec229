/*
 * Bean holding the settings of a long-number change: the handling service, the history entity, the
 * long-number and main entity field names, and two string-to-string maps. It only stores and
 * returns these values.
 */
package kd.hr.hbp.common.history.model;

import java.util.Map;


/**
 * 长编码变化处理模型。
 */
public class HistoryLongNumberChangeModel {

	private String handleService;

	private String hisEntityNumber;

	private String longNumberField;

	private String mainEntityField;

	/**
	 * Both maps stay null until set and are kept by reference, so a caller's later edits show
	 * through.
	 */
	private Map<String, String> otherServiceMap;

	private Map<String, String> otherServiceVidField;

	public String getHandleService() {
		return handleService;
	}

	public void setHandleService(String handleService) {
		this.handleService = handleService;
	}

	public String getHisEntityNumber() {
		return hisEntityNumber;
	}

	public void setHisEntityNumber(String hisEntityNumber) {
		this.hisEntityNumber = hisEntityNumber;
	}

	public String getLongNumberField() {
		return longNumberField;
	}

	public void setLongNumberField(String longNumberField) {
		this.longNumberField = longNumberField;
	}

	public String getMainEntityField() {
		return mainEntityField;
	}

	public void setMainEntityField(String mainEntityField) {
		this.mainEntityField = mainEntityField;
	}

	public Map<String, String> getOtherServiceMap() {
		return otherServiceMap;
	}

	public void setOtherServiceMap(Map<String, String> otherServiceMap) {
		this.otherServiceMap = otherServiceMap;
	}

	public Map<String, String> getOtherServiceVidField() {
		return otherServiceVidField;
	}

	public void setOtherServiceVidField(Map<String, String> otherServiceVidField) {
		this.otherServiceVidField = otherServiceVidField;
	}
}
