package com.welvolor.modulelink;

/**
 * Unchecked, so modules and actions can throw it where no throws clause allows a checked one.
 */
public class JModuleLinkException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JModuleLinkException(String message) {
		super(message);
	}

	/**
	 * Used to wrap a checked exception, as JAbstractModuleManager.load does.
	 */
	public JModuleLinkException(Throwable cause) {
		super(cause);
	}
}
