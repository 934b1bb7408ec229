package kd.hr.hbp.common.constants;

import java.util.GregorianCalendar;

/**
 * 常量。
 */
public class HRBaseConstants {

	/**
	 * 默认失效日期 2199-12-31 的毫秒数。
	 */
	public static final long MAX_LOSEEFFECTDATETIME = new GregorianCalendar(2199, 11, 31).getTimeInMillis();
}
