/*
 * Manages web modules: each gets a JWebModuleClassLoader built from the module URLs, the current
 * thread's context class loader and the module's web root directory, and is loaded as a JWebModule
 * over the shared container servlet context. Configs that are not JWebModuleConfig are rejected
 * before any class loader is created.
 */
package com.welvolor.modulelink.impl.web;

import com.welvolor.modulelink.JModule;
import com.welvolor.modulelink.JModuleConfig;
import com.welvolor.modulelink.impl.JAbstractModuleManager;
import com.welvolor.modulelink.util.JAssert;
import com.welvolor.modulelink.util.JModuleClassLoader;
import com.welvolor.modulelink.util.JWebModuleClassLoader;

import java.io.File;

import javax.servlet.ServletContext;

public class JWebModuleManager extends JAbstractModuleManager {
	private final ServletContext servletContext;

	public JWebModuleManager(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	protected JModuleClassLoader createModuleClassLoader(JModuleConfig moduleConfig) {
		JAssert.checkArgument(moduleConfig instanceof JWebModuleConfig, "moduleConfig must "
				+ JWebModuleConfig.class.getSimpleName() + ".");
		return new JWebModuleClassLoader(moduleConfig.getModuleUrls(), Thread.currentThread()
				.getContextClassLoader(), new File(((JWebModuleConfig) moduleConfig).getWebRootPath()));
	}

	@Override
	protected JModule load(JModuleConfig moduleConfig, ClassLoader moduleClassLoader) throws Exception {
		return new JWebModule(moduleConfig, moduleClassLoader, servletContext);
	}

}
