/*
 * Gives a health report task access to its sub-report, report and runtime through the generator,
 * and reads from the report the settings a unit's computation needs: the date filter's range and
 * the step derived from it, the member and host restrictions, the CPU limit and the resource
 * manager switch. Every accessor tolerates a missing generator or report and falls back to null,
 * false or -1 rather than throwing. createUnitResult names a new result after the unit definition
 * looked up by unitDefId, so unitDefId should be set before it is called. stop() stops the task
 * first and then the member's thread pool, if one was set.
 */
package zalmerio.eye.reports.health.admin;

import java.util.Date;
import java.util.List;
import java.util.Set;

import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.health.result.HealthSubReportRuntime;
import zalmerio.eye.reports.health.result.HealthUnitResult;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * A report task that computes one unit definition of a health sub-report over the report's time
 * range and adds its result to the health sub-report runtime.
 */
public abstract class HealthUnitTask extends ReportTask
{
	/* the id of the unit definition (in the health sub-report) to compute */
	protected String unitDefId;
	/* the computation unit of the member being computed */
	protected ComputationUnit compUnit;
	/* the pool running the member's units, stopped by stop() */
	protected ThreadsUtilization threadsUtilization;

	public String getUnitDefId()
	{
		return unitDefId;
	}

	public void setUnitDefId(String unitDefId)
	{
		this.unitDefId = unitDefId;
	}

	public HealthSubReport getHealthSubReport()
	{
		// Null while the task has no generator; the cast requires the generator's sub-report to be
		// a HealthSubReport.
		return (getGenerator() != null) ? (HealthSubReport)getGenerator().getSubReport() : null;
	}

	public HealthReport getHealthReport()
	{
		// Both the generator and its sub-report are checked, so a task not yet attached to a
		// sub-report gets null instead of a NullPointerException.
		return (getGenerator() != null && getGenerator().getSubReport() != null) ? (HealthReport)getGenerator().getSubReport().getReport() : null;
	}

	public HealthSubReportRuntime getHealthSubReportRuntime()
	{
		return (HealthSubReportRuntime)getSubReportRuntime();
	}

	/**
	 * The definition of this task's unit in the health sub-report, or null.
	 */
	public HealthUnitDefinition getUnitDefinition()
	{
		HealthSubReport subReport = getHealthSubReport();
		return (subReport != null) ? subReport.getUnitDefinition(unitDefId) : null;
	}

	/**
	 * A new result for this unit, named by the unit definition.
	 */
	protected HealthUnitResult createUnitResult()
	{
		HealthUnitResult result = new HealthUnitResult();
		HealthUnitDefinition def = getUnitDefinition();
		// Without a definition for unitDefId the result still gets unitDefId itself as its id.
		result.setId((def != null) ? def.getId() : unitDefId);
		if (getSubReportRuntime() != null)
			result.setBaseFile(getSubReportRuntime().getBaseFile());
		return result;
	}

	/**
	 * {start, end} of the report's date filter; either may be null.
	 */
	protected Date[] getReportRuntimeDates()
	{
		Date[] dates = new Date[2];
		HealthReport report = getHealthReport();
		FilterCollection fc = (report != null) ? report.getFiltersCollection() : null;
		// The report's filter collection is preferred; only when it is null is the time rule read
		// in its place.
		if (fc == null && report != null)
			fc = report.getTimeRule();
		if (fc != null)
		{
			// Only the first date filter counts; a missing or empty list leaves both dates null.
			List list = fc.getByName(DateFilter.DATE_FILTER_NAME);
			if (list != null && list.size() > 0)
			{
				DateFilter df = (DateFilter)list.get(0);
				dates[0] = df.getMinDate();
				dates[1] = df.getMaxDate();
			}
		}
		return dates;
	}

	/**
	 * The time step of the results: the one chosen for the report's range.
	 */
	protected long getQuerySteps(HealthReport report)
	{
		Date[] dates = getReportRuntimeDates();
		// An open-ended range (either date null) has no span to divide, so -1 is returned instead
		// of a step.
		if (dates[0] == null || dates[1] == null)
			return -1;
		return ReportHelper.getSteps(dates[0].getTime(), dates[1].getTime());
	}

	protected Set getReportMembersOnly()
	{
		HealthReport report = getHealthReport();
		// Null when there is no report, which is different from an empty set.
		return (report != null) ? report.getMembersOnly() : null;
	}

	protected Set getReportHostsOnly()
	{
		HealthReport report = getHealthReport();
		return (report != null) ? report.getHostsOnly() : null;
	}

	protected boolean isRunFromTask()
	{
		HealthReport report = getHealthReport();
		return report != null && report.isRunFromTask();
	}

	/**
	 * The report's CPU limit, or -1 when it has none.
	 */
	protected double getCpuLimit()
	{
		HealthReport report = getHealthReport();
		CPULimitation limitation = (report != null) ? report.getCpuLimitation() : null;
		return (limitation != null) ? limitation.getCpuLimit() : -1;
	}

	/**
	 * True when the report runs its units on a pool sized by the resource manager.
	 */
	protected boolean isUseResourceManager()
	{
		HealthReport report = getHealthReport();
		return report != null && report.isUseResourceManager();
	}

	public void stop()
	{
		super.stop();
		// The field is read once into a local so that the null check and the stop call act on the
		// same pool.
		ThreadsUtilization pool = threadsUtilization;
		if (pool != null)
			pool.stop();
	}
}
