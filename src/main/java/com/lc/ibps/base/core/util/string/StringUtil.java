/*
 * Null-tolerant string checks, plus a trim that strips any listed characters from both ends.
 */
package com.lc.ibps.base.core.util.string;

/**
 * 字符串工具
 */
public class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isBlank(String str) {
		return str == null || str.isBlank();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static String trim(String str) {
		return str == null ? null : str.trim();
	}

	/**
	 * 去掉两端属于 chars 的字符
	 */
	public static String trimBoth(String str, String chars) {
		if (isEmpty(str)) {
			return str;
		}
		int start = 0;
		int end = str.length();
		// Each loop stops at the first character not in chars, and the end loop cannot pass start,
		// so trimBoth("--a-b--", "-") gives "a-b" and "---" gives "".
		while (start < end && chars.indexOf(str.charAt(start)) >= 0) {
			start++;
		}
		while (end > start && chars.indexOf(str.charAt(end - 1)) >= 0) {
			end--;
		}
		return str.substring(start, end);
	}
}
