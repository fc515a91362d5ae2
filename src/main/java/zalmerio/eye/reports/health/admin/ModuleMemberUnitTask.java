/*
 * Runs the health computation for one module member named by the unit definition and records its
 * results. run turns the report settings, runtime dates and member or host filters into a
 * ComputationQuery. It then asks createThreadsUtilization for a runner over a queue of per-log
 * units and per-host measurement units. When no runner is returned because a CPU limit is
 * configured, it computes the member directly through calculateModuleMember or calculateLogMember
 * and adds the result to the sub-report runtime. For log members, updateHealthExecutions first
 * splits stored execution results that straddle the query window, so getMissingRuntimes can report
 * which intervals still need computing.
 */
package zalmerio.eye.reports.health.admin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.impl.HostComputationUnit;
import zalmerio.eye.computation.impl.LogComputationUnit;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.health.result.HealthSubReportRuntime;
import zalmerio.eye.reports.health.result.HealthUnitResult;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationQuery;
import zalmerio.eye.util.resource.MultiResourceConsumer;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class ModuleMemberUnitTask extends HealthUnitTask {

	/**
	 * Returns silently without producing a result if the definition, the member id or the member
	 * itself cannot be resolved.
	 */
	public void run(JobStatus jobStatus){
		
		HealthUnitDefinition def = getUnitDefinition();
		if (def == null)
			return;
		
		ComputationConfiguration compConf = ComputationConfiguration.getInstance();		
		SiteManagment mgm = SiteManagment.getInstance();
		String memId = def.getUnitId();
		if ((memId == null) || (memId.length() == 0)){
			return;
		}
		ModuleMember mem = null;
		try{
			mem = mgm.getModuleMember(memId);
		}catch(IOException e){
			log.error("Failed to get module member from " + memId,  e);
		}
		if (mem == null){
			return;
		}
		
		HealthReport report = getHealthReport();
		HealthUnitResult result = createUnitResult();

		ComputationResults compResults = null;
		
		ComputationQuery query = new ComputationQuery();
		// The step count, dates, filters and CPU limit all come from the report runtime, and a
		// null start or end date leaves that bound unset on the query.
		long steps = getQuerySteps(report);
		query.setSteps(steps);
		
		Date[] dates = getReportRuntimeDates();
		Set membersOnly = getReportMembersOnly();
		Set hostsOnly = getReportHostsOnly();
		boolean runFromTask = isRunFromTask();
		double cpuLimit = getCpuLimit();
		
		if (dates[0] != null)
			query.setStartTime(dates[0].getTime());
		if (dates[1] != null)
			query.setEndTime(dates[1].getTime());
		query.setMembersOnly(membersOnly);
		query.setHostsOnly(hostsOnly);
		query.setRunFromTask(runFromTask);
		query.setCpuLimit(cpuLimit);
		
		// Example: three members in membersOnly and two hosts in hostsOnly give 3 + 2 = 5. With
		// neither filter, the count is the recursive children of both root modules plus every host
		// info.
		int membersCount = membersOnly != null ? membersOnly.size() : 0;
		if ((membersOnly == null) && (hostsOnly == null)){
			try{
				membersCount = Module.getChildrenCount("rootModule", true);
				membersCount += Module.getChildrenCount("rootModule_STORAGE", true);
			}catch(Exception e){
				log.error("Failed to get members count", e);
			}
			membersCount += HostsManager.getInstance().getAllHostInfos(true).length;
		}

		membersCount += (hostsOnly != null) ? hostsOnly.size() : 0; 
		query.setNumMembers(membersCount);
		
		query.setBaseFile(subReportRuntime.getBaseFile());
		
		query.setRunComputation(report.isRunComputation());
		query.setRunStatistics(report.isRunStatistics());
		query.setRunKnowledge(report.isRunKnowledge());
		query.setRunAnalytics(report.isRunAnalytics());
		
		query.setMergeHourResults(compConf.isMergeHourResults());
		query.setMergeDayResults(compConf.isMergeDayResults());
		
		String computationExecutionId = report.getComputationExecutionId();
		query.setComputationExecutionId(computationExecutionId);
		// A non-null execution id marks the query as monitor-driven, which later selects the
		// "dashboard" resource consumer instead of "dashboardManualExecution".
		if (computationExecutionId != null){
			query.setRunFromMonitor(true);
		}

		if (isCanceled){
			return;
		}
		
		// The execution info is taken from the sub-report runtime when there is one, otherwise
		// null is passed down to the computations.
		ExecutionInfo info = (getHealthSubReportRuntime() != null) ? getHealthSubReportRuntime().getExecutionInfo() : null;
		ThreadsUtilization threadsUtilization = createThreadsUtilization(query, jobStatus, info);
		// The runner executes every queued unit itself, so this branch does not add a unit result
		// to the sub-report runtime.
		if (threadsUtilization != null){
			threadsUtilization.run();
			threadsUtilization = null;
		}else{

			try{
				// A member typed "Module" that is not a Module instance is re-resolved by id, and
				// nothing is computed if that lookup fails.
				if (mem.getType().equals("Module")){
					if (mem instanceof Module){
						compResults = calculateModuleMember((Module)mem, result, query, jobStatus, info);
					}else{
						Module mod = SiteManagment.getInstance().getModuleFromId(mem.getId());
						if (mod != null)
							compResults = calculateModuleMember(mod, result, query, jobStatus, info);
					}
				}else{
					compResults = calculateLogMember(mem, result, query, jobStatus, info);
				}
				
				result.setCompResults(compResults);
	
				HealthSubReportRuntime subReportuntime = getHealthSubReportRuntime();
				subReportuntime.addUnitResult(result);
				// Jumps progress to the maximum to mark the unit finished, whatever the
				// computation reported.
				if (jobStatus != null){
					jobStatus.setCurrentPercent(jobStatus.getMaxPercent());
				}
			}catch(Exception e){
				log.error("Failed to run computation for " + mem.getType() + " " + mem.getName());
			}
		}

	}

	/**
	 * Keeps the created unit in the compUnit field. It returns null when the module produces no
	 * computation unit.
	 */
	protected ComputationResults calculateModuleMember(Module module, HealthUnitResult result, ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) throws Exception{
		ComputationUnit unit = module.createComputationUnit();
		this.compUnit = unit;

		ComputationResults compResults = null;
		if (unit != null){
			compResults = unit.compute(query, jobStatus, info);
		}
		return compResults;
	}
	
	/**
	 * Only the intervals reported missing by getMissingRuntimes are computed, and only the last
	 * interval's results are returned; null means nothing was missing. Exceptions are printed and
	 * not rethrown, and the browsing manager is always disposed.
	 */
	protected ComputationResults calculateLogMember(ModuleMember logMem, HealthUnitResult result, ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) throws Exception{
		
		LogBrowsingManager lbm = null;
		ComputationResults compResults = null;
		try{
			lbm = SiteManagment.getInstance().getLogBrowserManager(logMem.getId());
			if (lbm != null){				
				LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
				// Turning off dynamic file handling on a multi-file source happens before the
				// computation unit is created from the manager.
				if ((lds != null) && (lds instanceof MultiFilesDataSource)){
					((MultiFilesDataSource)lds).setDynamicFile(false);
				}
				
				ComputationUnit unit = lbm.createComputationUnit(null);
				
				// Splitting stale stored results first keeps them from covering the window, so
				// getMissingRuntimes can then report those intervals as missing.
				updateHealthExecutions(query.getStartTime(),  query.getEndTime(), lbm);
				
				List list = ComputationExecutionManager.getMissingRuntimes(query.getStartTime(), query.getEndTime(), lbm);
				if ((list != null) && (list.size() > 0)){
					for (int i = 0; i < list.size(); i++){
						long[] interval = (long[])list.get(i);
		
						ComputationQuery q = (ComputationQuery)query.clone();
						
						q.setStartTime(interval[0]);
						q.setEndTime(interval[1]);
						
						compResults = unit.compute(q, jobStatus, info);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (lbm != null)
				lbm.dispose();
		}
		return compResults;
	}
	
	/**
	 * Results only touching a window edge are skipped. Each overlapping result is handled only if
	 * it ran before the last risk or statistics-column update. Example: window 1000–2000 and
	 * stored result 500–2500 are saved as new results 500–999 and 2001–2500 with the old execution
	 * time, and the original is removed.
	 */
	public static void updateHealthExecutions(long startTime, long endTime, LogBrowsingManager lbm){
		if (lbm == null)
			return;
		long lastRiskUpdate = lbm.getLastRiskUpdate();
		long lastStatisticsColumnUpdate = lbm.getLastStatisticsColumnUpdate();
		
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		
		ExecutionInfo execInfo = compExecMgr.getExecutionInfo(1, lbm.getId());
		if (execInfo == null)
			return;
		ExecutionResult[] results = execInfo.getExecutionResultsByTime(startTime, endTime);
		if ((results == null)||(results.length == 0))
			return;
			
		File logComputationBaseDir = compExecMgr.getBaseDir(1, lbm.getId());
		long lastExecutionId = -1;
		
		for (int i = 0; i < results.length; i++){
			if ((results[i].getStartTime() != endTime) && (results[i].getEndTime() != startTime)) {
				
				if ((results[i].getExecutionTime() < lastRiskUpdate) || (results[i].getExecutionTime() < lastStatisticsColumnUpdate)){
					File logBaseFile = new File(logComputationBaseDir, results[i].getExecutionId());
					ComputationResults compResults = ComputationResults.load(logBaseFile, null);
					
					ComputationResults tmp = null;
					long executionId = -1;
					File baseDir = null;
					ExecutionResult execResult = null;
		
					if (results[i].getStartTime() < (startTime - 1)){
						// Taking the max with lastExecutionId + 1 keeps new ids distinct even when
						// the clock has not advanced between splits in this loop.
						executionId = Math.max(System.currentTimeMillis(), lastExecutionId + 1);
						lastExecutionId = executionId;
						baseDir = new File(logComputationBaseDir, String.valueOf(executionId));
						tmp = compResults.getResultsByTime(results[i].getStartTime(), startTime - 1);
						tmp.save(baseDir);
		
						execResult = createExecutionResult(String.valueOf(executionId), results[i].getStartTime(), startTime - 1, tmp);
						execResult.setExecutionTime(results[i].getExecutionTime());
						compExecMgr.addExecutionResult(1, compResults.getId(), execResult);
					}
					if (results[i].getEndTime() > (endTime + 1)){
						// If a left piece was already created for this result, the right piece
						// reuses its id plus one.
						executionId = executionId == -1 ? Math.max(System.currentTimeMillis(), lastExecutionId + 1) : (executionId + 1);
						lastExecutionId = executionId;
						baseDir = new File(logComputationBaseDir, String.valueOf(executionId));
						tmp = compResults.getResultsByTime(endTime + 1, results[i].getEndTime());
						tmp.save(baseDir);
		
						execResult = createExecutionResult(String.valueOf(executionId), endTime + 1, results[i].getEndTime(), tmp);
						execResult.setExecutionTime(results[i].getExecutionTime());
						compExecMgr.addExecutionResult(1, compResults.getId(), execResult);
					}
					compExecMgr.removeExecutionResult(1, compResults.getId(), results[i].getExecutionId());
				}
			}
		}
	}
	
	/**
	 * Turns the sliced results into an execution result and overrides its time range and id with
	 * the values of the piece just saved.
	 */
	private static ExecutionResult createExecutionResult(String executionId, long startTime, long endTime, ComputationResults compResults){
		ExecutionResult execResult = ExecutionResult.generateFromComputationResults(compResults);
		execResult.setStartTime(startTime);
		execResult.setEndTime(endTime);
		execResult.setExecutionId(String.valueOf(executionId));
		return execResult;
	}
	
	/**
	 * A null member set asks for every host, otherwise only hosts of the logs named in the set.
	 */
	protected HashMap getHosts(Set members, boolean includeEmty){
		if (members != null){
			ModuleMember[] logMembers = getLogsFromMembers(members);
			return HostsManager.getInstance().getHosts(logMembers, includeEmty);
		}else{
			return HostsManager.getInstance().getHosts(includeEmty);
		}
	}
	
	/**
	 * Entries are split at the first '-' into type and id. Only type "Log" is looked up, so
	 * "Log-42" resolves id "42", while entries with no dash or a trailing dash are skipped. The
	 * HashSet collapses duplicate members.
	 */
	protected ModuleMember[] getLogsFromMembers(Set members){
		if (members == null){
			return null;
		}
		SiteManagment mgmt = SiteManagment.getInstance();
		HashSet set = new HashSet();
		Iterator it = members.iterator();
		String s, id, type;
		int ind;
		ModuleMember m = null;
		while(it.hasNext()){
			s = (String)it.next();
			ind = s.indexOf("-");
			if ((ind != -1) && (ind < s.length() - 1)){
				type = s.substring(0, ind);
				id = s.substring(ind + 1);
				if ((type != null) && type.equals("Log")){
					try{
						m = mgmt.getModuleMember(id);
					}catch(IOException e){
						log.error("Failed to get log " + id, e);
					}
					if (m != null){
						set.add(m);
					}
				}
			}
		}
		return (ModuleMember[])set.toArray(new ModuleMember[set.size()]);
	}

	protected ThreadsUtilization createThreadsUtilization(ComputationQuery query, JobStatus jobStatus, ExecutionInfo info){
		// Every unit pushed below shares this clone rather than the caller's query object.
		query = (ComputationQuery)query.clone();
		boolean monitorExecution = query.isRunFromMonitor();
		String resourceConsumer = monitorExecution ? "dashboard" : "dashboardManualExecution";
		HostsManager hostsMgr = HostsManager.getInstance();
		boolean isAll = ((query.getMembersOnly() == null) && (query.getHostsOnly() == null));
		// An empty, non-null member filter yields no hosts, so only hosts named in hostsOnly get
		// units. With no filters at all, includeEmpty is true.
		HashMap hosts = ((query.getMembersOnly() != null) && (query.getMembersOnly().size() == 0)) ? null : getHosts(query.getMembersOnly(), isAll);
		HashMap map = new HashMap();
		if (hosts != null){
			map.putAll(hosts);
		}
		// Localhost is added only for the thread-count calculation, since host measurement units
		// are queued under "localhost".
		if (!map.containsKey("localhost")){
			HostInfo host = hostsMgr.getHostInfo("localhost");
			map.put("localhost", host);
		}
		int numThreads = isUseResourceManager() ? ThreadsUtilization.getMaxNumberOfThreads(map, resourceConsumer, true) : 1;
		
		// -1 is the "not set" default, and the generic "cpuLimit" property takes precedence over
		// the linear-records one.
		double cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1.0);
		if (cpuLimit == -1){
			cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1.0);
		}
		// a configured CPU limit disables the multi-threaded execution
		if (cpuLimit != -1){
			return null;
		}
		
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();

		SiteManagment mgmt = SiteManagment.getInstance();
		
		Iterator it = (hosts != null) ? hosts.entrySet().iterator() : null;
		Map.Entry entry;
		String hostId;
		HostInfo host;
		String lbmId;
		ModuleMember mm;
		int numberOfLogs = 0;
		
		while((it != null) && it.hasNext()){
			entry = (Map.Entry)it.next();
			hostId = (String)entry.getKey();
			host = (HostInfo)entry.getValue();
			
			// Host measurement units are queued here only when running unfiltered and the host is
			// used in the dashboard. Hosts named in hostsOnly are handled in the second loop.
			if (isAll && hostsMgr.isUseInDashboard(host)){
				int n = pushHostComputationUnit(query, jobStatus, q, host, numThreads);
				numberOfLogs += n;
			}
			
			ArrayList logsList = host.getLogIds();
			if (logsList == null){
				continue;
			}
			for(int i = 0; i < logsList.size(); i++){
				lbmId = (String)logsList.get(i);
				try{
					mm = mgmt.getModuleMember(lbmId);
					if (mm != null){
						numberOfLogs++;
						
						// Each log gets its own status, registered as a child when the parent is a
						// MultiJobStatus. With a single thread and a plain status, the parent
						// itself is shared; otherwise the fresh status is not linked to the
						// parent.
						JobStatus jobStat = new JobStatus();
						if (jobStatus instanceof MultiJobStatus){
							((MultiJobStatus)jobStatus).addJobStat(jobStat);
						} else if (numThreads == 1){
							jobStat = jobStatus;
						}
						
						LogComputationUnit logCompUnit = (LogComputationUnit)mm.createComputationUnit(null);
						logCompUnit.setQuery(query);
						logCompUnit.setJobStatus(jobStat);
						q.push(logCompUnit, hostId);
					}
				}catch(IOException e){
					log.error("Failed to get log module member for " + lbmId, e);
				}
			}
		}
		it = (query.getHostsOnly() != null) ? query.getHostsOnly().iterator() : null;
		while((it != null) && it.hasNext()){
			hostId = (String)it.next();
			host = (hosts != null) ? (HostInfo)hosts.get(hostId) : null;
			if (host == null){
				host = hostsMgr.getHostInfo(hostId);
			}
			if ((host != null) && hostsMgr.isUseInDashboard(host)){
				int n = pushHostComputationUnit(query, jobStatus, q, host, numThreads);
				numberOfLogs += n;
			}
		}
		
		// numberOfLogs counts both log units and host multi-consumers, so the thread count never
		// exceeds the number of queued items. The runner is also kept in the threadsUtilization
		// field.
		numThreads = Math.min(numThreads, numberOfLogs);
		threadsUtilization = new ThreadsUtilization(resourceConsumer, numThreads, q);
		threadsUtilization.setJobStatus(jobStatus);
		return threadsUtilization;
	}

	/**
	 * Bundles every enabled measurement of the host into one MultiResourceConsumer, each with a
	 * cloned logic object and its own query copied from the given one. It returns 1 when the host
	 * has measurement configurations, even if all are disabled, and 0 when it has none.
	 */
	protected int pushHostComputationUnit(ComputationQuery query, JobStatus jobStatus, OptimizedResourceConsumersQueue q, HostInfo hostInfo, int numThreads){
		int count = 0;
		HostsManager hostsMgr = HostsManager.getInstance();
		HashMap hostMeasurementConfigurations = hostsMgr.getHostMeasurementConfigurations(hostInfo.getHost());
		if (hostMeasurementConfigurations != null){
			MultiResourceConsumer multi = new MultiResourceConsumer();
			
			Iterator it = hostMeasurementConfigurations.values().iterator();
			HostMeasurementConfiguration measurementConfiguration = null;
			HostMeasurementComputationLogic measurementComputationLogic = null;
			while(it.hasNext()){
				measurementConfiguration = (HostMeasurementConfiguration)it.next();
				if ((measurementConfiguration == null) || !measurementConfiguration.isEnabled()) {
					continue;
				}

				measurementComputationLogic = measurementConfiguration.getMeasurementComputationLogic();
				if (measurementComputationLogic != null){
					measurementComputationLogic =  (HostMeasurementComputationLogic)measurementComputationLogic.clone(); 
					JobStatus jobStat = new JobStatus();
					if (jobStatus instanceof MultiJobStatus){
						((MultiJobStatus)jobStatus).addJobStat(jobStat);
					} else if (numThreads == 1){
						jobStat = jobStatus;
					}
					HostComputationUnit hostCompUnit = new HostComputationUnit();
					HostMeasurementComputationQuery hostMeasurementCompQuery = new HostMeasurementComputationQuery();
					hostMeasurementCompQuery.updateFromComputationQuery(query);
					hostMeasurementCompQuery.setHostMeasurementComputationLogic(measurementComputationLogic);
					hostCompUnit.setQuery(hostMeasurementCompQuery);
					hostCompUnit.setJobStatus(jobStat);
					hostCompUnit.setHost(hostInfo.getHost());
					hostCompUnit.setMeasurementType(measurementComputationLogic.getMeasurementType());
					
					multi.addResourceConsumer(hostCompUnit);
				}
			}
			
			// Queued under "localhost" regardless of the measured host, which is why localhost is
			// always added to the thread-count host map.
			q.push(multi, "localhost");
			count++;
		}
		return count;
	}


}
