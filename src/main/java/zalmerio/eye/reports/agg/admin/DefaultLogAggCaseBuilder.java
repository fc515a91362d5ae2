/*
 * Holds the editable parts of a log case. initFromConf fills them from a saved task, and
 * createAggCaseTask writes them into a new task. The log id and data filters are kept apart from
 * aggConf and copied back into it only when a task is created.
 */
package zalmerio.eye.reports.agg.admin;

import zalmerio.eye.data.aggregate.admin.LogAggregationConf;

/**
 * Builder of a case over one log: the log, its aggregation conf, the data filters the case counts
 * and its display and status rules. By default its task counts the filters (LogAggCaseTask); the
 * builders of the other case types create their own tasks.
 */
public class DefaultLogAggCaseBuilder extends AggCaseBuilder
{
	protected String logId;
	protected LogAggregationConf aggConf;
	protected String[] dataFilters;
	protected AggCaseDisplayRule displayRule;
	protected AggCaseStatusRule statusRule;

	/**
	 * Reads the log, filters and rules from the saved task's conf.
	 */
	public void initFromConf()
	{
		super.initFromConf();
		if (task == null)
			return;
		if (task.getConf() instanceof LogAggregationConf)
		{
			aggConf = (LogAggregationConf)task.getConf();
			logId = aggConf.getLogId();
			dataFilters = aggConf.getDataFilters();
		}
		// A task without a display rule leaves the builder's own rule in place. The status rule,
		// however, is always taken, even when it is null.
		if (task.getDisplayRule() != null)
			displayRule = task.getDisplayRule();
		statusRule = task.getStatusRule();
	}

	public boolean update()
	{
		// A builder without a log conf is never ready, whatever the base check says.
		return super.update() && aggConf != null;
	}

	/**
	 * The task gets the conf (with this builder's log and filters) and the rules.
	 */
	public AggCaseTask createAggCaseTask()
	{
		AggCaseTask caseTask = super.createAggCaseTask();
		if (caseTask == null)
			return null;
		if (aggConf != null)
		{
			// The log id and filters are written into the builder's own conf object. The task then
			// receives that same object, so the builder and the task share one conf.
			if (logId != null)
				aggConf.setLogId(logId);
			if (dataFilters != null)
				aggConf.setDataFilters(dataFilters);
		}
		caseTask.setConf(aggConf);
		caseTask.setDisplayRule(displayRule);
		caseTask.setStatusRule(statusRule);
		return caseTask;
	}

	protected AggCaseTask createTask()
	{
		return new LogAggCaseTask();
	}

	public String getLogId()
	{
		return logId;
	}

	public void setLogId(String logId)
	{
		this.logId = logId;
	}

	public LogAggregationConf getAggConf()
	{
		return aggConf;
	}

	public void setAggConf(LogAggregationConf aggConf)
	{
		this.aggConf = aggConf;
	}

	public String[] getDataFilters()
	{
		return dataFilters;
	}

	public void setDataFilters(String[] dataFilters)
	{
		this.dataFilters = dataFilters;
	}

	public AggCaseDisplayRule getDisplayRule()
	{
		return displayRule;
	}

	public void setDisplayRule(AggCaseDisplayRule displayRule)
	{
		this.displayRule = displayRule;
	}

	public AggCaseStatusRule getStatusRule()
	{
		return statusRule;
	}

	public void setStatusRule(AggCaseStatusRule statusRule)
	{
		this.statusRule = statusRule;
	}
}
