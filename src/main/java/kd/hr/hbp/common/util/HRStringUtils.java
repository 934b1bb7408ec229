/*
 * Static pass-throughs to commons-lang3 StringUtils, so every null rule comes from that library:
 * isEmpty(null) is true, equals(null, null) is true, and equals(null, "a") is false.
 */
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具类，委托给 commons-lang3 的 StringUtils。
 */
public class HRStringUtils {

	public static boolean isEmpty(CharSequence cs) {
		return StringUtils.isEmpty(cs);
	}

	public static boolean isNotEmpty(CharSequence cs) {
		return StringUtils.isNotEmpty(cs);
	}

	public static boolean equals(CharSequence cs1, CharSequence cs2) {
		return StringUtils.equals(cs1, cs2);
	}

	public static boolean equalsIgnoreCase(CharSequence cs1, CharSequence cs2) {
		return StringUtils.equalsIgnoreCase(cs1, cs2);
	}

	/**
	 * Returns -1 when either argument is null or nothing matches; indexOfIgnoreCase("aBc", "b")
	 * gives 1.
	 */
	public static int indexOfIgnoreCase(CharSequence str, CharSequence searchStr) {
		return StringUtils.indexOfIgnoreCase(str, searchStr);
	}

	public static int lastIndexOfIgnoreCase(CharSequence str, CharSequence searchStr) {
		return StringUtils.lastIndexOfIgnoreCase(str, searchStr);
	}

	/**
	 * For "a!b!c" and "!", before-last gives "a!b" and after-last gives "c".
	 */
	public static String substringBeforeLast(String str, String separator) {
		return StringUtils.substringBeforeLast(str, separator);
	}

	public static String substringAfterLast(String str, String separator) {
		return StringUtils.substringAfterLast(str, separator);
	}

	public static boolean startsWithIgnoreCase(CharSequence str, CharSequence prefix) {
		return StringUtils.startsWithIgnoreCase(str, prefix);
	}

	public static String replace(String text, String searchString, String replacement) {
		return StringUtils.replace(text, searchString, replacement);
	}

	/**
	 * separatorChars is a set of single characters, and adjacent separators count as one, so
	 * split("a,,b;c", ",;") gives a, b, c.
	 */
	public static String[] split(String str, String separatorChars) {
		return StringUtils.split(str, separatorChars);
	}
}
