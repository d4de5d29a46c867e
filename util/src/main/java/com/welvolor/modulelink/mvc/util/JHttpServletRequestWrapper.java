package com.welvolor.modulelink.mvc.util;

import com.welvolor.modulelink.util.JAssert;
import com.welvolor.modulelink.util.JEnumeration;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 请求参数相关处理包装类
 * 
 * @see HttpServletRequestWrapper
 */
public class JHttpServletRequestWrapper extends HttpServletRequestWrapper {
	/* 请求参数缓存 */
	private Map<String, ?> paraMap = null;

	public JHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/**
	 * 解析请求参数至缓存中
	 */
	private void ensureParseParameter() {
		// Loads the wrapped request's parameters once, on first read. A map already given to
		// setParameterMap is never overwritten.
		if (paraMap == null) {
			synchronized (this) {
				if (paraMap == null)
					paraMap = super.getRequest().getParameterMap();
			}
		}
	}

	/**
	 * @see HttpServletRequestWrapper#getRequest()
	 */
	@Override
	public ServletRequest getRequest() {
		// Returns the wrapped request, so code that unwraps through getRequest reaches the
		// container request. The cached or replaced parameters are read through this wrapper.
		return super.getRequest();
	}

	/**
	 * @see HttpServletRequestWrapper#getParameter(String)
	 */
	public String getParameter(String name) {
		ensureParseParameter();
		return JWebUtils.getFirstParam(paraMap.get(name));
	}

	/**
	 * @see HttpServletRequestWrapper#getParameterNames()
	 */
	@Override
	public Enumeration<String> getParameterNames() {
		ensureParseParameter();
		return new JEnumeration(paraMap.keySet());
	}

	/**
	 * @see HttpServletRequestWrapper#getParameterValues(String)
	 */
	@Override
	public String[] getParameterValues(String name) {
		ensureParseParameter();
		return JWebUtils.getParams(paraMap.get(name));
	}

	/**
	 * @see HttpServletRequestWrapper#getParameterMap()
	 */
	@Override
	public Map<String, ?> getParameterMap() {
		ensureParseParameter();
		return paraMap;
	}

	/**
	 * 设置请求参数列表
	 * 
	 * @param paraMap
	 *            请求参数列表
	 */
	public void setParameterMap(Map<String, ?> paraMap) {
		// A null map would be refilled from the wrapped request on the next read.
		JAssert.checkNotNull(paraMap, "paraMap must not be null.");
		this.paraMap = paraMap;
	}
}
