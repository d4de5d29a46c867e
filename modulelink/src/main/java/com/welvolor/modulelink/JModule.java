package com.welvolor.modulelink;

import java.util.Set;

/**
 * 模块: the actions of one module version and the class loader they were loaded by
 */
public interface JModule {

	/**
	 * Null when the module has no action of that name.
	 */
	JAction findAction(String name);

	Set<String> getActionNames();

	/**
	 * The name and version in this config are the pair the manager keys the module by.
	 */
	JModuleConfig getModuleConfig();

	ClassLoader getModuleClassLoader();

	/**
	 * Releases the actions and the module class loader.
	 */
	void destroy();
}
