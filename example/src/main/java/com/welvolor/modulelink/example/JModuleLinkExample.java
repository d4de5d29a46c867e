package com.welvolor.modulelink.example;

import com.welvolor.modulelink.impl.web.JWebModule;
import com.welvolor.modulelink.impl.web.JWebModuleConfig;
import com.welvolor.modulelink.impl.web.JWebModuleManager;

import java.io.File;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * Example web application: loads the module "hello" at init and serves its actions, "/hello" by
 * name and "/" by the default action.
 */
public class JModuleLinkExample extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private JWebModuleManager moduleManager;
	private JWebModule module;

	/**
	 * Starts embedded Jetty 6 on the port given as the first argument, 8080 when none.
	 */
	public static void main(String[] args) throws Exception {
		// A non-numeric first argument makes Integer.parseInt throw NumberFormatException before
		// the server is built.
		Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		Context context = new Context(server, "/", Context.SESSIONS);
		context.addServlet(new ServletHolder(new JModuleLinkExample()), "/*");
		server.start();
		// join blocks the main thread until the server stops.
		server.join();
	}

	@Override
	public void init() throws ServletException {
		moduleManager = new JWebModuleManager(getServletContext());
		// The web root is the working folder.
		JWebModuleConfig moduleConfig = new JWebModuleConfig("hello", "1.0", new File("").getAbsolutePath());
		// Adds this package to the action scan packages; JHelloAction lives in it.
		moduleConfig.getScanPackages().add(JModuleLinkExample.class.getPackage().getName());
		moduleConfig.addInitParameter("greeting", "Hello");
		// The cast throws ClassCastException if the manager returns a module that is not a
		// JWebModule.
		module = (JWebModule) moduleManager.load(moduleConfig);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) {
		String path = request.getPathInfo();
		// A null path info (a request for the bare context) and "/" both go to the default action.
		if (path == null || "/".equals(path)) {
			module.doDefaultAction(request, response);
		} else {
			// Drops the leading "/", so "/hello" looks up the action "hello".
			module.doServletAction(path.substring(1), request, response);
		}
	}

	@Override
	public void destroy() {
		// Unloads and destroys every loaded version of "hello".
		moduleManager.unload("hello");
	}
}
