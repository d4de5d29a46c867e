/*
 * Tests a refresh scheduler that brings a web module manager in step with the module configs its
 * query returns. The anonymous subclass reads the volatile configs field, so each test replaces
 * that set to change what the next refresh sees. The static helpers configs and await build config
 * sets and poll for async results, and the folder-watch test reuses both. The tests check that
 * start refreshes at once, that scheduled runs follow, that destroy ends the scheduler threads,
 * and that with scheduling off each start is one refresh that also handles null and empty results.
 */
package com.welvolor.modulelink.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.welvolor.modulelink.JModuleConfig;
import com.welvolor.modulelink.impl.web.JWebModuleConfig;
import com.welvolor.modulelink.impl.web.JWebModuleManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;

import org.junit.Test;

public class JAbstractModuleRefreshSchedulerTest {
	private final JWebModuleManager manager = new JWebModuleManager(mock(ServletContext.class));
	/**
	 * Volatile because scheduled refreshes read it on the scheduler's own threads while the test
	 * thread writes it.
	 */
	private volatile Set<JModuleConfig> configs;
	private final JAbstractModuleRefreshScheduler scheduler = new JAbstractModuleRefreshScheduler(manager) {
		@Override
		public Set<JModuleConfig> queryModuleConfigs() {
			return configs;
		}
	};

	static Set<JModuleConfig> configs(String... nameVersions) {
		Set<JModuleConfig> configs = new HashSet<JModuleConfig>();
		for (String nameVersion : nameVersions) {
			// Each entry is name and version joined by a colon, so "a:1" gives module a at version
			// 1; an entry with no colon throws an ArrayIndexOutOfBoundsException at the next line.
			String[] parts = nameVersion.split(":");
			configs.add(new JWebModuleConfig(parts[0], parts[1], ""));
		}
		return configs;
	}

	/**
	 * Polls the condition for at most five seconds.
	 */
	static boolean await(Runnable action, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Each round runs the action, checks the condition, then sleeps 50 ms, so there are about
		// 100 rounds before it gives up after 5000 ms.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			action.run();
			if (condition.call()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startRefreshesAtOnceThenOnScheduleUntilDestroyed() throws Exception {
		configs = configs("a:1");
		scheduler.setInitialDelay(1);
		scheduler.setRefreshDelay(1);
		scheduler.start();
		// Checked with no wait, so start must have loaded the module before returning.
		assertTrue(manager.has("a", "1"));

		configs = configs("b:1");
		// Only a scheduled run can swap a for b here, so the action is empty and the poll just
		// waits.
		assertTrue(await(() -> { }, () -> manager.has("b", "1") && !manager.has("a")));
		scheduler.destroy();
		// After destroy no thread may keep the scheduler's name prefix.
		assertTrue(await(() -> { }, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith("JModuleLink_refresh-schedule-"))));
	}

	@Test
	public void refreshKeepsModulesInStepWithQuery() throws Exception {
		// With scheduling off, each later start is a single refresh on the test thread.
		scheduler.setEnableScheduled(false);
		configs = configs("a:1", "b:1");
		scheduler.start();
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), manager.getModuleNames());

		// A new version of a replaces the old one instead of sitting beside it.
		configs = configs("a:2", "b:1");
		scheduler.start();
		assertFalse(manager.has("a", "1"));
		assertTrue(manager.has("a", "2") && manager.has("b", "1"));

		configs = configs("b:1");
		scheduler.start();
		assertEquals(Collections.singleton("b"), manager.getModuleNames());

		// A null query unloads every module, as the empty set does below.
		configs = null;
		scheduler.start();
		assertTrue(manager.getModules().isEmpty());

		configs = configs("a:1");
		scheduler.start();
		configs = Collections.emptySet();
		scheduler.start();
		assertTrue(manager.getModules().isEmpty());
	}
}
