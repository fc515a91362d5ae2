/*
 * Changes nothing of the base group generator except the runtime it creates. LogAggReportGroup
 * builds one over itself.
 */
package zalmerio.eye.reports.agg.admin;

import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.agg.result.AggReportGroupRuntime;
import zalmerio.eye.reports.group.ReportGroup;
import zalmerio.eye.reports.group.ReportGroupGenerator;

/**
 * Generates a group of aggregation reports into an AggReportGroupRuntime.
 */
public class AggReportGroupGenerator extends ReportGroupGenerator
{
	public AggReportGroupGenerator()
	{
		super();
	}

	public AggReportGroupGenerator(ReportGroup report)
	{
		super(report);
	}

	/**
	 * Overrides the base factory so that every run of the group yields the aggregation runtime
	 * type.
	 */
	protected ReportRuntime createReportRuntime()
	{
		return new AggReportGroupRuntime();
	}
}
