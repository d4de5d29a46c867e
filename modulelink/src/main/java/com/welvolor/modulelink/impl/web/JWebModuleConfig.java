/*
 * Holds a web module's settings on top of the base module config: the required web root directory,
 * context-level init parameters, and per-action servlet init parameter maps keyed by action name.
 * The second constructor takes name, version, description, URLs, scan packages, actions,
 * exclusions and active flag from an existing config. The set and with methods replace a whole
 * map, the add methods merge into it, and the remove methods drop single entries or an action's
 * whole map. Maps are stored and returned by reference, so a caller that changes one afterwards
 * changes this config.
 */
package com.welvolor.modulelink.impl.web;

import com.welvolor.modulelink.JModuleConfig;
import com.welvolor.modulelink.util.JAssert;

import java.util.HashMap;
import java.util.Map;

public class JWebModuleConfig extends JModuleConfig {
	/**
	 * Starts empty, and setInitParameters checks for null before replacing it;
	 * JDelegatingServletContext reads it without a null check.
	 */
	private Map<String, String> initParameters = new HashMap<String, String>();
	/**
	 * Keyed by action name, as looked up with action.getActionName().
	 */
	private Map<String/* action名称 */, Map<String, String>/* 配置项 */> servletInitParameters = new HashMap<String/* action名称 */, Map<String, String>/* 配置项 */>();
	private String webRootPath;

	public JWebModuleConfig(String name, String version, String webRootPath) {
		super(name, version);
		JAssert.checkNotNull(webRootPath, "webRootPath must not be null");
		this.webRootPath = webRootPath;
	}

	public JWebModuleConfig(JModuleConfig moduleConfig, String webRootPath) {
		super(moduleConfig.getName(), moduleConfig.getVersion());
		setDesc(moduleConfig.getDesc());
		setModuleUrls(moduleConfig.getModuleUrls());
		setScanPackages(moduleConfig.getScanPackages());
		setActions(moduleConfig.getActions());
		setExclusionActions(moduleConfig.getExclusionActions());
		setActive(moduleConfig.isActive());
		JAssert.checkNotNull(webRootPath, "webRootPath must not be null");
		this.webRootPath = webRootPath;
	}

	public String getWebRootPath() {
		return webRootPath;
	}

	public Map<String, String> getInitParameters() {
		return initParameters;
	}

	public void setInitParameters(Map<String, String> initParameters) {
		JAssert.checkNotNull(initParameters, "initParameters must not be null");
		this.initParameters = initParameters;
	}

	public JWebModuleConfig withInitParameters(Map<String, String> initParameters) {
		setInitParameters(initParameters);
		return this;
	}

	/**
	 * Merges into the current map: existing names are overwritten, other entries stay, and a null
	 * argument changes nothing.
	 */
	public JWebModuleConfig addInitParameters(Map<String, String> initParameters) {
		if (initParameters != null) {
			this.initParameters.putAll(initParameters);
		}
		return this;
	}

	public JWebModuleConfig addInitParameter(String name, String value) {
		JAssert.checkNotNull(name, "name must not be null");
		// A null value is stored as is; JDelegatingServletContext.getInitParameter then falls back
		// to the container parameter of that name.
		initParameters.put(name, value);
		return this;
	}

	public JWebModuleConfig removeInitParameter(String name) {
		initParameters.remove(name);
		return this;
	}

	/**
	 * 获取JServletAction初始化参数
	 * 
	 * @param name
	 * @return
	 */
	public Map<String, String> getServletInitParameters(String name) {
		// Returns null for an action with nothing configured, which JServletConfig treats as
		// having no parameters.
		return servletInitParameters.get(name);
	}

	/**
	 * 获取JServletAction初始化参数
	 * 
	 * @return
	 */
	public Map<String, Map<String, String>> getServletInitParameters() {
		return servletInitParameters;
	}

	/**
	 * 设置JServletAction初始化参数,JServletAction#getServletInfo()
	 * 
	 * @param actionName
	 * @param initParameters
	 */
	public void setServletInitParameters(String actionName, Map<String, String> initParameters) {
		JAssert.checkNotNull(actionName, "actionName must not be null");
		JAssert.checkNotNull(initParameters, "initParameters must not be null");
		// Replaces any map already set for the action.
		servletInitParameters.put(actionName, initParameters);
	}

	/**
	 * 设置JServletAction初始化参数,JServletAction#getServletInfo()
	 * 
	 * @param actionName
	 * @param initParameters
	 * @return
	 */
	public JWebModuleConfig withServletInitParameters(String actionName, Map<String, String> initParameters) {
		setServletInitParameters(actionName, initParameters);
		return this;
	}

	/**
	 * 添加JServletAction初始化参数,JServletAction#getServletInfo()
	 * 
	 * @param actionName
	 * @param initParameters
	 * @return
	 */
	public JWebModuleConfig addServletInitParameters(String actionName, Map<String, String> initParameters) {
		JAssert.checkNotNull(actionName, "actionName must not be null");
		if (initParameters != null) {
			// The action's map is created on first use, so later adds merge into it: adding {a=1}
			// and then {b=2} for action "x" leaves x with a=1 and b=2.
			Map<String, String> parameters = servletInitParameters.get(actionName);
			if (parameters == null) {
				parameters = new HashMap<String, String>();
				servletInitParameters.put(actionName, parameters);
			}
			parameters.putAll(initParameters);
		}
		return this;
	}

	/**
	 * 添加JServletAction初始化参数,JServletAction#getServletInfo()
	 * 
	 * @param actionName
	 * @param name
	 * @param value
	 * @return
	 */
	public JWebModuleConfig addServletInitParameter(String actionName, String name, String value) {
		JAssert.checkNotNull(actionName, "actionName must not be null");
		JAssert.checkNotNull(name, "name must not be null");
		// Unlike addInitParameter, a null value is ignored here and any existing value for the
		// name is left unchanged.
		if (value != null) {
			Map<String, String> parameters = servletInitParameters.get(actionName);
			if (parameters == null) {
				parameters = new HashMap<String, String>();
				servletInitParameters.put(actionName, parameters);
			}
			parameters.put(name, value);
		}
		return this;
	}

	/**
	 * 移除JServletAction初始化参数,JServletAction#getServletInfo()
	 * 
	 * @param actionName
	 * @param name
	 * @return
	 */
	public JWebModuleConfig removeServletInitParameter(String actionName, String name) {
		// Removing from an action with no map does nothing; an action's map stays registered even
		// when it becomes empty.
		Map<String, String> parameters = servletInitParameters.get(actionName);
		if (parameters != null) {
			parameters.remove(name);
		}
		return this;
	}

	/**
	 * 移除JServletAction初始化参数,JServletAction#getServletInfo()
	 * 
	 * @param actionName
	 * @return
	 */
	public JWebModuleConfig removeServletInitParameter(String actionName) {
		servletInitParameters.remove(actionName);
		return this;
	}
}
