/*
 * Base class for actions that are also servlets: execute accepts only a JWebContext, runs service
 * with its request and response and returns null, wrapping any exception in JModuleLinkException.
 * init(ServletConfig) stores the config before calling the no-argument hook, so overrides of the
 * hook can already read getServletConfig().
 */
package com.welvolor.modulelink.impl.web;

import com.welvolor.modulelink.JAction;
import com.welvolor.modulelink.JModuleLinkException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public abstract class JServletAction implements JAction, Servlet {
	private ServletConfig servletConfig;

	@Override
	public Object execute(Object in) throws JModuleLinkException {
		if (in instanceof JWebContext) {
			JWebContext webContext = (JWebContext) in;
			try {
				service(webContext.getRequest(), webContext.getResponse());
			} catch (Exception e) {
				throw new JModuleLinkException(e);
			}
			return null;
		}
		throw new IllegalArgumentException("action parameter must " + JWebContext.class.getSimpleName()
				+ ", current:" + in);
	}

	@Override
	public boolean isDefault(String moduleName) {
		return false;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		this.servletConfig = config;
		init();
	}

	protected void init() throws ServletException {
	}

	@Override
	public ServletConfig getServletConfig() {
		return servletConfig;
	}

	/**
	 * Returns the servlet name from the config, so it needs init to have run first.
	 */
	public String getServletInfo() {
		return servletConfig.getServletName();
	}

	@Override
	public void destroy() {
	}
}
