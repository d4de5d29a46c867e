/*
 * Holds the settings one module version is loaded from: its name and version, the class path URLs,
 * the packages to scan for actions, the listed and excluded action class names, and an active
 * flag. The getters return the live sets, so callers fill them in place, as the tests do with
 * getScanPackages().add(...). The setters replace a set whole.
 */
package com.welvolor.modulelink;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * 模块配置
 */
public class JModuleConfig {
	/**
	 * Name and version are final because the manager keys each loaded module by name and then by
	 * version.
	 */
	private final String name;
	private final String version;
	private String desc;
	// 模块类路径
	private Set<URL> moduleUrls = new HashSet<URL>();
	// 扫描action的包
	private Set<String> scanPackages = new HashSet<String>();
	// action类名
	private Set<String> actions = new HashSet<String>();
	// 排除的action类名
	private Set<String> exclusionActions = new HashSet<String>();
	private boolean active = true;

	public JModuleConfig(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Set<URL> getModuleUrls() {
		return moduleUrls;
	}

	public void setModuleUrls(Set<URL> moduleUrls) {
		this.moduleUrls = moduleUrls;
	}

	public Set<String> getScanPackages() {
		return scanPackages;
	}

	public void setScanPackages(Set<String> scanPackages) {
		this.scanPackages = scanPackages;
	}

	public Set<String> getActions() {
		return actions;
	}

	public void setActions(Set<String> actions) {
		this.actions = actions;
	}

	public Set<String> getExclusionActions() {
		return exclusionActions;
	}

	public void setExclusionActions(Set<String> exclusionActions) {
		this.exclusionActions = exclusionActions;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
