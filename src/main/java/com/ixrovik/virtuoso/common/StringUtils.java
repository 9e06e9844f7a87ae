package com.ixrovik.virtuoso.common;

public class StringUtils {
	/**
	 * Return true if string is null or empty
	 * 
	 * @param source String to check
	 * @return true if null or empty
	 */
	public static boolean isEmpty(String source) {
		// Whitespace-only strings such as " " count as non-empty.
		return source == null || source.length() == 0;
	}
}
