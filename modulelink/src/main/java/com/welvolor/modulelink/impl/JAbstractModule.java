/*
 * Base class for modules. Subclasses fill the protected actions map and defaultAction, and this
 * class answers lookups from that map and tears both down on destroy. Lookups read the map without
 * taking any lock.
 */
package com.welvolor.modulelink.impl;

import com.welvolor.modulelink.JAction;
import com.welvolor.modulelink.JModule;
import com.welvolor.modulelink.JModuleConfig;
import com.welvolor.modulelink.util.JLogFactory;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 模块基类: keeps the actions by name and closes the module class loader on destroy
 */
public abstract class JAbstractModule implements JModule {
	private static final JLogFactory.JLog logger = JLogFactory.getLog(JAbstractModule.class);

	// action名称 -> action
	protected final Map<String, JAction> actions = new HashMap<String, JAction>();
	// 默认处理器
	protected JAction defaultAction;
	private final JModuleConfig moduleConfig;

	public JAbstractModule(JModuleConfig moduleConfig) {
		this.moduleConfig = moduleConfig;
	}

	public boolean hasAction(String name) {
		return actions.containsKey(name);
	}

	@Override
	public JAction findAction(String name) {
		return actions.get(name);
	}

	@Override
	public Set<String> getActionNames() {
		// Returns the map's live key view, not a copy, so it shrinks to nothing when destroy
		// clears the map.
		return actions.keySet();
	}

	@Override
	public JModuleConfig getModuleConfig() {
		return moduleConfig;
	}

	@Override
	public void destroy() {
		// Clears the actions first, so findAction has nothing left to hand out before the loader
		// that defined their classes is closed.
		actions.clear();
		defaultAction = null;
		ClassLoader classLoader = getModuleClassLoader();
		// Only a Closeable loader is closed; a URLClassLoader such as JModuleClassLoader is one. A
		// close failure is logged rather than thrown, so the rest of teardown is not cut short.
		if (classLoader instanceof Closeable) {
			try {
				((Closeable) classLoader).close();
			} catch (IOException e) {
				logger.error("close module class loader error.", e);
			}
		}
	}
}
