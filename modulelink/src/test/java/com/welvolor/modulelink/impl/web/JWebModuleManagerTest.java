/*
 * Tests JWebModuleManager end to end on module shop built from the fixture package. It checks
 * which actions are found, the class path built from WEB-INF/classes and WEB-INF/lib, and that
 * actions run under the module class loader. It also covers the manager's queries and unloading,
 * and shows that a same-version reload replaces the module while a failed load leaves the manager
 * as it was.
 */
package com.welvolor.modulelink.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.welvolor.modulelink.JModuleLinkException;
import com.welvolor.modulelink.fixture.JDuplicateHelloAction;
import com.welvolor.modulelink.fixture.JHelloAction;
import com.welvolor.modulelink.listed.JListedAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JWebModuleManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final JWebModuleManager manager = new JWebModuleManager(mock(ServletContext.class));

	/**
	 * Module "shop" scanning the fixture package, with the duplicate excluded and one listed action.
	 */
	static JWebModuleConfig config(File webRoot, String version) {
		// webRoot.getPath() is the web root whose WEB-INF folders supply the module class path.
		JWebModuleConfig config = new JWebModuleConfig("shop", version, webRoot.getPath());
		config.getScanPackages().add("com.welvolor.modulelink.fixture");
		// The fixture holds two actions named hello, so this exclusion is what lets the load
		// succeed.
		config.getExclusionActions().add(JDuplicateHelloAction.class.getName());
		// JListedAction sits outside the scanned package and is added by class name, giving the
		// action listed.
		config.getActions().add(JListedAction.class.getName());
		config.addServletInitParameter("hello", "prefix", "Hi ");
		return config;
	}

	private JWebModule load(String version) throws Exception {
		File classes = new File(folder.getRoot(), "WEB-INF/classes");
		File lib = new File(folder.getRoot(), "WEB-INF/lib");
		// mkdirs is true only on the first call in a test, so the files are written once even when
		// a test loads several versions.
		if (classes.mkdirs() && lib.mkdirs()) {
			new File(classes, "a.txt").createNewFile();
			JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "b.jar")));
			jar.putNextEntry(new ZipEntry("b.txt"));
			// A jar whose only entry is b.txt, so finding b.txt shows that WEB-INF/lib jars are on
			// the module class path.
			jar.close();
		}
		return (JWebModule) manager.load(config(folder.getRoot(), version));
	}

	@Test
	public void loadsScannedAndListedActionsAndWebClassPath() throws Exception {
		JWebModule module = load("1.0");

		// The sub-package's echo is found, its nested interface and abstract class are left out.
		assertEquals(new HashSet<String>(Arrays.asList("hello", "echo", "listed")), module.getActionNames());
		// The exclusion set reads back unchanged after the load.
		assertEquals(Collections.singleton(JDuplicateHelloAction.class.getName()),
				module.getModuleConfig().getExclusionActions());
		ClassLoader moduleClassLoader = module.getModuleClassLoader();
		assertNotNull(moduleClassLoader.getResource("a.txt"));
		assertNotNull(moduleClassLoader.getResource("b.txt"));
	}

	@Test
	public void runsNamedAndDefaultActionWithinModuleClassLoader() throws Exception {
		JWebModule module = load("1.0");
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter("name")).thenReturn("Ann");
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(out, true));
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		// An empty loader that no action uses, so getting it back shows that the context class
		// loader was restored after each run.
		ClassLoader caller = new URLClassLoader(new URL[0]);
		thread.setContextClassLoader(caller);
		try {
			module.doServletAction("hello", request, response);
			module.doDefaultAction(request, response);
			assertSame(caller, thread.getContextClassLoader());
		} finally {
			thread.setContextClassLoader(old);
		}

		// Two runs, each writing the servlet prefix Hi followed by the name Ann.
		assertEquals("Hi AnnHi Ann", out.toString());
		// The loader the action recorded is the one that defined JHelloAction, which
		// doActionWithinModuleClassLoader sets as the context loader.
		assertSame(JHelloAction.class.getClassLoader(), ((JHelloAction) module.findAction("hello")).executedWith);
		// An unknown name reaches the null check in doActionWithinModuleClassLoader, which throws
		// NullPointerException with its message.
		NullPointerException missing = assertThrows(NullPointerException.class,
				() -> module.doServletAction("missing", request, response));
		assertNotNull(missing.getMessage());
	}

	@Test
	public void queriesAndUnloadsModules() throws Exception {
		JWebModule shop1 = load("1.0");
		load("2.0");
		// A third module under another name, so the counts below cover two names and three
		// modules.
		manager.load(new JWebModuleConfig("cart", "1.0", ""));
		JHelloAction hello = (JHelloAction) shop1.findAction("hello");

		assertTrue(manager.has("shop", "2.0"));
		assertEquals(new HashSet<String>(Arrays.asList("shop", "cart")), manager.getModuleNames());
		assertEquals(3, manager.getModules().size());
		assertEquals(2, manager.getModules("shop").size());

		manager.unload("shop", "1.0");
		assertTrue(hello.destroyed);
		// Unloading closed the module's class loader, so it no longer finds a.txt.
		assertNull(shop1.getModuleClassLoader().getResource("a.txt"));
		assertFalse(manager.has("shop", "1.0"));
		assertTrue(manager.has("shop"));

		manager.unload("shop");
		// Unloading an unknown name does nothing and throws nothing.
		manager.unload("none");
		assertFalse(manager.has("shop"));
		assertTrue(manager.getModules("shop").isEmpty());
		assertEquals(Collections.singleton("cart"), manager.getModuleNames());
	}

	@Test
	public void reloadReplacesSameVersionAndFailedLoadKeepsNothing() throws Exception {
		JHelloAction old = (JHelloAction) load("1.0").findAction("hello");
		// Same name and version: the new module takes the slot, and the old one is destroyed.
		JWebModule fresh = load("1.0");
		assertTrue(old.destroyed);
		assertEquals(Collections.singletonList(fresh), manager.getModules());

		JWebModuleConfig duplicate = config(folder.getRoot(), "2.0");
		// Clearing the exclusions brings back the duplicate hello, whose IllegalStateException
		// load passes through unchanged.
		duplicate.getExclusionActions().clear();
		assertThrows(IllegalStateException.class, () -> manager.load(duplicate));
		JWebModuleConfig blank = config(folder.getRoot(), "2.0");
		// Building this action fails, and the failure surfaces as JModuleLinkException.
		blank.getActions().add(JListedAction.JBlankAction.class.getName());
		assertThrows(JModuleLinkException.class, () -> manager.load(blank));
		JWebModuleConfig missing = config(folder.getRoot(), "2.0");
		missing.getActions().add("com.welvolor.modulelink.listed.JMissingAction");
		assertTrue(assertThrows(JModuleLinkException.class, () -> manager.load(missing))
				.getCause() instanceof ClassNotFoundException);
		// After three failed 2.0 loads, only the 1.0 module remains.
		assertEquals(Collections.singletonList(fresh), manager.getModules());
	}
}
