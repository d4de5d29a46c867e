package com.welvolor.modulelink.util;

import com.welvolor.modulelink.JAction;

/**
 * 模块工具
 */
public final class JModuleUtils {

	private JModuleUtils() {
	}

	/**
	 * Runs the action with the thread's context class loader set to the action's class loader, and
	 * restores the old one after. A null action, such as an unknown action name or a module without
	 * a default action, fails with NullPointerException.
	 */
	public static Object doActionWithinModuleClassLoader(JAction action, Object in) {
		JAssert.checkNotNull(action, "action must not be null, no such action in the module.");
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		// Code inside the action that loads through the context class loader then finds the
		// module's classes.
		thread.setContextClassLoader(action.getClass().getClassLoader());
		try {
			return action.execute(in);
		} finally {
			// Restored even when the action throws, so the calling thread gets its own loader
			// back.
			thread.setContextClassLoader(old);
		}
	}
}
