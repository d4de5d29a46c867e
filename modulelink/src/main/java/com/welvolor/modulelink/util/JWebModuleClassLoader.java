/*
 * A module class loader that, besides the given URLs, searches a web root's WEB-INF/classes
 * directory and every entry in WEB-INF/lib. A lookup of the empty resource name returns the
 * classes directory URL.
 */
package com.welvolor.modulelink.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * 基于web项目的模块专用类加载器
 *
 */
public class JWebModuleClassLoader extends JModuleClassLoader {
	private static final JLogFactory.JLog logger = JLogFactory.getLog(JWebModuleClassLoader.class);
	// 类路径
	private URL classesUrl;

	public JWebModuleClassLoader(Set<URL> urls, File webRoot) {
		super(urls);
		JAssert.checkNotNull(webRoot, "webRoot must not be null.");
		// 按照web标准加载
		File classesRoot = new File(webRoot, "WEB-INF/classes");
		try {
			// Recorded even when the directory does not exist, so getResource("") still returns
			// it; it stays null only if URL conversion failed.
			classesUrl = classesRoot.toURI().toURL();
		} catch (MalformedURLException e) {
			logger.error("classes url error.", e);
		}
		addStandardWebUrl(classesRoot, new File(webRoot, "WEB-INF/lib"));
	}

	public JWebModuleClassLoader(Set<URL> urls, ClassLoader parent, File webRoot) {
		super(urls, parent);
		JAssert.checkNotNull(webRoot, "webRoot must not be null.");
		// 按照web标准加载
		File classesRoot = new File(webRoot, "WEB-INF/classes");
		try {
			classesUrl = classesRoot.toURI().toURL();
		} catch (MalformedURLException e) {
			logger.error("classes url error.", e);
		}
		addStandardWebUrl(classesRoot, new File(webRoot, "WEB-INF/lib"));
	}

	private void addStandardWebUrl(File classesRoot, File libRoot) {
		if (classesRoot.exists()) {
			try {
				addURL(classesRoot.toURI().toURL());
			} catch (MalformedURLException e) {
				logger.error("add classes url error.", e);
			}
		}
		if (libRoot.exists()) {
			// Every listed entry is added, not only jar files; listFiles returns null on an I/O
			// error, which the check below skips.
			File[] files = libRoot.listFiles();
			if (files != null) {
				for (File file : files) {
					try {
						addURL(file.toURI().toURL());
					} catch (MalformedURLException e) {
						logger.error("add lib url error.", e);
					}
				}
			}
		}
	}

	@Override
	public URL getResource(String name) {
		// A null name is passed on to the parent lookup; only the empty string is answered here.
		if (name != null && name.length() == 0) {
			return classesUrl;
		}
		return super.getResource(name);
	}
}
