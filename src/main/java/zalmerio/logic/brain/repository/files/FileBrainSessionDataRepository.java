/*
 * The transaction, routine and edge handlers are file-backed. The alert handler is an
 * AlertsFileHandler whose waiting list lives in a static map keyed by session id. Because that map
 * is static, every repository with the same session id sees the same alerts, whichever engine
 * raised them. The map and the id counter are only touched while holding the lock on
 * pendingAlerts.
 */
package zalmerio.logic.brain.repository.files;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * A session data repository that keeps its running data in memory and writes finished
 * transactions to files. The alerts its engines raise wait in memory, by session, until the alert
 * engine of the session, which has a repository of its own, processed them.
 */
public class FileBrainSessionDataRepository extends BrainSessionDataRepository {

	public FileBrainSessionDataRepository(DataSessionRuntime sessionRuntime,
			BrainSessionConfigurationRepository sessionConfigRep) {
		super(sessionRuntime, sessionConfigRep);
	}

	protected void initHandlers() {
		transactionHandler = new TransactionFileHandler(dataSessionRuntime, sessionConfigRep);
		routineHandler = new RoutineFileHandler(dataSessionRuntime, sessionConfigRep);
		edgeHandler = new EdgeFileHandler(dataSessionRuntime, sessionConfigRep);
		alertHandler = new AlertsFileHandler(dataSessionRuntime, sessionConfigRep) {
			// the engines of a session each have a handler: the numbers are counted for them all
			protected String createAlertId() {
				synchronized (pendingAlerts) {
					// With a prefix P, the third id made in this process is P_3.
					return globalPrefix + "_" + (++alertsCount);
				}
			}

			public boolean createNewAlert(LogicAlert alert) {
				// The parent stores the alert and gives it its id. The alert is then filed under
				// that id in the session's map, and true is returned in every case.
				super.createNewAlert(alert);
				synchronized (pendingAlerts) {
					alerts().put(alert.getId(), alert);
				}
				return true;
			}

			public void deleteAlert(String alertId) {
				synchronized (pendingAlerts) {
					alerts().remove(alertId);
				}
			}

			// This reads only the in-memory map, in the order the alerts were added.
			public LogicAlert[] getAllAlerts() {
				synchronized (pendingAlerts) {
					return (LogicAlert[]) alerts().values().toArray(new LogicAlert[0]);
				}
			}
		};
	}

	/**
	 * Session id to its waiting alerts (id to alert, oldest first)
	 */
	protected static final HashMap pendingAlerts = new HashMap();

	protected static long alertsCount = 0;

	/**
	 * The session's map is made on first use. This method takes no lock, so callers must hold the
	 * pendingAlerts lock, as the handler above does.
	 */
	protected Map alerts() {
		Map map = (Map) pendingAlerts.get(dataSessionRuntime.getId());
		if (map == null) {
			map = new LinkedHashMap();
			pendingAlerts.put(dataSessionRuntime.getId(), map);
		}
		return map;
	}
}
