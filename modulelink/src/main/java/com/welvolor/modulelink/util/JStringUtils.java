package com.welvolor.modulelink.util;

/**
 * 字符串工具
 */
public final class JStringUtils {

	private JStringUtils() {
	}

	public static boolean isEmpty(CharSequence cs) {
		return cs == null || cs.length() == 0;
	}

	/**
	 * True for null, empty and white space only.
	 */
	public static boolean isBlank(CharSequence cs) {
		if (cs != null) {
			for (int i = 0; i < cs.length(); i++) {
				// Character.isWhitespace is false for the non-breaking space, so that counts as
				// content.
				if (!Character.isWhitespace(cs.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Null-safe: two nulls are equal.
	 */
	public static boolean equals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}
}
