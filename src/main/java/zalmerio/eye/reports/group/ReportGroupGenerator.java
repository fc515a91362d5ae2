/*
 * Generates a report group in two stages: it first runs the group's own selected sub-reports and
 * merges their statuses, then generates every child report listed by id. Children run either one
 * at a time on the calling thread or through a ThreadsUtilization pool fed by a per-host queue.
 * Before generating, each child receives the group's setDataDis value and its own instance of the
 * group's time rule. In sequential mode each child runtime is saved, recorded in the group
 * runtime, and used to widen the group's start and end; in multithreaded mode the times come back
 * through a ReportResourceInfo. stopGenerating reaches whichever child work is running through
 * childGenerator or threadsUtilization.
 */
package zalmerio.eye.reports.group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerationRequest;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.hosts.Host;
import zalmerio.eye.util.hosts.HostsHelper;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ReportResourceInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class ReportGroupGenerator extends ReportGenerator {

	/**
	 * Read once at class load from "reports.group.generateGroupReportMultiThreaded", defaulting to
	 * true; each instance copies it into multiThreaded.
	 */
	public static final boolean GENERATE_GROUP_REPORT_MULTI_THREADED = Configuration.getInstance().getPropertiesManager().
	getPropertyAsBoolean("reports.group.generateGroupReportMultiThreaded", true);
	
	/**
	 * Generator of the child currently running in sequential mode, null between children; written
	 * and read under synchronized(this) so stopGenerating can reach it from another thread.
	 */
	protected ReportGenerator childGenerator = null;
	
	protected boolean multiThreaded = GENERATE_GROUP_REPORT_MULTI_THREADED;
	
	/**
	 * Set by createThreadsUtilization and null until the multithreaded path has run.
	 */
	ThreadsUtilization threadsUtilization;
	
	public ReportGroupGenerator() {
		super();
	}
	
	public ReportGroupGenerator(ReportGroup report) {
		super(report);
	}
	
	@Override
	protected void geneateSubReports(ReportRuntime parentReportRuntime,
			JobStatus jobStatus, ReportRuntime reportRuntime) {

		if (log.isDebugEnabled()) {
			log.debug("geneateSubReports " + (getReport() == null? "N/A":getReport().getId()) + ", multiThreaded=" + isMultiThreaded());
		}

		// status values: 0 = ok, 1 = warning, 2 = critical
		int status = 0;
		
		// Selects how sub-report statuses merge; any type other than 0 or 1 leaves the status at
		// 0.
		int statusType = getReport().getStatusRuleType();
		
		SubReport[] subReports = report.getSubreports();
		ArrayList selectedSubReports = new ArrayList();
		
		// The loop stops as soon as isCanceled is true; a null array means there are no
		// sub-reports.
		for (int i = 0; !isCanceled && subReports != null && i < subReports.length; i++) {
			if (subReports[i].isSelected()) {
				// Assigned under the same lock that stopGenerating uses for childGenerator.
				synchronized(this) {
					subReportGenerator = subReports[i].getGenerator();
				}
				SubReportRuntime subReportRuntime = subReportGenerator.generateSubReport(reportRuntime, jobStatus);
				// Null results, and results obtained after cancelling, are left out of the runtime
				// and do not affect the status.
				if (subReportRuntime == null || isCanceled) {
					continue;
				}
				selectedSubReports.add(subReportRuntime);
				switch(statusType) {
					// Type 0: critical overrides everything, and warning only raises ok; e.g.
					// statuses 1, 2, 1 give 2.
					case 0:
						if (subReportRuntime.getStatus() == 2) {
							status = 2;
						} else
						if (subReportRuntime.getStatus() == 1) {
							if (status == 0) 
								status = 1;
						}
						break;
					// Type 1: warning overrides everything, and critical applies only while
					// nothing is set; e.g. 2 then 1 gives 1, 1 then 2 gives 1, 2 alone gives 2.
					case 1:
						if (subReportRuntime.getStatus() == 2) {
							if (status == 0) 
								status = 2;
						} else
						if (subReportRuntime.getStatus() == 1) {
							status = 1;
						}
						break;
				}
			}
		}
	
		// Status and sub-reports are fixed before the children run, so child results never change
		// the group status.
		reportRuntime.setStatus(status);
		reportRuntime.setSubReports((SubReportRuntime[])selectedSubReports.toArray(new SubReportRuntime[selectedSubReports.size()]));
		
		if (isMultiThreaded()) {
			generateChildReportsMultiThreaded(reportRuntime, jobStatus);
		} else {
			generateChildReports(reportRuntime);
		}
		
	}

	protected void generateChildReports(ReportRuntime reportRuntime) {
		ReportsManager mgr = ReportsManager.getInstance();
		
		// The group runtime's own times are the starting bounds that the children widen.
		long startTime = reportRuntime.getStartTime();
		long endTime = reportRuntime.getEndTime();
		
		if (getReport() != null) 
		{
			ReportGroup reportGroup = (ReportGroup)getReport();
			ReportGroupRuntime runtimeGroup = (ReportGroupRuntime)reportRuntime;
			
			List list = reportGroup.getReportIds();
			if (log.isDebugEnabled()) log.debug("reportIds="+list);
			
			Report rep = null;
			for (int i = 0; !isCanceled && i < list.size(); i++) {
				String repId = (String)list.get(i);
				try {
					// A load failure is logged and skipped; a null report, or one without a
					// generator, is skipped without logging.
					rep = getChildReport(mgr, reportRuntime, repId);
				} catch (Exception e) {
					log.error("Failed to load report " + repId, e);
					continue;
				}
				if (rep == null) continue;
				ReportGenerator gen = rep.getGenerator();
				if (gen == null) continue;
				
				try {
					synchronized(this) {
						childGenerator = gen;
					}
					// Checked again after childGenerator is published; continue still runs the
					// finally block that clears it.
					if (isCanceled) continue;
					rep.setDataDis(reportGroup.getDataDis());
					updateReportTimeRule(rep, reportGroup);
					// Runs with no parent runtime and with the group's jobStatus field, not a
					// per-child status.
					ReportRuntime runtime = gen.generateReport(null, jobStatus);
					if (runtime != null) {
						if (doSaveGroupReports()) {
							saveRuntime(rep, runtime);
						}
						// Only the report id and runtime id are recorded; ReportGroupRuntime
						// resolves them to runtime objects later.
						runtimeGroup.addReportRuntime(rep.getId(), runtime.getId());
						// A non-positive start counts as unset; e.g. group start 0 with children
						// starting at 500 then 300 ends at 300.
						if (startTime <= 0 || (runtime.getStartTime() > 0 && (runtime.getStartTime() < startTime))) {
							startTime = runtime.getStartTime();
						}
						// The end only grows, and non-positive child ends are ignored.
						if (runtime.getEndTime() > 0 && (runtime.getEndTime() > endTime)) {
							endTime = runtime.getEndTime();
						}
					}
					
				} finally {
					synchronized(this) {
						childGenerator = null;
					}
				}
			}
		}

		reportRuntime.setStartTime(startTime);
		reportRuntime.setEndTime(endTime);
	}

	protected void generateChildReportsMultiThreaded(ReportRuntime reportRuntime, JobStatus status) {

		ReportsManager mgr = ReportsManager.getInstance();
		
		long startTime = reportRuntime.getStartTime();
		long endTime = reportRuntime.getEndTime();
		
		if (getReport() != null) {
			ReportGroup reportGroup = (ReportGroup)getReport();
			List reportIds = reportGroup.getReportIds();
			if (log.isDebugEnabled()) 
				log.debug("report " + reportGroup.getReportName() + ", reportIds="+reportIds);
			
			// The pool is read back through the threadsUtilization field that this call sets.
			createThreadsUtilization(mgr, reportRuntime, reportIds, status);
			
			if (threadsUtilization != null) {
				ReportResourceInfo info = new ReportResourceInfo();
				// The info object carries the group's start and end into the pool; the runtime is
				// updated only if a two-element array comes back.
				info.setStartEndTime(startTime, endTime);
				threadsUtilization.setInfo(info);
				threadsUtilization.run();
				if (log.isDebugEnabled()) log.debug("threadsUtilization is running");
				long[] se = info.getStartEndTime();
				if (se != null && se.length == 2) {
					reportRuntime.setStartTime(se[0]);
					reportRuntime.setEndTime(se[1]);
				}
			} else {
				if (log.isDebugEnabled()) log.debug("threadsUtilization is null");
			}
			
		}
	}
	
	/**
	 * Keyed by rep.getId(), so ids that resolve to the same report collapse into one entry; stops
	 * early on cancel and skips failed loads.
	 */
	protected HashMap getReports(ReportsManager mgr, ReportRuntime reportRuntime, List reportIds) {
		HashMap map = new HashMap();
		for (int i = 0; !isCanceled && i < reportIds.size(); i++) {
			String repId = (String)reportIds.get(i);
			Report rep;
			try {
				rep = getChildReport(mgr, reportRuntime, repId);
			} catch (Exception e) {
				log.error("Failed to load report " + repId, e);
				continue;
			}
			if (rep == null) continue;
			map.put(rep.getId(), rep);
		}
		return map;
	}
	
	protected ThreadsUtilization createThreadsUtilization(ReportsManager mgr, 
			ReportRuntime reportRuntime, List reportIds, JobStatus status) 
	{
		HashMap reportsMap = getReports(mgr, reportRuntime, reportIds);
		if (reportsMap == null) return null;
		Report[] reports = (Report[])reportsMap.values().toArray(new Report[reportsMap.size()]);
		
		ReportGroup reportGroup = (ReportGroup)getReport();
		// Reports grouped by host; each host's getCleanLogIds gives the ids to queue for it.
		HashMap hosts = HostsHelper.getReportsByHosts(reports);
		// Thread cap for the "indexer" resource over these hosts, later lowered to the number of
		// queued children; e.g. a cap of 8 with 3 reports gives 3 threads.
		int numThreads = ThreadsUtilization.getMaxNumberOfThreads(hosts, "indexer", true);
		if (log.isDebugEnabled()) {
			log.debug("reports hosts=" + hosts + " (" + hosts.size() + "), numThreads=" + numThreads);
		}
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		Iterator it = hosts.entrySet().iterator();
		int numberOfLogs = 0;
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String hostId = (String)entry.getKey();
			Host host = (Host)entry.getValue();
			ArrayList reportsList = host.getCleanLogIds();
			for (int i = 0; i < reportsList.size(); i++) {
				String repId = (String)reportsList.get(i);
				Report rep = (Report)reportsMap.get(repId);
				if (log.isDebugEnabled()) 
					log.debug("adding report " + (rep == null? "N/A":rep.getReportName()) + " (" + repId + ") to host " + host.getHost());
				rep.setDataDis(reportGroup.getDataDis());
				updateReportTimeRule(rep, reportGroup);
				numberOfLogs++;
				ReportGenerator gen = rep.getGenerator();
				// Each child gets its own JobStatus, registered under the group's status only when
				// that status is a MultiJobStatus, as createJobStatus makes it.
				JobStatus jobStat = new JobStatus();
				if (status instanceof MultiJobStatus) {
					((MultiJobStatus)status).addJobStat(jobStat); 
				}
				// The request links the child to the group runtime as its parent; the generator is
				// queued under its host id.
				ReportGenerationRequest genReq = new ReportGenerationRequest();
				genReq.setParentReportRuntime(reportRuntime);
				genReq.setJobStatus(jobStat);
				gen.setReportGenerationRequest(genReq);
				q.push(gen, hostId);
			}
		}
		
		// Example: with a cap of 8 and 3 queued reports, 3 threads are used.
		numThreads = Math.min(numThreads, numberOfLogs);
		if (log.isDebugEnabled()) log.debug("numberOfLogs=" + numberOfLogs + ", numThreads=" + numThreads);
		
		threadsUtilization = new ThreadsUtilization("indexer", numThreads, q);
		threadsUtilization.setJobStatus(status);
		return threadsUtilization;
	}
	
	@Override
	public JobStatus createJobStatus() {
		// A MultiJobStatus, so createThreadsUtilization can attach one child status per report.
		jobStatus = new MultiJobStatus();
		return jobStatus;
	}
	
	/**
	 * Persists the child runtime through its own saveData; called only when doSaveGroupReports
	 * returns true.
	 */
	protected void saveRuntime(Report rep, ReportRuntime runtime) {
		runtime.saveData();
	}

	/**
	 * A null group rule is passed on as null and clears the child's rule; otherwise the child
	 * receives the result of clone() rather than the group's own instance.
	 */
	protected void updateReportTimeRule(Report rep, ReportGroup reportGroup) {
		FilterCollection col = reportGroup.getTimeRule();
		if (col != null) {
			col = (FilterCollection)col.clone();
		}
		rep.setTimeRule(col);
	}
	
	@Override
	protected ReportRuntime createReportRuntime() {
		return new ReportGroupRuntime();
	}

	/**
	 * Overridable switch; it returns true here, so sequential mode saves every child runtime.
	 */
	protected boolean doSaveGroupReports() {
		return true;
	}

	/**
	 * Lookup by id only; reportRuntime is not consulted here and is available to overrides.
	 */
	protected Report getChildReport(ReportsManager mgr, ReportRuntime reportRuntime, String reportId) {
		return mgr.getReportById(reportId);
	}

	/**
	 * The mode is read at stop time, so it has to stay unchanged during a run: multithreaded mode
	 * stops only the pool, and sequential mode stops only the running child under the lock that
	 * guards its assignment.
	 */
	@Override
	public void stopGenerating() {
		super.stopGenerating();
		
		if (isMultiThreaded()) {
			if (threadsUtilization != null) {
				threadsUtilization.stop();
			}
		} else {
			synchronized(this) {
				if (childGenerator != null) {
					childGenerator.stopGenerating();
				}
			}
		}
	}

	public boolean isMultiThreaded() {
		return multiThreaded;
	}

	public void setMultiThreaded(boolean multiThreaded) {
		this.multiThreaded = multiThreaded;
	}

}
