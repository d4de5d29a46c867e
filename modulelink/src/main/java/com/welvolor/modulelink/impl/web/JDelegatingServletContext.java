/*
 * Gives a module its own view of the container's servlet context. Resources, real paths and
 * resource listings come first from the module's web root directory on disk and otherwise from the
 * container. Init parameters and attributes are looked up in the module's own maps before the
 * container's, and servlet lookups add the module's actions that implement Servlet. Name
 * enumerations merge both sources into one set, so a name present in both appears once, while
 * dispatchers, MIME types, versions and logging pass straight through.
 */
package com.welvolor.modulelink.impl.web;

import com.welvolor.modulelink.JAction;
import com.welvolor.modulelink.JModule;
import com.welvolor.modulelink.util.JEnumeration;
import com.welvolor.modulelink.util.JStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class JDelegatingServletContext implements ServletContext {
	private final ServletContext servletContext;
	private final JModule module;
	private final JWebModuleConfig moduleConfig;
	/**
	 * A ConcurrentHashMap rejects null names and null values, so setAttribute needs a name and
	 * takes a null value as removal.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	/**
	 * Built once from the module config, e.g. name "shop" and version "1.0" give "shop-1.0".
	 */
	private final String servletContextName;

	public JDelegatingServletContext(ServletContext servletContext, JModule module, JWebModuleConfig moduleConfig) {
		this.servletContext = servletContext;
		this.module = module;
		this.moduleConfig = moduleConfig;
		this.servletContextName = moduleConfig.getName() + "-" + moduleConfig.getVersion();
	}

	@SuppressWarnings("deprecation")
	@Override
	public String getContextPath() {
		return servletContext.getContextPath();
	}

	public ServletContext getContext(String uripath) {
		return null;
	}

	/**
	 * Reports the container's version numbers as the effective ones.
	 */
	public int getEffectiveMajorVersion() {
		return getMajorVersion();
	}

	public int getEffectiveMinorVersion() {
		return getMinorVersion();
	}

	@Override
	public int getMajorVersion() {
		return servletContext.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return servletContext.getMinorVersion();
	}

	@Override
	public String getMimeType(String file) {
		return servletContext.getMimeType(file);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<String> getResourcePaths(String path) {
		// A set is used, so a path listed by both the container and the web root appears once;
		// directories get a trailing slash from listPaths.
		Set<String> paths = new HashSet<String>();
		Set<String> containerPaths = servletContext.getResourcePaths(path);
		if (containerPaths != null) {
			paths.addAll(containerPaths);
		}
		String webRootPath = moduleConfig.getWebRootPath();
		if (!JStringUtils.isEmpty(webRootPath)) {
			// The path is resolved under the web root, and listFiles returns null when that
			// location is missing or not a directory, in which case only the container paths are
			// returned.
			File root = new File(moduleConfig.getWebRootPath(), path);
			// Child paths are cut after the web root. For example, web root "/w" (2 chars) and file
			// "/w/img/a.png" give "/img/a.png".
			int prefixLen = new File(webRootPath).getAbsolutePath().length();
			File[] list = root.listFiles();
			if (list != null) {
				for (File file : list) {
					listPaths(paths, file, prefixLen);
				}
			}
		}
		return paths;
	}

	/**
	 * Adds this entry and, for a directory, everything beneath it, depth-first, each cut to a path
	 * relative to the web root.
	 */
	private void listPaths(Set<String> paths, File root, int prefixLen) {
		if (root.isFile()) {
			paths.add(root.getAbsolutePath().substring(prefixLen));
		} else {
			paths.add(root.getAbsolutePath().substring(prefixLen) + "/");
			File[] list = root.listFiles();
			if (list != null) {
				for (File file : list) {
					listPaths(paths, file, prefixLen);
				}
			}
		}
	}

	@Override
	public URL getResource(String path) throws MalformedURLException {
		String webRootPath = moduleConfig.getWebRootPath();
		if (!JStringUtils.isEmpty(webRootPath)) {
			// A file under the web root shadows the container resource of the same path; the
			// container is asked only when no such file exists or no web root is set.
			File file = new File(webRootPath, path);
			if (file.exists()) {
				return file.toURI().toURL();
			}
		}
		return servletContext.getResource(path);
	}

	@Override
	public InputStream getResourceAsStream(String path) {
		String webRootPath = moduleConfig.getWebRootPath();
		if (!JStringUtils.isEmpty(webRootPath)) {
			File file = new File(webRootPath, path);
			if (file.exists()) {
				// If opening fails, e.g. the file vanished after the exists check, the exception
				// is ignored and the container's stream is returned instead.
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
				}
			}
		}
		return servletContext.getResourceAsStream(path);
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return servletContext.getRequestDispatcher(path);
	}

	@Override
	public RequestDispatcher getNamedDispatcher(String name) {
		return servletContext.getNamedDispatcher(name);
	}

	@Override
	public Servlet getServlet(String name) throws ServletException {
		// A module action that implements Servlet takes precedence over a container servlet of the
		// same name.
		JAction action = module.findAction(name);
		if (action instanceof Servlet) {
			return (Servlet) action;
		}
		return servletContext.getServlet(name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<Servlet> getServlets() {
		Enumeration<Servlet> servlets = servletContext.getServlets();
		// Keyed by servlet name, so an action servlet replaces a container servlet with the same
		// name; getServletConfig() is dereferenced, so every servlet must already have been
		// initialised with a config.
		HashMap<String, Servlet> map = new HashMap<String, Servlet>();
		if (servlets != null) {
			while (servlets.hasMoreElements()) {
				Servlet servlet = servlets.nextElement();
				map.put(servlet.getServletConfig().getServletName(), servlet);
			}
		}
		for (String name : module.getActionNames()) {
			JAction action = module.findAction(name);
			if (action instanceof Servlet) {
				Servlet servlet = (Servlet) action;
				map.put(servlet.getServletConfig().getServletName(), servlet);
			}
		}
		return new JEnumeration<Servlet>(map.values());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<String> getServletNames() {
		Enumeration<String> names = servletContext.getServletNames();
		Set<String> set = new HashSet<String>();
		if (names != null) {
			while (names.hasMoreElements()) {
				set.add(names.nextElement());
			}
		}
		// Only actions that implement Servlet are reported as servlet names.
		for (String name : module.getActionNames()) {
			JAction action = module.findAction(name);
			if (action instanceof Servlet) {
				set.add(name);
			}
		}
		return new JEnumeration<String>(set);
	}

	@Override
	public void log(String msg) {
		servletContext.log(msg);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void log(Exception exception, String msg) {
		servletContext.log(exception, msg);
	}

	@Override
	public void log(String message, Throwable throwable) {
		servletContext.log(message, throwable);
	}

	@Override
	public String getRealPath(String path) {
		// Unlike resource lookups there is no container fallback: without a web root this throws,
		// and the path is built whether or not the file exists.
		String webRootPath = moduleConfig.getWebRootPath();
		if (!JStringUtils.isEmpty(webRootPath)) {
			return new File(webRootPath, path).getAbsolutePath();
		}
		throw new UnsupportedOperationException("webRootPath not set.");
	}

	@Override
	public String getServerInfo() {
		return servletContext.getServerInfo();
	}

	@Override
	public String getInitParameter(String name) {
		// A module parameter overrides a container parameter of the same name; a module entry
		// mapped to null falls through to the container.
		String value = moduleConfig.getInitParameters().get(name);
		if (value == null) {
			return servletContext.getInitParameter(name);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<String> getInitParameterNames() {
		Enumeration<String> names = servletContext.getInitParameterNames();
		Set<String> set = new HashSet<String>();
		if (names != null) {
			while (names.hasMoreElements()) {
				set.add(names.nextElement());
			}
		}
		for (String name : moduleConfig.getInitParameters().keySet()) {
			set.add(name);
		}
		return new JEnumeration<String>(set);
	}

	@Override
	public Object getAttribute(String name) {
		// Attributes set through this context stay in the module's map and never reach the
		// container; a name not held here is read from the container.
		Object value = attributes.get(name);
		if (value == null) {
			return servletContext.getAttribute(name);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<String> getAttributeNames() {
		Enumeration<String> names = servletContext.getAttributeNames();
		Set<String> set = new HashSet<String>();
		if (names != null) {
			while (names.hasMoreElements()) {
				set.add(names.nextElement());
			}
		}
		set.addAll(attributes.keySet());
		return new JEnumeration<String>(set);
	}

	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	/**
	 * Removes only the module's own attribute; a container attribute of the same name is still
	 * returned by getAttribute afterwards.
	 */
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public String getServletContextName() {
		return servletContextName;
	}
}
