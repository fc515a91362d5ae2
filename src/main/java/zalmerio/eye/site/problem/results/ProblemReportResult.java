/*
 * Collects reports and their runtimes in two maps keyed by report id, keeping the order in which
 * reports were added. getReports returns the reports in that order, and getReportRuntimes looks up
 * one report's runtimes by id.
 */
package zalmerio.eye.site.problem.results;

import java.util.Collection;
import java.util.LinkedHashMap;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.site.problem.ProblemViewResult;

/**
 * The reports that ran in the time of a problem diagnostics query, with their runtimes
 */
public class ProblemReportResult extends ProblemViewResult {

	/**
	 * report id to Report, in the order added
	 */
	protected LinkedHashMap reports = new LinkedHashMap();

	/**
	 * report id to its ReportRuntime[]
	 */
	protected LinkedHashMap runtimes = new LinkedHashMap();

	public void addReportResult(Report report, ReportRuntime[] reportRuntimes) {
		// Adding a report whose id is already present replaces both entries but keeps the id's
		// first position, since LinkedHashMap keeps insertion order on re-insertion.
		reports.put(report.getId(), report);
		runtimes.put(report.getId(), reportRuntimes);
	}

	public Report[] getReports() {
		Collection col = reports.values();
		// Builds a new array on each call, in insertion order.
		return (Report[])col.toArray(new Report[col.size()]);
	}

	/**
	 * Returns the runtimes of the report, null when it has none in the result
	 */
	public ReportRuntime[] getReportRuntimes(String reportId) {
		return (ReportRuntime[])runtimes.get(reportId);
	}

	public int getReportsCount() {
		return reports.size();
	}
}
