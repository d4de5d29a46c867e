/*
 * Wraps a container request so that the session it hands out is a JDelegatingHttpSession built
 * over the container session and the module's servlet context, and so that real paths resolve
 * through that context. The wrapper is cached in the session field when first built, so later
 * calls to either getSession overload return the same object.
 */
package com.welvolor.modulelink.impl.web;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class JDelegatingHttpServletRequest extends HttpServletRequestWrapper
{
    private ServletContext servletContext;
    private HttpSession session = null;

    public JDelegatingHttpServletRequest(HttpServletRequest request, ServletContext servletContext)
    {
        super(request);
        this.servletContext = servletContext;
    }

    /**
     * Returns the wrapped container request, so code that unwraps the request reaches it. The
     * module's session and real path are read through this wrapper.
     */
    public ServletRequest getRequest()
    {
        return super.getRequest();
    }

    @Override
    public HttpSession getSession()
    {
        if (this.session != null)
        {
            return this.session;
        }
        this.session = new JDelegatingHttpSession(super.getSession(), servletContext);
        return this.session;
    }

    @Override
    public HttpSession getSession(boolean create)
    {
        if (this.session != null)
        {
            return this.session;
        }
        // With create false the container may return null; then nothing is cached and null is
        // returned, so a later call can still create and wrap a session.
        HttpSession session = super.getSession(create);
        if (session != null)
        {
            this.session = new JDelegatingHttpSession(session, servletContext);
        }
        return this.session;
    }

    public String getRealPath(String path)
    {
        return servletContext.getRealPath(path);
    }

}
