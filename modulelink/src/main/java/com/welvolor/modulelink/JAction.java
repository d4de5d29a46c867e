package com.welvolor.modulelink;

/**
 * 模块中可执行的action
 */
public interface JAction {

	/**
	 * 执行action
	 * 
	 * @param in
	 *            输入参数, such as a JWebContext for a JServletAction
	 * @return 执行结果
	 */
	Object execute(Object in) throws JModuleLinkException;

	/**
	 * The name that the module finds the action by.
	 */
	String getActionName();

	/**
	 * Whether the action is the default action of the named module.
	 */
	boolean isDefault(String moduleName);
}
