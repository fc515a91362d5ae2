/*
 * Ties an aggregation report to a plain ReportGenerator over itself and to AggReportRuntime
 * results. Its case definitions live in the first sub-report.
 */
package zalmerio.eye.reports.agg.admin;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.agg.result.AggReportRuntime;

/**
 * An aggregation report: one AggSubReport whose case tasks count filters, column values,
 * functions, knowledge matches and similar messages of logs (or transactions) over the report's
 * time rule.
 */
public class AggReport extends Report
{
	public AggReport()
	{
		super();
		setGenerator(new ReportGenerator(this));
	}

	/**
	 * The first sub-report, when it is an aggregation sub-report.
	 */
	public AggSubReport getAggSubReport()
	{
		SubReport[] subReports = getSubreports();
		// Only index 0 is checked. A report whose first sub-report is of another kind gives null,
		// even if a later sub-report is an AggSubReport.
		if (subReports != null && subReports.length > 0 && subReports[0] instanceof AggSubReport)
			return (AggSubReport)subReports[0];
		return null;
	}

	public ReportRuntime createReportRuntime()
	{
		return new AggReportRuntime();
	}
}
