package com.welvolor.modulelink.listed;

import com.welvolor.modulelink.fixture.sub.JEchoAction;

/**
 * Test action "listed", outside the scanned packages.
 */
public class JListedAction extends JEchoAction {

	@Override
	public String getActionName() {
		return "listed";
	}

	/**
	 * An action with a blank name.
	 */
	public static class JBlankAction extends JEchoAction {

		@Override
		public String getActionName() {
			// A blank name makes the load fail with JModuleLinkException.
			return " ";
		}
	}
}
