/*
 * Singleton that hands the logic screens the atomic configuration and control managers held by
 * ConfigMgr, with a fallback when ConfigMgr has none.
 */
package zalmerio.logic.ui.conf;

import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.ui.ctrl.CtrlMgr;

/**
 * Gives the screens of the logic module the managers the logic configuration set up.
 */
public class XpoLogicInitiator {

	private static final XpoLogicInitiator current = new XpoLogicInitiator();

	protected XpoLogicInitiator() {
	}

	public static XpoLogicInitiator getInstance() {
		return current;
	}

	/**
	 * @return the atomic configuration of the logic configuration; an empty one when none was loaded
	 */
	public AtomicConfigurationManager getAtomicConfigManager() {
		AtomicConfigurationManager result = ConfigMgr.getInstance().getAtomicConfigManager();
		// The empty fallback is a new object on each call, so changes made to it are not kept
		// between calls.
		return result == null ? new AtomicConfigurationManager() : result;
	}

	/**
	 * @return the workspaces manager, made on first use when the logic configuration did not
	 */
	public CtrlMgr getCtrlMgr() {
		CtrlMgr result = ConfigMgr.getInstance().getCtrlMgr();
		// The fallback is CtrlMgr's own singleton.
		return result == null ? CtrlMgr.getInstance() : result;
	}
}
