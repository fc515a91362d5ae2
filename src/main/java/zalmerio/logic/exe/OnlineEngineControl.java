/*
 * Starts the live engines on the master node only, through the OnlineExeMgr singleton. Starting is
 * idempotent: a running manager is reported as started and is not initialized again.
 */
package zalmerio.logic.exe;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * Starts the online (live) transaction monitoring and gives the engine manager that takes the
 * configuration changes.
 */
public class OnlineEngineControl {

	protected static Logger log = Logger.getLogger(OnlineEngineControl.class);

	private static OnlineEngineControl current = new OnlineEngineControl();

	protected OnlineEngineControl() {
	}

	public static synchronized OnlineEngineControl getInstance() {
		return current;
	}

	/**
	 * @return the manager of the online engines
	 */
	public OnlineExeMgr getDefaultEngine() {
		// Delegates to the manager's own singleton; getInstace is its method name as it stands.
		return OnlineExeMgr.getInstace();
	}

	/**
	 * Builds the engines of the online session and starts them; only the master node runs them.
	 * 
	 * @return false when the engines could not be built
	 */
	public synchronized boolean startEngine() {
		// A non-master node returns false without touching the manager.
		if (!Configuration.getInstance().isMaster()) {
			return false;
		}
		OnlineExeMgr mgr = getDefaultEngine();
		if (mgr.isRunnning()) {
			// Calling again while the manager is running changes nothing and reports success.
			return true;
		}
		if (!mgr.init()) {
			log.error("Failed to init the online engine");
			return false;
		}
		return mgr.start();
	}
}
