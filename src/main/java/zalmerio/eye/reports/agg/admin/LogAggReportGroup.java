/*
 * Fixes the group type to LOG_GROUP_TYPE and pairs the group with AggReportGroupGenerator and
 * AggReportGroupRuntime. Both are set in the constructor, so every instance is ready to run.
 */
package zalmerio.eye.reports.agg.admin;

import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.agg.result.AggReportGroupRuntime;
import zalmerio.eye.reports.group.ReportGroup;

/**
 * A group of aggregation reports (one per log) that run with the group's time rule.
 */
public class LogAggReportGroup extends ReportGroup
{
	public LogAggReportGroup()
	{
		super();
		setReportType(LOG_GROUP_TYPE);
		setGenerator(new AggReportGroupGenerator(this));
	}

	public ReportRuntime createReportRuntime()
	{
		return new AggReportGroupRuntime();
	}
}
