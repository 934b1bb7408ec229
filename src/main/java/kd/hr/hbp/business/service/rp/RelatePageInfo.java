/*
 * Holds the parameters of one related page as six strings, all set together in the constructor.
 * There are no setters, so an instance never changes after construction, and since nothing is
 * checked, any value may be null.
 */
package kd.hr.hbp.business.service.rp;

/**
 * 关联页签参数
 */
public class RelatePageInfo {

	private String number;
	private String pageInfo;
	private String name;
	private String pageType;
	private String mainPropName;
	private String filterCondition;

	public RelatePageInfo(String number, String pageInfo, String name, String pageType, String mainPropName,
			String filterCondition) {
		this.number = number;
		this.pageInfo = pageInfo;
		this.name = name;
		this.pageType = pageType;
		this.mainPropName = mainPropName;
		this.filterCondition = filterCondition;
	}

	public String getNumber() {
		return number;
	}

	public String getPageInfo() {
		return pageInfo;
	}

	public String getName() {
		return name;
	}

	public String getPageType() {
		return pageType;
	}

	public String getMainPropName() {
		return mainPropName;
	}

	public String getFilterCondition() {
		return filterCondition;
	}
}
