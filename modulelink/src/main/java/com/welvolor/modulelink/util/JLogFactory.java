/*
 * Thin logging facade. Each getLog call wraps the java.util.logging Logger named after the class
 * in a JLog, mapping info to INFO, and error to SEVERE with the throwable attached.
 */
package com.welvolor.modulelink.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志工厂, over java.util.logging
 */
public final class JLogFactory {

	private JLogFactory() {
	}

	public static JLog getLog(Class<?> clazz) {
		final Logger logger = Logger.getLogger(clazz.getName());
		return new JLog() {
			@Override
			public boolean isInfoEnabled() {
				// Lets callers skip building a message string when INFO is off.
				return logger.isLoggable(Level.INFO);
			}

			@Override
			public void info(String message) {
				logger.info(message);
			}

			@Override
			public void error(String message, Throwable throwable) {
				logger.log(Level.SEVERE, message, throwable);
			}
		};
	}

	/**
	 * 日志
	 */
	public interface JLog {

		boolean isInfoEnabled();

		void info(String message);

		void error(String message, Throwable throwable);
	}
}
