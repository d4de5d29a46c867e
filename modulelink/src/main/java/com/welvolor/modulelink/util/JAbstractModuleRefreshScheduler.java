/*
 * Keeps the modules held by a module manager in step with a set of module configurations that a
 * subclass supplies. start runs one refresh on the calling thread. If scheduling is enabled, it
 * then schedules run on a one-thread executor; destroy shuts that executor down. Each refresh
 * unloads everything when the query is empty, loads everything when no module is loaded, and
 * otherwise loads missing name/version pairs and unloads pairs the query no longer lists. The
 * delays and the scheduling flag are read only in start, so set them before calling it.
 */
package com.welvolor.modulelink.util;

import com.welvolor.modulelink.JModule;
import com.welvolor.modulelink.JModuleConfig;
import com.welvolor.modulelink.JModuleManager;
import com.welvolor.modulelink.impl.JAbstractModuleManager;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 模块配置刷新调用器
 */
public abstract class JAbstractModuleRefreshScheduler implements Runnable {
    private final JLogFactory.JLog logger = JLogFactory.getLog(JAbstractModuleRefreshScheduler.class);
    // 默认延时
    private static final int DEFAULT_INITIAL_DELAY = 5;
    // 默认延时
    private static final int DEFAULT_REFRESH_DELAY = 60;
    // 延迟时长
    private int initialDelay = DEFAULT_INITIAL_DELAY;
    // 刷新时间间隔
    private int refreshDelay = DEFAULT_REFRESH_DELAY;
    // 设置定时刷新的调用器
    private ScheduledExecutorService scheduledExecutor;
    // 启用定时刷新配置
    private boolean enableScheduled = true;
    // 模块管理器
    private final JModuleManager moduleManager;

    /**
     * The manager must be non-null and is held only through the JModuleManager interface.
     */
    public JAbstractModuleRefreshScheduler(JAbstractModuleManager moduleManager) {
        JAssert.checkNotNull(moduleManager, "moduleManager must not be null.");
        this.moduleManager = moduleManager;
    }

    public void start() throws Exception {
        // This first refresh runs before any scheduling, so an exception thrown by the subclass
        // query leaves start before the executor is created.
        refreshModuleConfigs();
        if (enableScheduled) {
            scheduledExecutor = new ScheduledThreadPoolExecutor(1,
                    new JThreadFactory("JModuleLink_refresh-schedule-"));
            // With a fixed delay, each run starts refreshDelay seconds after the previous run
            // ends; with the defaults, the first scheduled run comes 5 seconds after start, and
            // later runs come 60 seconds after each finish.
            scheduledExecutor.scheduleWithFixedDelay(this, initialDelay, refreshDelay, TimeUnit.SECONDS);
            if (logger.isInfoEnabled()) {
                logger.info("JAbstractModuleRefreshScheduler start");
            }
        }
    }

    /**
     * Does nothing if start never created the executor, for example when scheduling was disabled.
     */
    public void destroy() throws Exception {
        // 停止模块刷新定时器
        if (scheduledExecutor != null) {
            // shutdownNow also interrupts a refresh that is in progress.
            scheduledExecutor.shutdownNow();
        }
    }

    @Override
    public void run() {
        // Catching Throwable matters: a task under scheduleWithFixedDelay that throws gets no
        // further executions.
        try {
            if (logger.isInfoEnabled()) {
                logger.info("Start Module refresh");
            }
            refreshModuleConfigs();
            if (logger.isInfoEnabled()) {
                logger.info("Stop Module refresh");
            }
        } catch (Throwable e) {
            logger.error("Failed to refresh Module", e);
        }
    }

    /**
     * 刷新接口配置
     */
    protected void refreshModuleConfigs() {
        // Filled as a side effect of the query below, mapping each queried module name to all its
        // queried versions.
        JMultiValueMap<String, String> queryVersions = new JDefaultMultiValueMap<>();
        // 重新查询模块配置
        Set<JModuleConfig> queryConfigs = queryModuleConfigs(queryVersions);
        // A load or unload that fails is logged and skipped, so one bad module does not stop the
        // others.
        if (queryConfigs == null || queryConfigs.isEmpty()) {
            // 如果没有可用的模块配置，直接卸载掉所有模块
            for (String name : moduleManager.getModuleNames()) {
                try {
                    moduleManager.unload(name);
                } catch (Exception e) {
                    logger.error("unload module error.", e);
                }
            }
            return;
        }
        // 如果当前没有模块，先直接发布
        if (moduleManager.getModuleNames().isEmpty()) {
            for (JModuleConfig moduleConfig : queryConfigs) {
                try {
                    moduleManager.load(moduleConfig);
                } catch (Exception e) {
                    logger.error("load module error.", e);
                }
            }
            return;
        }
        // 尝试与已经加载的模块保持同步
        // 以新查询的配置为准
        for (JModuleConfig moduleConfig : queryConfigs) {
            String name = moduleConfig.getName();
            // Only pairs the manager does not already hold are loaded; several versions of one
            // name can be loaded side by side.
            if (!moduleManager.has(name, moduleConfig.getVersion())) {
                try {
                    moduleManager.load(moduleConfig);
                } catch (Exception e) {
                    logger.error("load module error.", e);
                }
            }
        }
        // 取消已经失效的模块
        for (JModule module : moduleManager.getModules()) {
            JModuleConfig moduleConfig = module.getModuleConfig();
            String name = moduleConfig.getName();
            String version = moduleConfig.getVersion();
            if (queryVersions.containsKey(name)) {
                List<String> versions = queryVersions.get(name);
                if (!versions.contains(version)) {
                    try {
                        moduleManager.unload(name, version);
                    } catch (Exception e) {
                        logger.error("unload module error.", e);
                    }
                }
            } else {
                try {
                    moduleManager.unload(name);
                } catch (Exception e) {
                    logger.error("unload module error.", e);
                }
            }
        }
    }

    /**
     * A null result from the subclass is passed through and leaves the map empty; the caller then
     * treats it as "unload all".
     */
    protected Set<JModuleConfig> queryModuleConfigs(JMultiValueMap<String, String> queryVersions) {
        Set<JModuleConfig> moduleConfigs = queryModuleConfigs();
        if (moduleConfigs == null) {
            return null;
        }
        for (JModuleConfig moduleConfig : moduleConfigs) {
            queryVersions.add(moduleConfig.getName(), moduleConfig.getVersion());
        }
        return moduleConfigs;
    }

    /**
     * Value in seconds.
     */
    public void setInitialDelay(int initialDelay) {
        this.initialDelay = initialDelay;
    }

    public void setRefreshDelay(int refreshDelay) {
        this.refreshDelay = refreshDelay;
    }

    public boolean isEnableScheduled() {
        return enableScheduled;
    }

    public void setEnableScheduled(boolean enableScheduled) {
        this.enableScheduled = enableScheduled;
    }

    /**
     * 子类需要重写来实现具体的加载逻辑，注意要做好容错处理
     *
     * @return 模块配置，返回null或空集合时卸载所有模块
     */
    public abstract Set<JModuleConfig> queryModuleConfigs();
}
