package com.welvolor.modulelink.example;

import com.welvolor.modulelink.impl.web.JServletAction;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The module's default action "hello": writes the greeting, the name parameter and the module
 * context's name, as in "Hello, Ann (hello-1.0)".
 */
public class JHelloAction extends JServletAction {

	@Override
	public String getActionName() {
		return "hello";
	}

	/**
	 * Returns true for every module name, so this action is the default action of any module it is
	 * loaded into.
	 */
	@Override
	public boolean isDefault(String moduleName) {
		return true;
	}

	@Override
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// A missing greeting init parameter or name request parameter prints as "null" through
		// string concatenation.
		ServletContext context = getServletConfig().getServletContext();
		// The content type is set before getWriter, so the writer encodes the text as UTF-8.
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().println(context.getInitParameter("greeting") + ", " + request.getParameter("name")
				+ " (" + context.getServletContextName() + ")");
	}
}
