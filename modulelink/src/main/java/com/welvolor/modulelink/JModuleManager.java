package com.welvolor.modulelink;

import java.util.List;
import java.util.Set;

/**
 * 模块管理器. Several versions of one module name can be loaded side by side.
 */
public interface JModuleManager {

	/**
	 * Loads the module, replacing and destroying a loaded one of the same name and version.
	 */
	JModule load(JModuleConfig moduleConfig);

	/**
	 * Unloads every version of the name. Does nothing when none is loaded.
	 */
	void unload(String name);

	/**
	 * Unloads one version. The name stays registered while other versions remain.
	 */
	void unload(String name, String version);

	/**
	 * True while at least one version of the name is loaded.
	 */
	boolean has(String name);

	boolean has(String name, String version);

	List<JModule> getModules();

	/**
	 * Empty when no version of the name is loaded.
	 */
	List<JModule> getModules(String name);

	Set<String> getModuleNames();
}
