/*
 * Builds one run of the security report. The runtime comes from the report itself when it is a
 * TehilaSecurityReport, or is a plain TehilaSecurityReportRuntime otherwise. The selected sub
 * reports are then generated one by one, and their runtimes and combined status are stored on it.
 */
package zalmerio.ext.tehila.reports;

import java.util.ArrayList;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.SubReportGenerator;
import zalmerio.eye.reports.SubReportRuntime;

/**
 * Generates the security report: a TehilaSecurityReportRuntime with the runtimes of its cases and
 * IP sub reports, whose generators aggregate the report's logs themselves.
 */
public class TehilaSecurityReportGenerator extends ReportGenerator
{
	protected ReportRuntime createReportRuntime()
	{
		// A TehilaSecurityReport makes its own runtime. Any other report gets a default
		// TehilaSecurityReportRuntime.
		if (getReport() instanceof TehilaSecurityReport)
			return ((TehilaSecurityReport)getReport()).createReportRuntime();
		return new TehilaSecurityReportRuntime();
	}

	/**
	 * The worst status of the sub reports becomes the report's
	 */
	protected void geneateSubReports(ReportRuntime parentReportRuntime, JobStatus jobStatus, ReportRuntime reportRuntime)
	{
		SubReport[] subReports = getReport().getSubreports();
		ArrayList runtimes = new ArrayList();
		int status = 0;
		// A null sub report array yields no sub reports. The loop also stops before the next sub
		// report once the job is canceled.
		for (int i = 0; subReports != null && !isCanceled && i < subReports.length; i++)
		{
			if (!subReports[i].isSelected())
				continue;
			SubReportGenerator generator = subReports[i].getGenerator();
			// The generator now running is published under this object's lock.
			synchronized (this)
			{
				subReportGenerator = generator;
			}
			SubReportRuntime runtime = null;
			// The two security generators are called without the job status; any other generator
			// gets it. A null generator yields no runtime.
			if (generator instanceof TehilaSecurityCasesSubReportGen)
				runtime = ((TehilaSecurityCasesSubReportGen)generator).generateSubReport(reportRuntime);
			else if (generator instanceof TehilaSecuirtyIPSubReportGen)
				runtime = ((TehilaSecuirtyIPSubReportGen)generator).generateSubReport(reportRuntime);
			else if (generator != null)
				runtime = generator.generateSubReport(reportRuntime, jobStatus);
			// A runtime that finishes after cancellation is dropped, so it counts neither in the
			// list nor in the status.
			if (runtime != null && !isCanceled)
			{
				runtimes.add(runtime);
				// The highest status value wins. Runtimes with statuses 0, 2 and 1 leave status 2.
				status = Math.max(status, runtime.getStatus());
			}
		}
		// With no selected sub reports, the report gets status 0 and an empty sub report array
		// rather than null.
		reportRuntime.setStatus(status);
		reportRuntime.setSubReports((SubReportRuntime[])runtimes.toArray(new SubReportRuntime[runtimes.size()]));
	}
}
