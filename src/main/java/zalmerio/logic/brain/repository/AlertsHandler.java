/*
 * Abstract store for one data session's alerts, built on the session runtime and, when given, its
 * configuration repository. Implementations add, delete and look up single alerts, and list or
 * count them over a time interval.
 */
package zalmerio.logic.brain.repository;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Keeps the alerts a session raised until the alert engine processed them.
 */
public abstract class AlertsHandler extends RepositoryHandler {

	/**
	 * This form passes no configuration repository on to RepositoryHandler.
	 */
	public AlertsHandler(DataSessionRuntime dataSessionRuntime) {
		super(dataSessionRuntime);
	}

	public AlertsHandler(DataSessionRuntime dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
		super(dataSessionRuntime, sessionConfigRep);
	}

	/**
	 * Stores the alert and gives it an id.
	 *
	 * @return true if it was stored
	 */
	public abstract boolean createNewAlert(LogicAlert alert);

	public abstract void deleteAlert(String alertId);

	public abstract LogicAlert getAlertById(String id);

	/**
	 * @return the alerts waiting to be processed, oldest first
	 */
	public abstract LogicAlert[] getAllAlerts();

	public abstract long getAlertsCount(long intervalFrom, long intervalTo);

	public abstract LogicAlert[] getAllAlerts(long intervalFrom, long intervalTo, long maxCount);
}
