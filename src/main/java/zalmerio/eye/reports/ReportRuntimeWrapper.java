/*
 * Pairs a report runtime with its report, both held as given and read-only after construction, so
 * a list of runs can show which report each one belongs to.
 */
package zalmerio.eye.reports;

/**
 * A report runtime together with the report it belongs to, as listed by
 * ReportsManager.getLastReportsRuntimes.
 */
public class ReportRuntimeWrapper
{
	protected Report report;
	protected ReportRuntime runtime;

	public ReportRuntimeWrapper(Report report, ReportRuntime runtime)
	{
		this.report = report;
		this.runtime = runtime;
	}

	public Report getReport()
	{
		return report;
	}

	public ReportRuntime getRuntime()
	{
		return runtime;
	}
}
