/*
 * Drains pending alerts from the session's alerts handler and runs the configured actions on each
 * one, in a polling loop meant to run on its own thread. Alerts are read in batches into a local
 * queue; when both the queue and the handler are empty, the unit releases its database media and
 * sleeps for sleepTime. An alert is deleted from the handler only after every one of its actions
 * succeeds.
 */
package zalmerio.logic.alert.engine;

import java.util.LinkedList;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.util.LogicMediaManager;

public class AlertProcessUnit implements Runnable {
	static Logger log = Logger.getLogger(AlertProcessUnit.class);

	protected boolean isRunning = true;
	/**
	 * Must be set to zero or more before run starts, or run logs an error and returns at once.
	 */
	protected long sleepTime = -1;

	protected LinkedList list = new LinkedList();
	protected BrainSessionDataRepository dataSesRep;
	
	public AlertProcessUnit(BrainSessionDataRepository _dataSesRep){
		dataSesRep = _dataSesRep;
	}

	public void run() {
		if (sleepTime<0){
			log.error("Alert process unit sleep tim was not initialize");
			return;
		}

		DBMedia db =  null;
		
		while (isRunning) {
			try {
				if (db==null) {
					// Session id "0" opens media on the online data account; any other id uses the
					// offline data account. The media is opened again on the first pass after each
					// idle period.
					if (dataSesRep.getDataSessionRuntime().getId().equals("0")){
						db = LogicMediaManager.getInstance().createNewMedia(
								BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount(),Thread.currentThread());
							
					}else{ // Offline 
							db = LogicMediaManager.getInstance().createNewMedia(
									BrainConfigurationRepository.getRepository().getDbDataAccount(),Thread.currentThread());					
					}
				}
				
				LogicAlert alert = getNextAlert();
				if (alert != null) {
					processAlert(alert);
				} else {
					if (db!=null){
						LogicMediaManager.getInstance().closeMedia(db);
						db =  null;
					}
					Thread.sleep(sleepTime);
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				log.error("Failed to process alert", e);
			}

		}
		
		if (db!=null){
			LogicMediaManager.getInstance().closeMedia(db);
		}
	}

	public void stop() {
		isRunning = false;
	}

	public void start() {
		isRunning = true;
	}

	protected LogicAlert getNextAlert() {
		// The handler is queried only once the local queue is empty, so a batch is finished before
		// new alerts are read.
		if (list.isEmpty()) {
			updateAlertsList();
		}
		if (!list.isEmpty()) {

			return (LogicAlert) list.removeFirst();
		}
		return null;
	}

	protected void updateAlertsList() {
		LogicAlert[] alerts = dataSesRep.getAlertsHandler().getAllAlerts();
		if (alerts != null && alerts.length > 0) {
			for (int i = 0; i < alerts.length; i++) {
				list.add(alerts[i]);
			}
		}
	}
	
	protected void processAlert(LogicAlert alert) {
		boolean failed = false;
		AlertAction[] actions = BrainConfigurationRepository.getRepository()
				.getActionsForAlert(alert);
		if (actions != null) {
			for (int i = 0; i < actions.length; i++) {
				actions[i].processAlert(alert);
				// Every action runs even after one fails; a failure only keeps the alert. Example:
				// with two actions where the second fails, deleteAlert is skipped and the alert
				// stays in the handler.
				if (actions[i].isFailed()) {
					failed = true;
				}
			}
		}

		if (!failed) {
			dataSesRep.getAlertsHandler().deleteAlert(alert.getId());
		}
	}


	public long getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(long sleepTime) {
		this.sleepTime = sleepTime;
	}

}
