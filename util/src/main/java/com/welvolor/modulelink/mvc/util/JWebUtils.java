package com.welvolor.modulelink.mvc.util;

/**
 * 请求参数工具. A parameter value is a String[] where the map came from the container, or a single
 * value of any type where the caller gave one.
 */
public final class JWebUtils {

	private JWebUtils() {
	}

	/**
	 * The first value as a String. Null gives null, and so does an empty array.
	 */
	public static String getFirstParam(Object value) {
		if (value instanceof String[]) {
			String[] values = (String[]) value;
			return values.length == 0 ? null : values[0];
		}
		return value == null ? null : value.toString();
	}

	/**
	 * All values as a String[]. Null gives null.
	 */
	public static String[] getParams(Object value) {
		if (value instanceof String[]) {
			// The same array is returned, so writes to it reach the map.
			return (String[]) value;
		}
		// For example, Integer 3 gives { "3" }.
		return value == null ? null : new String[] { value.toString() };
	}
}
