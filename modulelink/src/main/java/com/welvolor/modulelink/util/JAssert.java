/*
 * Static precondition checks, each throwing the standard exception for its kind:
 * NullPointerException, IllegalArgumentException or IllegalStateException, carrying the given
 * message.
 */
package com.welvolor.modulelink.util;

/**
 * 参数与状态校验
 */
public final class JAssert {

	private JAssert() {
	}

	public static void checkNotNull(Object reference, String message) {
		if (reference == null) {
			throw new NullPointerException(message);
		}
	}

	public static void checkArgument(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * The message is String.format(template, args).
	 */
	public static void checkState(boolean expression, String template, Object... args) {
		if (!expression) {
			// The template is formatted only on failure, so a passing check does no formatting
			// work.
			throw new IllegalStateException(String.format(template, args));
		}
	}
}
