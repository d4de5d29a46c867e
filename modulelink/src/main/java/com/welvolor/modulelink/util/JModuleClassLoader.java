package com.welvolor.modulelink.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

/**
 * 模块专用类加载器: one for each loaded module version, closed when the module is destroyed
 */
public class JModuleClassLoader extends URLClassLoader {

	/**
	 * With no parent given, URLClassLoader uses the system class loader as parent.
	 */
	public JModuleClassLoader(Set<URL> urls) {
		super(urls.toArray(new URL[0]));
	}

	public JModuleClassLoader(Set<URL> urls, ClassLoader parent) {
		super(urls.toArray(new URL[0]), parent);
	}
}
