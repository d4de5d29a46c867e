/*
 * Builds a web module: it creates the module's delegating servlet context, then instantiates
 * actions from scanned packages and from classes listed by name, all through the module class
 * loader. Each action needs a non-blank name unique within the module, and the first whose
 * isDefault returns true for the module name becomes defaultAction unless one is already set.
 * addAction initialises servlet actions before storing them, requests later run inside the module
 * class loader, and destroy calls destroy on every servlet action before the base cleanup.
 */
package com.welvolor.modulelink.impl.web;

import com.welvolor.modulelink.JAction;
import com.welvolor.modulelink.JModuleConfig;
import com.welvolor.modulelink.JModuleLinkException;
import com.welvolor.modulelink.impl.JAbstractModule;
import com.welvolor.modulelink.util.JAssert;
import com.welvolor.modulelink.util.JLogFactory;
import com.welvolor.modulelink.util.JModuleUtils;
import com.welvolor.modulelink.util.JResolverUtils;
import com.welvolor.modulelink.util.JStringUtils;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Web模块
 */
public class JWebModule extends JAbstractModule {
	private static final JLogFactory.JLog logger = JLogFactory.getLog(JWebModule.class);

	protected ClassLoader classLoader;
	private JDelegatingServletContext context;
	private JWebModuleConfig webModuleConfig;

	public JWebModule(JModuleConfig moduleConfig, ClassLoader classLoader, ServletContext servletContext)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		super(moduleConfig);

		this.classLoader = classLoader;
		this.webModuleConfig = (JWebModuleConfig) moduleConfig;
		// Created before any action is added, because addAction passes this context into each
		// servlet config; it gets this module so it can look up servlet actions.
		this.context = new JDelegatingServletContext(servletContext, this, webModuleConfig);

		Set<String> scanPackages = moduleConfig.getScanPackages();
		Set<String> actions = moduleConfig.getActions();
		Set<String> exclusionActions = moduleConfig.getExclusionActions();

		// 自动加载
		if (!scanPackages.isEmpty()) {
			JResolverUtils utils = new JResolverUtils();
			utils.setClassLoader(this.classLoader);
			// 排除配置的排除类型
			utils.setExclusions(exclusionActions);
			// 排除手动配置的类型
			utils.addExclusions(actions);
			utils.findImplementations(JAction.class, scanPackages.toArray(new String[0]));
			Set<Class<? extends JAction>> classes = utils.getClasses();
			for (Class<?> clazz : classes) {
				// 忽略接口与抽象类
				if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
					continue;
				}

				JAction action = (JAction) clazz.newInstance();
				String actionName = action.getActionName();

				if (JStringUtils.isBlank(actionName)) {
					throw new JModuleLinkException("JModuleLink scan actions actionName must not be null");
				}

				// A second action with an already registered name fails the module load, whether
				// it came from scanning or from the manual list.
				JAssert.checkState(!hasAction(actionName), "duplicated action %s found by: %s",
						JAction.class.getSimpleName(), actionName);
				if (logger.isInfoEnabled()) {
					logger.info("JModuleLink scan action: " + actionName + ", bean: " + action);
				}

				// 设置默认处理器
				if (this.defaultAction == null && action.isDefault(moduleConfig.getName())) {
					this.defaultAction = action;
				}

				addAction(actionName, action);
			}
		}
		// 手动加载
		if (!actions.isEmpty()) {

			for (String action : actions) {
				if (exclusionActions.contains(action)) {
					continue;
				}

				// A listed class that cannot be found throws ClassNotFoundException out of the
				// constructor, whereas a found class that is not a concrete JAction is skipped.
				Class<?> clazz = this.classLoader.loadClass(action);
				// 忽略接口、抽象类与非JAction类型
				if (clazz.isInterface() || !JAction.class.isAssignableFrom(clazz)
						|| Modifier.isAbstract(clazz.getModifiers())) {
					continue;
				}

				JAction ins = (JAction) clazz.newInstance();
				String actionName = ins.getActionName();

				if (JStringUtils.isBlank(actionName)) {
					throw new JModuleLinkException("JModuleLink load action actionName must not be null");
				}

				JAssert.checkState(!hasAction(actionName), "duplicated action %s found by: %s",
						JAction.class.getSimpleName(), actionName);
				if (logger.isInfoEnabled()) {
					logger.info("JModuleLink load action: " + actionName + ", bean: " + ins);
				}

				if (this.defaultAction == null && ins.isDefault(moduleConfig.getName())) {
					this.defaultAction = ins;
				}
				addAction(actionName, ins);
			}
		}

	}

	@Override
	public ClassLoader getModuleClassLoader() {
		return classLoader;
	}

	private void addAction(String name, JAction action) {
		// init runs before the action is put into the map, so if it throws, the ServletException
		// is wrapped and the action is never registered; parameters are looked up by action name
		// and are null when none were configured.
		if (action instanceof Servlet) {
			Servlet servlet = (Servlet) action;
			try {
				servlet.init(new JServletConfig(action, context, webModuleConfig.getServletInitParameters(action
						.getActionName())));
			} catch (ServletException e) {
				throw new JModuleLinkException(e);
			}
		}
		actions.put(name, action);
	}

	/**
	 * 在模块类加载器中执行指定名称的action
	 * 
	 * @param actionName
	 * @param request
	 * @param response
	 * @return
	 */

	public Object doServletAction(String actionName, ServletRequest request, ServletResponse response) {
		JAssert.checkNotNull(actionName, "actionName must not be null");
		// An unknown name yields a null action from the map, which is passed on as is.
		return JModuleUtils.doActionWithinModuleClassLoader(actions.get(actionName), new JWebContext(request, response));
	}

	/**
	 * 在模块类加载器中执行defaultAction
	 * 
	 * @param request
	 * @param response
	 * @return
	 */

	public Object doDefaultAction(ServletRequest request, ServletResponse response) {
		return JModuleUtils.doActionWithinModuleClassLoader(defaultAction, new JWebContext(request, response));
	}

	@Override
	public void destroy() {
		for (Map.Entry<String, JAction> entry : this.actions.entrySet()) {
			if (entry.getValue() instanceof Servlet) {
				Servlet servlet = (Servlet) entry.getValue();
				servlet.destroy();
			}
		}
		super.destroy();
	}
}
