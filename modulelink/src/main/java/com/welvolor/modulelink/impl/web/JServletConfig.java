/*
 * Supplies the ServletConfig handed to a servlet action at init: the servlet name is the action's
 * name, the context is the one passed in, and init parameters come from the given map. A null map
 * behaves as empty, giving null for every name and an empty enumeration.
 */
package com.welvolor.modulelink.impl.web;

import com.welvolor.modulelink.JAction;
import com.welvolor.modulelink.util.JEnumeration;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class JServletConfig implements ServletConfig {
	private final JAction action;
	private final ServletContext servletContext;
	private final Map<String, String> initParameters;

	public JServletConfig(JAction action, ServletContext servletContext, Map<String, String> initParameters) {
		this.action = action;
		this.servletContext = servletContext;
		this.initParameters = initParameters;
	}

	@Override
	public String getServletName() {
		return action.getActionName();
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public String getInitParameter(String name) {
		return initParameters != null ? initParameters.get(name) : null;
	}

	public Enumeration<String> getInitParameterNames() {
		return initParameters != null ? new JEnumeration<String>(initParameters.keySet())
				: new JEnumeration<String>();
	}

}
