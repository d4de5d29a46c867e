/*
 * Stores loaded modules in a two-level map from name to version to module. Subclasses build the
 * class loader and the module through createModuleClassLoader and load(config, loader). load
 * builds the module outside the lock, swaps it into the map under the lock, and destroys any
 * module it replaced after releasing the lock. Both unload methods likewise take entries out under
 * the lock and destroy them outside it. Versions of one name stay in insertion order, and a
 * replaced version keeps its first place in the LinkedHashMap.
 */
package com.welvolor.modulelink.impl;

import com.welvolor.modulelink.JModule;
import com.welvolor.modulelink.JModuleConfig;
import com.welvolor.modulelink.JModuleLinkException;
import com.welvolor.modulelink.JModuleManager;
import com.welvolor.modulelink.util.JLogFactory;
import com.welvolor.modulelink.util.JModuleClassLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the loaded modules by name and version. The scheduler's thread, the watch's thread and
 * request threads call it at once, so every access to the map holds its lock, and the queries
 * return copies that the caller may iterate while it unloads.
 */
public abstract class JAbstractModuleManager implements JModuleManager {
	private static final JLogFactory.JLog logger = JLogFactory.getLog(JAbstractModuleManager.class);

	// 模块名称 -> (版本 -> 模块)
	private final Map<String, Map<String, JModule>> modules = new HashMap<String, Map<String, JModule>>();

	/**
	 * Closes the new class loader, keeps nothing and throws when the module cannot be built. A
	 * checked exception is wrapped in JModuleLinkException.
	 */
	@Override
	public JModule load(JModuleConfig moduleConfig) {
		// Created before the try, so if creating the loader itself fails there is nothing to
		// close, and that exception propagates unchanged.
		JModuleClassLoader moduleClassLoader = createModuleClassLoader(moduleConfig);
		JModule module;
		try {
			// On a build failure the new loader is closed to release what it opened, and the error
			// is rethrown. The map is not touched, so an already loaded module of the same name
			// and version stays in place.
			module = load(moduleConfig, moduleClassLoader);
		} catch (Exception e) {
			try {
				moduleClassLoader.close();
			} catch (IOException closeError) {
				logger.error("close module class loader error.", closeError);
			}
			// Unchecked exceptions pass through as they are, such as the IllegalStateException for
			// a duplicate action. A checked one, such as ClassNotFoundException, becomes the cause
			// of a JModuleLinkException.
			throw e instanceof RuntimeException ? (RuntimeException) e : new JModuleLinkException(e);
		}
		JModule old;
		synchronized (modules) {
			Map<String, JModule> versions = modules.get(moduleConfig.getName());
			if (versions == null) {
				versions = new LinkedHashMap<String, JModule>();
				modules.put(moduleConfig.getName(), versions);
			}
			// put returns the module stored before under this version, if any. Loading shop 1.0
			// twice, for example, returns the first shop 1.0 here.
			old = versions.put(moduleConfig.getVersion(), module);
		}
		if (old != null) {
			// Destroyed after the lock is released, so closing the old loader does not hold up
			// other threads' queries and loads.
			old.destroy();
		}
		if (logger.isInfoEnabled()) {
			logger.info("JModuleLink load module: " + moduleConfig.getName() + ":" + moduleConfig.getVersion());
		}
		return module;
	}

	@Override
	public void unload(String name) {
		Map<String, JModule> versions;
		synchronized (modules) {
			// Removing the whole inner map under the lock hides every version of the name at once.
			// The destroy calls then run over this detached map without the lock.
			versions = modules.remove(name);
		}
		if (versions != null) {
			for (JModule module : versions.values()) {
				destroy(module);
			}
		}
	}

	@Override
	public void unload(String name, String version) {
		JModule module = null;
		synchronized (modules) {
			Map<String, JModule> versions = modules.get(name);
			if (versions != null) {
				module = versions.remove(version);
				// Drops the name when its last version goes, so has(name) turns false. Unloading
				// shop 1.0 and then shop 2.0, for example, removes "shop" on the second call.
				if (versions.isEmpty()) {
					modules.remove(name);
				}
			}
		}
		if (module != null) {
			destroy(module);
		}
	}

	private void destroy(JModule module) {
		module.destroy();
		if (logger.isInfoEnabled()) {
			logger.info("JModuleLink unload module: " + module.getModuleConfig().getName() + ":"
					+ module.getModuleConfig().getVersion());
		}
	}

	@Override
	public boolean has(String name) {
		synchronized (modules) {
			return modules.containsKey(name);
		}
	}

	@Override
	public boolean has(String name, String version) {
		synchronized (modules) {
			Map<String, JModule> versions = modules.get(name);
			return versions != null && versions.containsKey(version);
		}
	}

	@Override
	public List<JModule> getModules() {
		List<JModule> list = new ArrayList<JModule>();
		synchronized (modules) {
			for (Map<String, JModule> versions : modules.values()) {
				list.addAll(versions.values());
			}
		}
		return list;
	}

	@Override
	public List<JModule> getModules(String name) {
		synchronized (modules) {
			Map<String, JModule> versions = modules.get(name);
			// Returns a new list, or the immutable empty list for an unknown name, so the caller's
			// iteration is unaffected by later loads or unloads.
			return versions == null ? Collections.<JModule> emptyList() : new ArrayList<JModule>(versions.values());
		}
	}

	@Override
	public Set<String> getModuleNames() {
		synchronized (modules) {
			return new HashSet<String>(modules.keySet());
		}
	}

	/**
	 * 创建模块类加载器
	 */
	protected abstract JModuleClassLoader createModuleClassLoader(JModuleConfig moduleConfig);

	/**
	 * 在模块类加载器中构建模块
	 */
	protected abstract JModule load(JModuleConfig moduleConfig, ClassLoader moduleClassLoader) throws Exception;
}
