/*
 * Pairs the request and response that a servlet action runs with, passed as the single Object
 * argument of JAction.execute. Both are fixed at construction.
 */
package com.welvolor.modulelink.impl.web;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The request and response that a JServletAction is executed with.
 */
public class JWebContext {
	private final ServletRequest request;
	private final ServletResponse response;

	public JWebContext(ServletRequest request, ServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public ServletRequest getRequest() {
		return request;
	}

	public ServletResponse getResponse() {
		return response;
	}
}
