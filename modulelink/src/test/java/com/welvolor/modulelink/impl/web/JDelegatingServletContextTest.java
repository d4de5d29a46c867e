/*
 * Tests the module view of the servlet context and the session. Module shop is loaded from the
 * fixture package into a manager over a mocked container context, and the module context is
 * reached through the loaded hello servlet's config. Resources, init parameters and attributes are
 * checked to come from the module first and the container second, with attribute writes kept off
 * the container.
 */
package com.welvolor.modulelink.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.welvolor.modulelink.JModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JDelegatingServletContextTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ServletContext container = mock(ServletContext.class);
	/**
	 * The manager hands this mock to each module as its container context, so stubs set before
	 * loadHello decide what the module context falls back to.
	 */
	private final JWebModuleManager manager = new JWebModuleManager(container);

	private Servlet loadHello(JWebModuleConfig config) {
		// Adds the context parameter greeting=Hi before loading. The cast to Servlet relies on
		// hello being a servlet action.
		JModule module = manager.load(config.addInitParameter("greeting", "Hi"));
		return (Servlet) module.findAction("hello");
	}

	private static String read(InputStream in) {
		Scanner scanner = new Scanner(in, "UTF-8");
		// Reads only the first line, which is all the one-word files and streams here hold.
		String text = scanner.nextLine();
		scanner.close();
		return text;
	}

	@Test
	public void moduleContextComesBeforeContainer() throws Exception {
		// a.png exists only in the module web root and b.png only in the container stubs, so each
		// lookup shows which side answered.
		File img = new File(folder.getRoot(), "img");
		img.mkdirs();
		FileWriter writer = new FileWriter(new File(img, "a.png"));
		writer.write("module");
		writer.close();
		URL containerUrl = new URL("file:/container/img/b.png");
		when(container.getResource("/img/b.png")).thenReturn(containerUrl);
		when(container.getResourceAsStream("/img/b.png")).thenReturn(new ByteArrayInputStream("container".getBytes()));
		when(container.getResourcePaths("/img/")).thenReturn(new HashSet<String>(Arrays.asList("/img/a.png", "/img/b.png")));
		when(container.getInitParameter(anyString())).thenReturn("container");
		when(container.getAttribute("shared")).thenReturn("container");
		Servlet hello = loadHello(JWebModuleManagerTest.config(folder.getRoot(), "1.0"));
		ServletContext context = hello.getServletConfig().getServletContext();

		assertEquals(new File(img, "a.png").toURI().toURL(), context.getResource("/img/a.png"));
		assertSame(containerUrl, context.getResource("/img/b.png"));
		assertEquals("module", read(context.getResourceAsStream("/img/a.png")));
		assertEquals("container", read(context.getResourceAsStream("/img/b.png")));
		// Both sides list a.png, and the expected set names it just once.
		assertEquals(new HashSet<String>(Arrays.asList("/img/a.png", "/img/b.png")), context.getResourcePaths("/img/"));
		assertEquals(new File(img, "a.png").getAbsolutePath(), context.getRealPath("/img/a.png"));

		assertEquals("Hi", context.getInitParameter("greeting"));
		// other is not a module parameter, so the container stub's value "container" comes back.
		assertEquals("container", context.getInitParameter("other"));
		context.setAttribute("shared", "module");
		assertEquals("module", context.getAttribute("shared"));
		// A module attribute shadows the container's without writing to it. Removing it, or
		// setting it to null, uncovers the container value again.
		verify(container, never()).setAttribute(anyString(), any());
		context.removeAttribute("shared");
		assertEquals("container", context.getAttribute("shared"));
		context.setAttribute("shared", "module");
		context.setAttribute("shared", null);
		assertEquals("container", context.getAttribute("shared"));

		assertSame(hello, context.getServlet("hello"));
		assertEquals(Collections.singletonList(hello), Collections.list(context.getServlets()));
		assertEquals(Collections.singletonList("hello"), Collections.list(context.getServletNames()));
		// The context name joins the module name and version with a hyphen: shop and 1.0 give
		// shop-1.0.
		assertEquals("shop-1.0", context.getServletContextName());
		// prefix comes from addServletInitParameter for the servlet named hello, separate from the
		// context parameter greeting.
		assertEquals("Hi ", hello.getServletConfig().getInitParameter("prefix"));
	}

	@Test
	public void realPathIsRefusedWithoutWebRoot() {
		// An empty web root leaves no folder to resolve real paths against.
		JWebModuleConfig config = new JWebModuleConfig("shop", "1.0", "");
		config.getScanPackages().add("com.welvolor.modulelink.fixture");
		// Without this exclusion the two hello actions clash and the load throws
		// IllegalStateException, as the manager test shows.
		config.getExclusionActions().add("com.welvolor.modulelink.fixture.JDuplicateHelloAction");
		ServletContext context = loadHello(config).getServletConfig().getServletContext();
		assertThrows(UnsupportedOperationException.class, () -> context.getRealPath("/a.png"));
	}

	@Test
	public void moduleRequestGivesModuleSession() {
		ServletContext context = loadHello(JWebModuleManagerTest.config(folder.getRoot(), "1.0")).getServletConfig()
				.getServletContext();
		HttpServletRequest request = mock(HttpServletRequest.class);
		JDelegatingHttpServletRequest moduleRequest = new JDelegatingHttpServletRequest(request, context);
		// The mocked request returns null for getSession(false), so no module session exists yet.
		assertNull(moduleRequest.getSession(false));
		assertSame(request, moduleRequest.getRequest());

		HttpSession session = mock(HttpSession.class);
		when(request.getSession()).thenReturn(session);
		HttpSession moduleSession = moduleRequest.getSession();
		assertSame(context, moduleSession.getServletContext());
		// Once created, the wrapper is kept, so later calls return the same object whatever the
		// create flag.
		assertSame(moduleSession, moduleRequest.getSession(false));
		assertSame(moduleSession, moduleRequest.getSession());
		moduleSession.setAttribute("user", "Ann");
		verify(session).setAttribute("user", "Ann");
		// The request resolves real paths through the module context, here against the temporary
		// web root.
		assertEquals(new File(folder.getRoot(), "a.png").getAbsolutePath(), moduleRequest.getRealPath("/a.png"));
	}
}
