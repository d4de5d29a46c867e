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

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JModuleWatchTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final JWebModuleManager manager = new JWebModuleManager(mock(ServletContext.class));
	private final Map<String, Set<JModuleConfig>> configs = new ConcurrentHashMap<String, Set<JModuleConfig>>();
	private volatile Thread watchThread;

	private void touch(String entry) {
		try {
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
				return set == null ? null : new HashSet<JModuleConfig>(set);
			}
		};
		watch.start();

		configs.put("a", configs("a:1"));
		assertTrue(await(() -> touch("a"), () -> manager.has("a", "1")));

		configs.put("a", configs("a:2", "b:1"));
		assertTrue(await(() -> touch("a"), () -> manager.has("a", "2") && !manager.has("a", "1")));
		assertFalse(manager.has("b"));

		configs.remove("a");
		assertTrue(await(() -> touch("a"), () -> !manager.has("a")));

		configs.put("a", configs("a:1"));
		assertTrue(await(() -> touch("a"), () -> manager.has("a")));
		new File(folder.getRoot(), "a").delete();
		assertTrue(await(() -> { }, () -> !manager.has("a")));

		// An entry that is no module comes and goes, and the watch goes on.
		touch("x");
		new File(folder.getRoot(), "x").delete();
		assertTrue(await(() -> touch("a"), () -> manager.has("a")));

		watch.destroy();
		touch("a");
		watchThread.join(5000);
		assertFalse(watchThread.isAlive());
	}
}
