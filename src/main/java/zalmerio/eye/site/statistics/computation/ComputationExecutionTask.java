/*
 * Schedules dashboard computation: on the master or a designated runner node, it takes a time
 * window from the configured default execution rule and queues one multi-job over the monitored
 * members and this node's share of monitored hosts. A static flag, guarded by synchronized static
 * methods, stops overlapping runs inside one JVM, and a finally block clears it and records the
 * last monitor execution time. Audit entries mark a skipped run, the start of a run and its
 * finish. The class also holds helpers that build a HealthViewModel around a date filter, run the
 * configured verifiers against a model's results and delete per-log serialized result files for a
 * given execution id.
 */
package zalmerio.eye.site.statistics.computation;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorExecutionManager;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.dashboard.ZalmeRioDashboardMultiJobBuilder;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewResultElement;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.resource.ResourceManager;

public class ComputationExecutionTask extends XpoTask {
	/**
	 * Shared by every instance in the JVM; read and written only through the synchronized static
	 * methods below.
	 */
	private static boolean running = false;
	public static final long MS_TO_ROUND = 300000;//Round to 5 minutes
	/**
	 * Key used to ask ResourceManager both whether this machine is a runner node and which hosts
	 * it runs.
	 */
	protected final String RESOURCE_MANAGER_KEY = "THREADS*;*dashboard";
	
	
	@Override
	public boolean shouldBeExecuted() {
		boolean isMaster = Configuration.getInstance().isMaster();
		// A master always runs; any other node runs only when ResourceManager names this machine's
		// uid as a runner for the key.
		if (isMaster || ResourceManager.getInstance().isRunnerNode(Configuration.getMachineNameUid(), RESOURCE_MANAGER_KEY)){
			return true;
		} else {
			return false;
		}
	}
	
	

	@Override
	public void execute() {
		// When the task is disabled or the dashboard check fails, nothing happens: no audit entry,
		// no flag change and no timestamp update.
		if (!isDisabled() && SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists()) {
			ComputationConfiguration computationConf = ComputationConfiguration.getInstance();
			long currExecution = 0;
			FilterCollection dfc = computationConf.getDefaultExecutionTimeRule();
			DateFilter ddf = null;
			if (dfc != null) {
				// Rounding and the min-time update are applied to the clone instead of to the
				// collection the configuration returned.
				dfc = (FilterCollection)dfc.clone();
				List filters = dfc.getByName("DateFilter");
				if (filters != null) {
					// Only the first DateFilter is used, so a non-null list must hold at least one
					// entry.
					ddf = (DateFilter)filters.get(0);
					if (ddf != null) {
						// Rounding is set before updateMinTime() so the computed minimum already
						// uses the five-minute step.
						ddf.setRoundMilliseconds(MS_TO_ROUND);
						ddf.updateMinTime();
					}
				}
			}
			
			if (ddf != null) {
				if (ddf.getMaxDate() != null) {
					currExecution = ddf.getMaxDate().getTime();
				}
			}
			
			Date start = null, end = null;
			// "NA" stands in the audit messages whenever there is no filter or a bound is missing.
			String startStr = "NA", endStr = "NA";
			SimpleDateFormat sdf = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
			if (ddf!= null) {
				start = ddf.getMinDate();
				if (start != null ) {
					startStr = sdf.format(start);
				}
				end = ddf.getMaxDate();
				if (end != null) {
					endStr = sdf.format(end);
				}		
			}
			
			// Check-and-set happens under the class lock; returning here, before the try, keeps
			// the finally block from clearing another run's flag or stamping the timestamp.
			boolean canRun = ComputationExecutionTask.startRunning();
			if (!canRun) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",  
							"Computation Execution Task", "TASKS", "Already running - skip computation for " + startStr + " - " + endStr);
				return;
			}
			
			
			ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
			try {
				ComputationMonitorExecutionManager compMonitorExeMgr = ComputationMonitorExecutionManager.getInstance();
				compMonitorExeMgr.setRunning();
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",  
						"Computation Execution Task", "TASKS", "start running computation for " + startStr + " - " + endStr);
				
				// The current millisecond count, as text, serves as the id of this execution.
				String computationExecutionId = String.valueOf(System.currentTimeMillis());
				ZalmeRioDashboardMultiJobBuilder builder = new ZalmeRioDashboardMultiJobBuilder();
				if (ddf != null && ddf.getMinDate() != null) {
					builder.setStartTime(ddf.getMinDate().getTime());
				}
				if (ddf != null && ddf.getMaxDate() != null) {
					builder.setEndTime(ddf.getMaxDate().getTime());
				}
				
				builder.setComputationExecutionId(computationExecutionId);
				HashSet members = compExecMgr.getMonitoredMembers(computationConf);
				HashSet hosts = compExecMgr.getMonitoredHosts(computationConf);
				String machineNameUid = Configuration.getMachineNameUid();
				// Hosts are narrowed to this node's runner set, so hosts {a,b,c} with runner set
				// {b,c,d} leave {b,c}; a null runner set keeps every monitored host.
				HashSet hostsSet = ResourceManager.getInstance().getRunnerHostsSet(machineNameUid, RESOURCE_MANAGER_KEY);
				if (hostsSet != null && hosts != null) {
					hosts.retainAll(hostsSet);
				}
				builder.setMembersOnly(members);
				builder.setHostsOnly(hosts);
				
				
				
				
				try {
					// A failure to queue the job is logged and not rethrown, so the finished audit
					// entry is still written.
					ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
				} catch (Exception e) {
					log.error("Failed to add dashboard monitor job", e);
				}
				
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",  
						"Computation Execution Task", "TASKS", "finished running computation for " + startStr + " - " + endStr);
			} finally {
				// Runs even when an exception escapes, so the flag is always released and the
				// timestamp is recorded for failed runs too.
				ComputationExecutionTask.stopRunning();
				ComputationExecutionManager.getInstance().setLastMonitorExecutionTimestamp(System.currentTimeMillis());
			}
		}
	}


	protected synchronized static boolean isRunning() {
		return ComputationExecutionTask.running;
	}
	
	/**
	 * Returns true only to the caller that flips the flag from false, so two threads can never
	 * both start.
	 */
	protected synchronized static boolean startRunning() {
		if (ComputationExecutionTask.running) {
			return false;
		}
		
		ComputationExecutionTask.running = true;
		return true;
		
	}
	
	protected synchronized static void stopRunning() {
		ComputationExecutionTask.running = false;
	}

	/**
	 * Runs the global verifier on "ROOT"/"rootNode" when it has internal verifiers, then one
	 * verifier per monitored key split at its first "-", so "Host-a-b" gives type "Host" and id
	 * "a-b". Keys without "-" and keys with no verifier are skipped.
	 */
	protected void runMonitorVerifiers(HealthViewModel model) {
		ComputationConfiguration computationConf = ComputationConfiguration.getInstance();
		HashSet monitoredKeys = computationConf.getMonitoredKeys();
		if (monitoredKeys != null) {
			MultiComputationVerifier ver = computationConf.getGlobalVerifier();
			if (ver != null && ver.hasInternalVerifiers()) {
				ver.setComputationExecutionId(model.getComputationExecutionId());
				executeNonLogVerifier(ver, "ROOT", "rootNode", model);
			}
			for (Iterator it = monitoredKeys.iterator(); it.hasNext(); ) {
				String key = (String)it.next();
				ver = computationConf.getVerifierByKey(key, false);
				int ind = key.indexOf("-");
				String type = null, id = null;
				if (ind != -1) {
					type = key.substring(0, ind);
					id = key.substring(ind + 1);
				}
				if (ver != null && type != null && id != null) {
					ver.setComputationExecutionId(model.getComputationExecutionId());
					if (!type.equals("Log")) {
						executeNonLogVerifier(ver, type, id, model);
					} else {
						//If log, skip it unless it is used in the dashboard.
						try {
							// A log is skipped only when its member is found and not marked for
							// the dashboard; a missing member or an IOException still lets the
							// verifier run.
							ModuleMember member = SiteManagment.getInstance().getModuleMember(id);
							if (member != null) {
								if (!member.isUseInDashboard()) {
									continue;
								}
							}
						} catch (IOException e) {
						}
						executeVerifier(ver, type, id, model);
					}
				}
			}
		}
	}
	
	/**
	 * The helper maps comma-joined log ids to comma-joined internal verifier ids. For each entry,
	 * results of the listed logs are dropped, and the verifier runs with just those internal
	 * verifiers over what is left. A null map runs the verifier over all log results.
	 */
	protected void executeNonLogVerifier(MultiComputationVerifier ver, String type, String id, HealthViewModel model) {
		final String SEPARATOR = ",";
		final String NONE = "NONE";
		HashMap logsToInternalVerifiers = new HashMap();
		HashMap logIdsToVerifiers = ComputationExecutionTaskHelper.updateLogsToInternalVerifiers(ver, type, id, logsToInternalVerifiers, SEPARATOR, NONE);
		if (logIdsToVerifiers != null) {
			for (Iterator it1 = logIdsToVerifiers.entrySet().iterator(); it1.hasNext(); ) {
				List logsComputationResults = model.getAllLogsComputationResults();
				Map.Entry entry1 = (Map.Entry) it1.next();
				String logsKey = (String)entry1.getKey();
				// The NONE key removes no results, so that entry's verifiers see every log result.
				if (logsKey.equals(NONE)) {
					//nothing
				} else {
					String[] logsArr = logsKey.split(SEPARATOR);
					String logIdToRemove;
					for (int i = 0; i < logsArr.length; i++) {
						logIdToRemove = logsArr[i];
						// Walks backward so removing index j leaves the unvisited lower indices in
						// place; for key "3,5" and results with ids [1,3,5], only [1] remains.
						for (int j = logsComputationResults.size() - 1; j >= 0; j--) {
								
							 ComputationResults cr = (ComputationResults)logsComputationResults.get(j);
							 if (cr.getId().equals(logIdToRemove)) {
								 logsComputationResults.remove(j);
							}
						}
					}
				}
				
				// An entry whose log results were all removed is not run.
				if (logsComputationResults.size() > 0) {
					String verifierIdsKey = (String)entry1.getValue();
					String[] verifierIdsArr = verifierIdsKey.split(SEPARATOR);
					HashSet internalVerifiersSet = new HashSet();
					for (int i = 0; i < verifierIdsArr.length; i++) {
						internalVerifiersSet.add(verifierIdsArr[i]);
					}
					
					ver.setInternalVerifiersToExecute(internalVerifiersSet);
					executeVerifier(ver, type, id, model, logsComputationResults);
				}
				
			}// for
		} else {
			executeVerifier(ver, type, id, model);
		}
	}
	
	protected void executeVerifier(MultiComputationVerifier ver, String type, String id, HealthViewModel model) {
		List logsComputationResults = model.getAllLogsComputationResults();
		executeVerifier(ver, type, id, model, logsComputationResults);
	}
	
	protected void executeVerifier(MultiComputationVerifier ver, String type, String id, HealthViewModel model, List logsComputationResults) {
		// A verifier made up only of external verifiers gets no element lookup or execution here.
		if (!ver.hasOnlyExternalVerifiers()) {
			HealthViewResultElement element = model.getHealthViewResultElementByTypeAndId(type, id, logsComputationResults);
			if (element != null) {
				ComputationResults cr = element.getComputationResults();
				cr.setClearTopResultParentOnSeralization(false);
				executeVerifier(ver, cr, element.getMultiHostComputationResultsList(), type, id);
			}
		}
	}
	
	/**
	 * A null result set does nothing; an exception is logged with its type-id key and swallowed,
	 * so the caller goes on to the remaining keys.
	 */
	protected void executeVerifier(MultiComputationVerifier ver, ComputationResults cr, List hostsResults, String type, String id) {
		if (cr != null) {
			ver.setCompResults(cr);
			ver.setHostsResults(hostsResults);
			try {
				ver.execute(null, true);
			} catch (Exception e) {
				log.error("Failed to execute verifier for key " + type + "-" + id, e);
			}
		}
	}
	
	protected HealthViewModel initModel(DateFilter df) {
		HealthViewModel model = new HealthViewModel();
		if (df != null) {
			// Rounding comes from the model's own step before the filter is attached; a null
			// filter leaves the model without a time filter.
			df.setRoundMilliseconds(model.getMsToRound());
			model.setTimeFilter(df);
		}
		return model;
	}
	
	
	/**
	 * For each dashboard log, deletes "<id>Ser.gz" in its computationExecutions directory, so id
	 * "123" targets "123Ser.gz"; a failed delete is logged and the loop goes on, while an
	 * exception ends the loop.
	 */
	protected void deleteComputationExecutionSearlizedResults(String computationExecutionId) {
		try {
			ModuleMember[] logs = SiteManagment.getInstance().getAllLogBrowsersIds();
			if (logs != null) {
				ModuleMember logMember = null;
				File resultBaseDir = null, resultFile = null;
				for (int i = 0; i < logs.length; i++) {
					logMember = logs[i];
					if (logMember.isUseInDashboard()) {
						resultBaseDir = new File(ComputationExecutionManager.getInstance().getBaseDir(1, logMember.getId()), "computationExecutions");
						if (resultBaseDir.exists()) {
							String resultFileName = String.valueOf(computationExecutionId) + "Ser.gz";
							resultFile = new File(resultBaseDir, resultFileName);
							if (resultFile.exists()) {
								if (!resultFile.delete()) {
									log.error("Failed to delete searlized results of computation execution " + computationExecutionId);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to delete searlized results of computation execution " + computationExecutionId, e);
		}
	}
	
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Records the fully qualified class name so the configuration names the concrete task
		// class.
		elem.setAttribute("classKey", this.getClass().getName());
		
		return elem;
	}
	
	/**
	 * Runs a single execute() outside the scheduler, prints elapsed milliseconds, and exits with
	 * status 0 even after an exception.
	 */
	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		try {
			ComputationExecutionTask task = new ComputationExecutionTask();
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("end in " + (System.currentTimeMillis() - start));
		System.exit(0);
	}

	
}
