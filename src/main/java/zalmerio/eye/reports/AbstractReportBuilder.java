/*
 * Collects report settings in fields and copies them onto a Report in buildReport. A builder made
 * from a report reads every setting from it and shares its permissions, scheduled operation and
 * task list objects rather than copying them, so changes to that list reach the report at once.
 * buildReport overwrites all these report fields and creates a report through the subclass only
 * when there is none. It sets the report type only when the report has none, so an existing type
 * is never replaced.
 */
package zalmerio.eye.reports;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.scheduler.XpoScheduledOperation;

/**
 * Edits the general settings of a report (name, description, status rule, time distribution,
 * results deletion, permissions, schedule and tasks) and builds the report from them. A builder
 * made from a report starts from its settings and builds into it; otherwise buildReport creates
 * the report of the builder's type.
 */
public abstract class AbstractReportBuilder
{
	protected Report report;
	protected String name = "";
	protected String description = "";
	/**
	 * Zero and AUTOMATIC_DIS are the values a builder made without a report passes to a new
	 * report.
	 */
	protected int statusRuleType = 0;
	protected int dataDis = Report.AUTOMATIC_DIS;
	protected boolean needsUserInput = true;
	/**
	 * An empty interval and unit -1 are the values for a builder made without a report.
	 */
	protected String resultsDeletionInterval = "";
	protected int resultsDeletionIntervalUnit = -1;
	protected ModuleMemberPermissions permissions;
	protected XpoScheduledOperation schedOp;
	protected List tasks = new ArrayList();

	public AbstractReportBuilder()
	{
	}

	public AbstractReportBuilder(Report report)
	{
		this.report = report;
		// A null report keeps the field defaults, and the report is created later in buildReport.
		if (report != null)
		{
			name = report.getReportName();
			description = report.getDescription();
			statusRuleType = report.getStatusRuleType();
			dataDis = report.getDataDis();
			needsUserInput = report.isNeedsUserInput();
			resultsDeletionInterval = report.getResultsDeletionInterval();
			resultsDeletionIntervalUnit = report.getResultsDeletionIntervalUnit();
			permissions = report.permissions;
			schedOp = report.getSchedOp();
			// The task list is the report's own object. A null list from the report stays null
			// until buildReport replaces it.
			tasks = report.getTasks();
		}
	}

	/**
	 * The report of this builder's type, new.
	 */
	protected abstract Report createDefaultReport();

	public abstract String getReportType();

	/**
	 * Writes the builder's settings into its report (a new one when the builder has none).
	 */
	public Report buildReport()
	{
		// The report is created only once, so repeated buildReport calls fill and return the same
		// object.
		if (report == null)
			report = createDefaultReport();
		report.setReportName(name);
		report.setDescription(description);
		report.setStatusRuleType(statusRuleType);
		report.setDataDis(dataDis);
		report.setNeedsUserInput(needsUserInput);
		report.setResultsDeletionInterval(resultsDeletionInterval);
		report.setResultsDeletionIntervalUnit(resultsDeletionIntervalUnit);
		report.setPermissions(permissions);
		report.setSchedOp(schedOp);
		// A null task list becomes a new empty list, so the built report never gets null tasks.
		report.setTasks(tasks != null ? tasks : new ArrayList());
		// A null or empty type takes the builder's type. A non-empty type, say one set by
		// createDefaultReport, is kept.
		if (report.getReportType() == null || report.getReportType().length() == 0)
			report.setReportType(getReportType());
		return report;
	}

	/**
	 * True when the built report is not saved yet: the builder has no report, or its report has no
	 * id or is a template (its id is its template id).
	 */
	public boolean isNew()
	{
		// An id equal to the template id counts as new. For example, id T1 with template id T1 is
		// new, and id R5 with template id T1 is not.
		return report == null || report.getId() == null || report.getId().length() == 0
				|| report.getId().equals(report.getTemplateId());
	}

	public Report getReport()
	{
		return report;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getStatusRuleType()
	{
		return statusRuleType;
	}

	public void setStatusRuleType(int statusRuleType)
	{
		this.statusRuleType = statusRuleType;
	}

	public int getDataDis()
	{
		return dataDis;
	}

	public void setDataDis(int dataDis)
	{
		this.dataDis = dataDis;
	}

	public boolean isNeedsUserInput()
	{
		return needsUserInput;
	}

	public void setNeedsUserInput(boolean needsUserInput)
	{
		this.needsUserInput = needsUserInput;
	}

	public String getResultsDeletionInterval()
	{
		return resultsDeletionInterval;
	}

	public void setResultsDeletionInterval(String resultsDeletionInterval)
	{
		this.resultsDeletionInterval = resultsDeletionInterval;
	}

	public int getResultsDeletionIntervalUnit()
	{
		return resultsDeletionIntervalUnit;
	}

	public void setResultsDeletionIntervalUnit(int resultsDeletionIntervalUnit)
	{
		this.resultsDeletionIntervalUnit = resultsDeletionIntervalUnit;
	}

	public ModuleMemberPermissions getPermissions()
	{
		return permissions;
	}

	public void setPermissions(ModuleMemberPermissions permissions)
	{
		this.permissions = permissions;
	}

	public XpoScheduledOperation getSchedOp()
	{
		return schedOp;
	}

	public void setSchedOp(XpoScheduledOperation schedOp)
	{
		this.schedOp = schedOp;
	}

	public List getTasks()
	{
		return tasks;
	}

	public void setTasks(List tasks)
	{
		this.tasks = tasks;
	}
}
