/*
 * Runs a health report over a chosen time range by writing the range into the report's date filter
 * and calling its generator. The transient fields carry per-run choices that are set before
 * generateReport. This class only stores them, and being transient they are skipped by Java
 * serialization.
 */
package zalmerio.eye.reports.health.admin;

import java.util.Date;
import java.util.HashSet;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.health.result.HealthReportRuntime;

/**
 * The system health report (HealthSummary): computes the health of modules, logs, hosts and
 * projects over a time range. What is computed (computation, statistics, knowledge, analytics) and
 * for which members and hosts is set before each run.
 */
public class HealthReport extends Report
{
	protected transient HashSet membersOnly = null;
	protected transient HashSet hostsOnly = null;
	protected transient boolean runFromTask = false;
	protected transient boolean runComputation = true;
	protected transient boolean runStatistics = false;
	protected transient boolean runKnowledge = false;
	protected transient boolean runAnalytics = false;
	protected transient boolean useResourceManager = false;
	protected transient String computationExecutionId = null;

	/**
	 * Generates the report from startTime to endTime: the date filter of the report is set to the
	 * range (a new filter collection when the report has none), the generator runs and the runtime
	 * is saved. Returns null when the report has no generator or generation was canceled.
	 */
	public ReportRuntime generateReport(long startTime, long endTime, JobStatus jobStatus)
	{
		ReportGenerator gen = getGenerator();
		if (gen == null)
			return null;
		FilterCollection col = getFiltersCollection();
		if (col == null)
		{
			// A report without filters gets a new collection with a fixed id and name. It is
			// stored on the report, so later runs find and reuse it.
			col = new FilterCollection();
			col.setId("customTimeFilter");
			col.setName("customTimeFilter");
			setFiltersCollection(col);
		}
		// Only the first filter found under the date filter name is updated. A new one is added
		// only when there is none.
		java.util.List list = col.getByName(DateFilter.DATE_FILTER_NAME);
		DateFilter df = null;
		if (list != null && list.size() > 0)
			df = (DateFilter)list.get(0);
		else
		{
			df = new DateFilter();
			col.addFilter(df);
		}
		// A start or end of 0 or less clears that bound, so generateReport(0, end, null) filters
		// by the end time only.
		df.setMinDate(startTime > 0 ? new Date(startTime) : null);
		df.setMaxDate(endTime > 0 ? new Date(endTime) : null);
		// Time type and time gap are reset to -1 on every run, so values left in a reused filter
		// don't carry over.
		df.setTimeType(-1);
		df.setTimeGap(-1L);
		// A status passed in by the caller is handed to the generator; otherwise the generator
		// creates one. Either way, the same object goes to gen.generateReport.
		if (jobStatus == null)
			jobStatus = gen.createJobStatus();
		else
			gen.setJobStatus(jobStatus);
		ReportRuntime runtime = gen.generateReport(null, jobStatus);
		// The runtime is saved only when the generator is set to save runtime reports. A null
		// runtime is returned unchanged.
		if (runtime != null && gen.isSaveRuntimeReports())
			runtime.saveData();
		return runtime;
	}

	public ReportRuntime createReportRuntime()
	{
		// Runtimes of this report are HealthReportRuntime objects, which is what the generator
		// fills and the loading code reads.
		return new HealthReportRuntime();
	}

	public HashSet getMembersOnly()
	{
		return membersOnly;
	}

	public void setMembersOnly(HashSet membersOnly)
	{
		this.membersOnly = membersOnly;
	}

	public HashSet getHostsOnly()
	{
		return hostsOnly;
	}

	public void setHostsOnly(HashSet hostsOnly)
	{
		this.hostsOnly = hostsOnly;
	}

	public boolean isRunFromTask()
	{
		return runFromTask;
	}

	public void setRunFromTask(boolean runFromTask)
	{
		this.runFromTask = runFromTask;
	}

	public boolean isRunComputation()
	{
		return runComputation;
	}

	public void setRunComputation(boolean runComputation)
	{
		this.runComputation = runComputation;
	}

	public boolean isRunStatistics()
	{
		return runStatistics;
	}

	public void setRunStatistics(boolean runStatistics)
	{
		this.runStatistics = runStatistics;
	}

	public boolean isRunKnowledge()
	{
		return runKnowledge;
	}

	public void setRunKnowledge(boolean runKnowledge)
	{
		this.runKnowledge = runKnowledge;
	}

	public boolean isRunAnalytics()
	{
		return runAnalytics;
	}

	public void setRunAnalytics(boolean runAnalytics)
	{
		this.runAnalytics = runAnalytics;
	}

	public boolean isUseResourceManager()
	{
		return useResourceManager;
	}

	public void setUseResourceManager(boolean useResourceManager)
	{
		this.useResourceManager = useResourceManager;
	}

	public String getComputationExecutionId()
	{
		return computationExecutionId;
	}

	public void setComputationExecutionId(String computationExecutionId)
	{
		this.computationExecutionId = computationExecutionId;
	}
}
