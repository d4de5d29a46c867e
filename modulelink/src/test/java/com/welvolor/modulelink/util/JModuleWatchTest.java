/*
 * Tests a folder watch that, for each changed entry, calls queryModuleConfigs with the entry's
 * name and brings that module in step with the result. touch appends a byte to create or change an
 * entry. await repeats touch until the async watch has acted. The tests follow loads, version
 * swaps, unloads on a null result or a deleted entry, and entries that are not modules. They also
 * cover an event overflow, a failed query that stops the watch, and a restart.
 */
package com.welvolor.modulelink.util;

import static com.welvolor.modulelink.util.JAbstractModuleRefreshSchedulerTest.await;
import static com.welvolor.modulelink.util.JAbstractModuleRefreshSchedulerTest.configs;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.welvolor.modulelink.JModuleConfig;
import com.welvolor.modulelink.impl.web.JWebModuleManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JModuleWatchTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final JWebModuleManager manager = new JWebModuleManager(mock(ServletContext.class));
	private final Map<String, Set<JModuleConfig>> configs = new ConcurrentHashMap<String, Set<JModuleConfig>>();
	/**
	 * Set by the query to the thread that runs it, so the test can join that thread after destroy.
	 */
	private volatile Thread watchThread;

	private void touch(String entry) {
		try {
			// Append mode makes each call change the entry even when it already exists, so every
			// touch yields an event.
			FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), entry), true);
			out.write('x');
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void watchKeepsModulesInStepWithFolder() throws Exception {
		JModuleWatch watch = new JModuleWatch(manager, folder.getRoot().getPath()) {
			@Override
			public Set<JModuleConfig> queryModuleConfigs(String moduleName) {
				watchThread = Thread.currentThread();
				Set<JModuleConfig> set = configs.get(moduleName);
				// Returns a copy, so later puts into the shared map cannot change a set the watch
				// already holds.
				return set == null ? null : new HashSet<JModuleConfig>(set);
			}
		};
		watch.start();

		configs.put("a", configs("a:1"));
		assertTrue(await(() -> touch("a"), () -> manager.has("a", "1")));

		configs.put("a", configs("a:2", "b:1"));
		assertTrue(await(() -> touch("a"), () -> manager.has("a", "2") && !manager.has("a", "1")));
		// b:1 came back in the query for entry a, yet it is not loaded.
		assertFalse(manager.has("b"));

		configs.remove("a");
		// Removing the map entry makes the query return null, which unloads a.
		assertTrue(await(() -> touch("a"), () -> !manager.has("a")));

		configs.put("a", configs("a:1"));
		assertTrue(await(() -> touch("a"), () -> manager.has("a")));
		// Deleting the entry alone unloads the module; no touch is needed.
		new File(folder.getRoot(), "a").delete();
		assertTrue(await(() -> { }, () -> !manager.has("a")));

		// An entry that is no module comes and goes, and the watch goes on.
		touch("x");
		new File(folder.getRoot(), "x").delete();
		// a still reloads, which shows the watch thread outlived the non-module entry.
		assertTrue(await(() -> touch("a"), () -> manager.has("a")));

		watch.destroy();
		// This event after destroy wakes a watcher that is blocked waiting, so its thread can end
		// within the 5000 ms join.
		touch("a");
		watchThread.join(5000);
		assertFalse(watchThread.isAlive());
	}

	@Test
	public void watchGoesOnAfterOverflowAndStartsAgainAfterFailedQuery() throws Exception {
		// held tells the test that the watcher is inside the query for "hold"; release lets that
		// query return.
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		JModuleWatch watch = new JModuleWatch(manager, folder.getRoot().getPath()) {
			@Override
			public Set<JModuleConfig> queryModuleConfigs(String moduleName) {
				if ("hold".equals(moduleName)) {
					held.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				} else if ("bad".equals(moduleName)) {
					throw new IllegalStateException("bad");
				}
				Set<JModuleConfig> set = configs.get(moduleName);
				return set == null ? null : new HashSet<JModuleConfig>(set);
			}
		};
		watch.start();

		// More changes than a watch key keeps arrive while the watcher is held: it gets an overflow.
		assertTrue(await(() -> touch("hold"), () -> held.getCount() == 0));
		for (int i = 0; i < 600; i++) {
			touch("f" + i);
		}
		// Gives the 600 changes time to queue up while the watcher stays blocked.
		Thread.sleep(300);
		release.countDown();
		configs.put("a", configs("a:1"));
		// a still loads after the overflow, so the watch went on.
		assertTrue(await(() -> touch("a"), () -> manager.has("a")));

		// A query that throws stops the watch, which isWatching then reports as false.
		assertTrue(await(() -> touch("bad"), () -> !watch.isWatching()));
		configs.put("b", configs("b:1"));
		// The same watch object starts again and picks up b.
		watch.start();
		assertTrue(await(() -> touch("b"), () -> manager.has("b")));
		watch.destroy();
		touch("b");
	}
}
