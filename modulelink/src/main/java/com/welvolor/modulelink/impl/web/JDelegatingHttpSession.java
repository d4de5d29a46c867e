/*
 * Wraps a container HttpSession so that module code reaching the ServletContext through the
 * session gets the module context. Attributes, id, timeouts and invalidation stay on the container
 * session. Attributes set through the wrapper are therefore shared with the container and with any
 * other wrapper over the same session; the test shows setAttribute arriving at the mocked
 * container session.
 */
package com.welvolor.modulelink.impl.web;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Module view of the container session. Every call goes to the container session, except
 * getServletContext, which returns the module context.
 */
@SuppressWarnings("deprecation")
public class JDelegatingHttpSession implements HttpSession {
	/**
	 * The wrapper keeps no session state of its own, so two wrappers over one session see the same
	 * attributes.
	 */
	private final HttpSession session;
	private final ServletContext servletContext;

	public JDelegatingHttpSession(HttpSession session, ServletContext servletContext) {
		this.session = session;
		this.servletContext = servletContext;
	}

	@Override
	public ServletContext getServletContext() {
		// The one method not forwarded: it returns the context given at construction instead of
		// the container's context.
		return servletContext;
	}

	@Override
	public long getCreationTime() {
		return session.getCreationTime();
	}

	@Override
	public String getId() {
		return session.getId();
	}

	@Override
	public long getLastAccessedTime() {
		return session.getLastAccessedTime();
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
		session.setMaxInactiveInterval(interval);
	}

	@Override
	public int getMaxInactiveInterval() {
		return session.getMaxInactiveInterval();
	}

	@Override
	public HttpSessionContext getSessionContext() {
		return session.getSessionContext();
	}

	@Override
	public Object getAttribute(String name) {
		return session.getAttribute(name);
	}

	@Override
	public Object getValue(String name) {
		return session.getValue(name);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Enumeration getAttributeNames() {
		return session.getAttributeNames();
	}

	@Override
	public String[] getValueNames() {
		return session.getValueNames();
	}

	@Override
	public void setAttribute(String name, Object value) {
		session.setAttribute(name, value);
	}

	@Override
	public void putValue(String name, Object value) {
		session.putValue(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		session.removeAttribute(name);
	}

	@Override
	public void removeValue(String name) {
		session.removeValue(name);
	}

	@Override
	public void invalidate() {
		// Invalidates the shared container session, which ends it for the container and for every
		// wrapper over it.
		session.invalidate();
	}

	@Override
	public boolean isNew() {
		return session.isNew();
	}
}
