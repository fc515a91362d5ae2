/*
 * Gives access to the aggregation sub-report of a report runtime and a label for the kind of
 * source it reports on.
 */
package zalmerio.eye.reports.agg.result;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReportRuntime;

/**
 * A runtime of an aggregation report; its results are in its first sub-report runtime.
 */
public class AggReportRuntime extends ReportRuntime
{
	/**
	 * The first sub-report runtime, when it is an aggregation one.
	 */
	public AggSubReportRuntime getAggSubReportRuntime()
	{
		SubReportRuntime[] subs = getSubReports();
		// Returns null when there are no sub-reports or the first one is of another type; later
		// sub-reports are never examined.
		if (subs != null && subs.length > 0 && subs[0] instanceof AggSubReportRuntime)
			return (AggSubReportRuntime)subs[0];
		return null;
	}

	/**
	 * What the sources of the results are, as shown in result tables: "Log" for a log report,
	 * "Transaction" for a transaction report and "Report" otherwise.
	 */
	public String getSourceDisplayName()
	{
		Report report = getSourceReport();
		// A missing source report counts as the log type, so it shows as "Log".
		String type = (report != null) ? report.getReportType() : Report.LOG_TYPE;
		if (Report.LOG_TYPE.equals(type))
			return "Log";
		if (Report.TRANSACTION_TYPE.equals(type))
			return "Transaction";
		return "Report";
	}
}
