/*
 * Watches one directory on a background thread and refreshes a single module whenever an entry in
 * it is created, modified or deleted. start launches one watcher thread while watching is false.
 * run treats each event's entry name as a module name: a delete unloads that name, and a create or
 * modify asks the subclass for that module's configurations and loads or unloads versions to
 * match. The volatile watching flag is shared between callers and the watcher thread. destroy only
 * clears the flag, which the loop checks after a take returns and its events are handled.
 */
package com.welvolor.modulelink.util;

import com.welvolor.modulelink.JModule;
import com.welvolor.modulelink.JModuleConfig;
import com.welvolor.modulelink.JModuleManager;
import com.welvolor.modulelink.impl.JAbstractModuleManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class JModuleWatch implements Runnable {
    private final JLogFactory.JLog logger = JLogFactory.getLog(JAbstractModuleRefreshScheduler.class);
    private final JModuleManager moduleManager;
    private final String moduleRoot;
    /**
     * Volatile because start and destroy run on the caller's thread and the loop reads it on the
     * watcher thread.
     */
    private volatile boolean watching = false;

    public JModuleWatch(JAbstractModuleManager moduleManager, String moduleRoot) {
        JAssert.checkNotNull(moduleManager, "moduleManager must not be null.");
        JAssert.checkNotNull(moduleRoot, "moduleRoot must not be null.");
        this.moduleManager = moduleManager;
        this.moduleRoot = moduleRoot;
    }

    /**
     * Synchronized with destroy; while watching is true, a second call starts no extra thread.
     */
    public synchronized void start() {
        if (!watching) {
            watching = true;
            new Thread(this).start();
        }
    }

    @Override
    public void run() {
        // Only the directory itself is registered, so changes inside its subdirectories produce no
        // events.
        Path modulePath = Paths.get(this.moduleRoot);
        try (WatchService watcher = modulePath.getFileSystem().newWatchService()) {
            modulePath.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
            while (watching == true) {
                // Blocks until a key is signalled; an interrupt throws InterruptedException, which
                // the outer catch turns into the end of watching.
                WatchKey watchKey = watcher.take();
                List<WatchEvent<?>> events = watchKey.pollEvents();
                for (WatchEvent<?> event : events) {
                    if (logger.isInfoEnabled()) {
                        logger.info(event.context() + " change kind " + event.kind());
                    }
                    // An overflow event names no entry: the events it stands for are lost.
                    if (StandardWatchEventKinds.OVERFLOW.equals(event.kind())) {
                        continue;
                    }
                    // The context is the entry's path relative to the watched directory, so the
                    // module name is the file or directory name exactly as it appears, extension
                    // included.
                    String moduleName = event.context().toString();
                    WatchEvent.Kind<?> kind = event.kind();
                    if (StandardWatchEventKinds.ENTRY_DELETE.equals(kind)) {
                        // An exception from unload or queryModuleConfigs leaves the loop through
                        // the outer catch and ends watching, so start can watch again.
                        moduleManager.unload(moduleName);
                    } else if (StandardWatchEventKinds.ENTRY_CREATE.equals(kind)
                            || StandardWatchEventKinds.ENTRY_MODIFY.equals(kind)) {
                        Set<JModuleConfig> queryConfigs = queryModuleConfigs(moduleName);
                        refreshModuleConfigs(moduleName, queryConfigs);
                    }
                }
                // A key must be reset to deliver further events; false means the directory can no
                // longer be watched.
                boolean valid = watchKey.reset();
                if (!valid) {
                    watching = false;
                    break;
                }
            }
        } catch (Exception e) {
            watching = false;
            logger.error("watch error", e);
        }
    }

    protected void refreshModuleConfigs(String name, Set<JModuleConfig> queryConfigs) {
        // This call also removes configurations whose name differs from the given name from
        // queryConfigs, so the loops below load only matching ones.
        Set<String> queryVersions = queryModuleVersions(name, queryConfigs);
        // Example: the subclass returns configurations, but every one has another name; the
        // version set is then empty and the module is unloaded.
        if (queryVersions == null || queryVersions.isEmpty()) {
            if (moduleManager.has(name)) {
                try {
                    moduleManager.unload(name);
                } catch (Exception e) {
                    logger.error("unload module error.", e);
                }
            }
            return;
        }
        if (!moduleManager.has(name)) {
            for (JModuleConfig moduleConfig : queryConfigs) {
                try {
                    moduleManager.load(moduleConfig);
                } catch (Exception e) {
                    logger.error("load module error.", e);
                }
            }
            return;
        }
        // Example: versions 2 and 3 are queried while 1 and 2 are loaded; 3 is loaded here, and 1
        // is unloaded below.
        for (JModuleConfig moduleConfig : queryConfigs) {
            if (!moduleManager.has(name, moduleConfig.getVersion())) {
                try {
                    moduleManager.load(moduleConfig);
                } catch (Exception e) {
                    logger.error("load module error.", e);
                }
            }
        }
        // 取消已经失效的模块
        for (JModule module : moduleManager.getModules(name)) {
            if (!queryVersions.contains(module.getModuleConfig().getVersion())) {
                try {
                    moduleManager.unload(name, module.getModuleConfig().getVersion());
                } catch (Exception e) {
                    logger.error("unload module error.", e);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty input, or a set (possibly empty) of the versions whose
     * configuration name equals moduleName.
     */
    protected Set<String> queryModuleVersions(String moduleName, Set<JModuleConfig> moduleConfigs) {
        if (moduleConfigs == null || moduleConfigs.isEmpty()) {
            return null;
        }
        Set<String> queryVersions = new HashSet<>();
        for (Iterator<JModuleConfig> iterator = moduleConfigs.iterator(); iterator.hasNext();) {
            JModuleConfig moduleConfig = iterator.next();
            if (!JStringUtils.equals(moduleName, moduleConfig.getName())) {
                if (logger.isInfoEnabled()) {
                    logger.info("moduleName not match[" + moduleName + ", " + moduleConfig.getName() + "], ignore. "
                            + moduleConfig);
                }
                iterator.remove();
                continue;
            }
            queryVersions.add(moduleConfig.getVersion());
        }
        return queryVersions;
    }

    /**
     * Does not interrupt the watcher thread, which stays blocked in take until the next event
     * arrives.
     */
    public synchronized void destroy() {
        this.watching = false;
    }

    public boolean isWatching() {
        return watching;
    }

    /**
     * 子类需要重写来实现具体的加载逻辑，注意要做好容错处理
     * 
     * @param moduleName
     *            模块
     * @return 模块配置，返回null或空集合时卸载该模块
     */
    public abstract Set<JModuleConfig> queryModuleConfigs(String moduleName);
}
