package com.ixrovik.presencepro.util;

import com.ixrovik.virtuoso.common.StringUtils;

/**
 * String checks under the names the screens use.
 */
public class StringUtil {

	/**
	 * True for null or "" (see StringUtils.isEmpty).
	 */
	public static boolean isEmpty(String source) {
		return StringUtils.isEmpty(source);
	}

	/**
	 * True for null or text of whitespace only, e.g. " \n".
	 */
	public static boolean isBlank(String source) {
		return source == null || source.trim().length() == 0;
	}

	/**
	 * True when source reads as an int, e.g. "42" or "-7", so Integer.parseInt accepts it.
	 */
	public static boolean isNumeric(String source) {
		try {
			Integer.parseInt(source);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
