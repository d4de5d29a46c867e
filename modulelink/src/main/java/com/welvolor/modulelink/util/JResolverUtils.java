/*
 * Scans packages through a class loader, which setClassLoader must set before findImplementations
 * calls getResources on it. For each package it walks the jar entries or directory files under
 * every resource URL of the package path. Each .class name found becomes a class name, and the
 * class is kept when the parent type is assignable from it. Results build up in an
 * insertion-ordered set across calls, and findImplementations returns this so calls can be
 * chained.
 */
package com.welvolor.modulelink.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 类扫描工具: finds the classes of some packages and their sub-packages that are assignable to a
 * parent type, in directories and jars alike, wherever the class loader finds the packages.
 *
 * @param <T> 父类型
 */
public class JResolverUtils<T> {
	private static final JLogFactory.JLog logger = JLogFactory.getLog(JResolverUtils.class);

	/**
	 * A class met twice, such as in two scanned packages or two locations, is kept once.
	 */
	private final Set<Class<? extends T>> classes = new LinkedHashSet<Class<? extends T>>();
	// 排除的类名, a copy of its own
	private final Set<String> exclusions = new HashSet<String>();
	private ClassLoader classLoader;

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void setExclusions(Set<String> exclusions) {
		// Copies the names, so later changes to the caller's set do not alter the scan. Passing
		// null leaves no exclusions.
		this.exclusions.clear();
		addExclusions(exclusions);
	}

	public void addExclusions(Set<String> exclusions) {
		if (exclusions != null) {
			this.exclusions.addAll(exclusions);
		}
	}

	public Set<Class<? extends T>> getClasses() {
		return classes;
	}

	/**
	 * Keeps each class of the packages assignable to parent whose name is not excluded. A class
	 * that fails to load is logged and skipped.
	 */
	public JResolverUtils<T> findImplementations(Class<?> parent, String... packageNames) {
		for (String packageName : packageNames) {
			String path = packageName.replace('.', '/');
			try {
				Enumeration<URL> urls = classLoader.getResources(path);
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					URLConnection connection = url.openConnection();
					if (connection instanceof JarURLConnection) {
						// Without caching, the connection opens a JarFile of its own, which the
						// finally block can close without touching a cached one.
						connection.setUseCaches(false);
						JarFile jarFile = ((JarURLConnection) connection).getJarFile();
						try {
							for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
								String name = entries.nextElement().getName();
								// Entries of sub-packages match too: for path a/b, the entry
								// a/b/c/D.class is included. The trailing slash keeps a sibling
								// package such as a/bc out.
								if (name.startsWith(path + "/")) {
									addIfMatching(parent, name);
								}
							}
						} finally {
							jarFile.close();
						}
					} else {
						// Any URL other than a jar URL is treated as a directory. A
						// URISyntaxException is logged like an I/O error, and the rest of that
						// package's URLs are then skipped because the catch sits outside the loop.
						findInDirectory(parent, new File(url.toURI()), path);
					}
				}
			} catch (IOException | URISyntaxException e) {
				logger.error("scan package " + packageName + " error.", e);
			}
		}
		return this;
	}

	private void findInDirectory(Class<?> parent, File directory, String path) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = path + "/" + file.getName();
				if (file.isDirectory()) {
					findInDirectory(parent, file, name);
				} else {
					addIfMatching(parent, name);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void addIfMatching(Class<?> parent, String resourceName) {
		if (!resourceName.endsWith(".class")) {
			return;
		}
		// Strips the suffix and turns slashes into dots, so com/x/JA.class becomes com.x.JA. A
		// nested class stays in binary form, such as com.x.JA$JB.
		String className = resourceName.substring(0, resourceName.length() - ".class".length()).replace('/', '.');
		if (exclusions.contains(className)) {
			return;
		}
		try {
			// Passing false loads the class without running its static initializers.
			Class<?> clazz = Class.forName(className, false, classLoader);
			if (parent.isAssignableFrom(clazz)) {
				classes.add((Class<? extends T>) clazz);
			}
		} catch (ClassNotFoundException | LinkageError e) {
			logger.error("load class " + className + " error.", e);
		}
	}
}
