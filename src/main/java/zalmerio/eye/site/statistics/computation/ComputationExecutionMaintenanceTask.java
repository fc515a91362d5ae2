/*
 * Deletes stored computation executions older than a configured interval, first for each monitored
 * log member and then for each enabled measurement type of each monitored host. One template
 * request carries the cutoff time and grace period, and each target gets its own clone with its
 * own query. A request that comes back not removed because its execution was locked is queued, its
 * lock instruction is set to 2, and it is retried once after both passes finish. Requests that
 * still fail on that retry are written to the audit log rather than retried again.
 */
package zalmerio.eye.site.statistics.computation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.computation.ComputationExecutionMaintenanceManager;
import zalmerio.eye.computation.ComputationExecutionMaintenanceRequest;
import zalmerio.eye.computation.ComputationExecutionMaintenanceResult;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;

public class ComputationExecutionMaintenanceTask extends XpoTask {

	@Override
	public void execute() {
		ComputationConfiguration computationConf = ComputationConfiguration.getInstance();
		long deletionInterval = computationConf.getDataDeletingIntervalMs();
		// Cutoff is now minus the deletion interval, so with an interval of 86,400,000 ms the
		// removal range ends one day before this run.
		long to = System.currentTimeMillis() - deletionInterval;
		long gracePeriod = computationConf.getDataDeletionGracePeriod();
		final ComputationExecutionMaintenanceRequest maintenanceRequest = new ComputationExecutionMaintenanceRequest();
		maintenanceRequest.setToTime(to);
		maintenanceRequest.setGracePeriod(gracePeriod);
		// Fields are set before init() and before any clone is taken, so every per-target request
		// starts from the same cutoff and grace period.
		maintenanceRequest.init();
		
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		HashSet members = compExecMgr.getMonitoredMembers(computationConf);
		List<ComputationExecutionMaintenanceRequest> retryRequests = new LinkedList<ComputationExecutionMaintenanceRequest>();
		if (members != null) {
			for (Iterator it = members.iterator(); it.hasNext(); ){
				String logId = (String)it.next();
				// When the id contains "Log-", its first four characters are dropped, so "Log-17"
				// becomes the plain id "17" that the query expects.
				if (logId.indexOf("Log-") != -1) {
					logId = logId.substring(4);
				}
				final ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(1, "Log", logId, null);
				// Each target gets its own clone, so setting a query or a lock instruction never
				// touches the template or another target's request.
				ComputationExecutionMaintenanceRequest request = (ComputationExecutionMaintenanceRequest)maintenanceRequest.clone();
				request.setCompExecutionQuery(compExecQuery);
				ComputationExecutionMaintenanceResult result = ComputationExecutionMaintenanceManager.removeExecutions(request);
				// Only a failure caused by a locked execution is queued for retry; a null result
				// or any other kind of not-removed result is dropped without an audit entry.
				if (result != null && result.notRemoved() && result.executionLocked()) {
					request.setLockInstruction(2);
					retryRequests.add(request);
				}
			}
		}
		
		// Host cleanup issues one request per host and per measurement type, and the type goes
		// into the query's group.
		HashSet hosts = compExecMgr.getMonitoredHosts(computationConf);
		if (hosts != null) {
			for (Iterator it = hosts.iterator(); it.hasNext(); ){
				final String host = (String)it.next();
				List hostMeasurements = getHostMeasurements(host);
				if (hostMeasurements != null && hostMeasurements.size() > 0) {
					for (int i = 0; i < hostMeasurements.size(); i++) {
						String measurementType = (String)hostMeasurements.get(i);
						final ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(1, "Host", host, null);
						compExecQuery.setGroup(measurementType);
						ComputationExecutionMaintenanceRequest request = (ComputationExecutionMaintenanceRequest)maintenanceRequest.clone();
						request.setCompExecutionQuery(compExecQuery);

						ComputationExecutionMaintenanceResult result = ComputationExecutionMaintenanceManager.removeExecutions(request);
						if (result != null && result.notRemoved() && result.executionLocked()) {
							request.setLockInstruction(2);
							retryRequests.add(request);
						}
						
					}
				}
			}
		}
		// Retries run only after every first-pass request has been sent; a retry whose result is
		// not removed is audited, while a null result is not.
		for (int i = 0; i < retryRequests.size(); i++) {
			ComputationExecutionMaintenanceRequest request = retryRequests.get(i);
			ComputationExecutionMaintenanceResult result = ComputationExecutionMaintenanceManager.removeExecutions(request);
			if (result != null && result.notRemoved()) {
				AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Computation execution maintenance", "COMPUTATION", "Failed to remove executions for " + request.toString()));
			}
		}
	}// execute
	
	/**
	 * Returns the measurement type of each enabled configuration that has computation logic, or an
	 * empty list when the host has no configurations; duplicate types are kept.
	 */
	protected List getHostMeasurements(String host) {
		List measurementTypes = new LinkedList();
		HostsManager hostsMgr = HostsManager.getInstance();
		HashMap hostMeasurementConfigurations = hostsMgr.getHostMeasurementConfigurations(host);
		if (hostMeasurementConfigurations != null) {
			Iterator it = hostMeasurementConfigurations.values().iterator();
			HostMeasurementConfiguration measurementConfiguration = null;
			HostMeasurementComputationLogic measurementComputationLogic = null;
			while(it.hasNext()){
				measurementConfiguration = (HostMeasurementConfiguration)it.next();
				if (measurementConfiguration != null && measurementConfiguration.isEnabled()) {
					measurementComputationLogic = measurementConfiguration.getMeasurementComputationLogic();
					if (measurementComputationLogic != null ){
						measurementComputationLogic = (HostMeasurementComputationLogic)measurementComputationLogic.clone();
						measurementTypes.add(measurementComputationLogic.getMeasurementType());
					}
				}
			}// while
		} 
		
		return measurementTypes;
	}
}// class
