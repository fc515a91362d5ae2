/*
 * Makes each run produce a MultiReportRuntime. After the base sub reports, it asks each child
 * report's own generator for a runtime and adds it in list order. The second constructor registers
 * this generator with its report.
 */
package zalmerio.ext.delek.reports;

import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.MultiReportRuntime;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;

/**
 * Generates the daily transaction report: its own sub reports, then each of its child reports
 * (the main report first), whose runtimes it holds in one multi report runtime.
 */
public class DailyTransactionReportGenerator extends ReportGenerator
{
	public DailyTransactionReportGenerator()
	{
		super();
	}

	public DailyTransactionReportGenerator(DailyTransactionReport report)
	{
		super(report);
		report.setDailyTransGenerator(this);
	}

	protected ReportRuntime createReportRuntime()
	{
		// geneateSubReports casts the runtime it receives to this type, so it depends on this
		// override.
		return new MultiReportRuntime();
	}

	protected void geneateSubReports(ReportRuntime parentReportRuntime, JobStatus jobStatus, ReportRuntime reportRuntime)
	{
		super.geneateSubReports(parentReportRuntime, jobStatus, reportRuntime);
		if (!(getReport() instanceof DailyTransactionReport))
			return;
		List reports = ((DailyTransactionReport)getReport()).getReports();
		// Stops as soon as isCanceled is set; a null list ends it at once, and a child without a
		// generator, or one whose runtime is null, adds nothing.
		for (int i = 0; reports != null && i < reports.size() && !isCanceled; i++)
		{
			Report child = (Report)reports.get(i);
			ReportGenerator generator = child.getGenerator();
			if (generator == null)
				continue;
			ReportRuntime childRuntime = generator.generateReport(reportRuntime, jobStatus);
			if (childRuntime != null)
				((MultiReportRuntime)reportRuntime).addReportRuntime(childRuntime);
		}
	}
}
