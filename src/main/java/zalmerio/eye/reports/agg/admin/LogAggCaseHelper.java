/*
 * Resolves a log id to a LogBrowsingManager for the case tasks, preferring a log definition stored
 * beside the report.
 */
package zalmerio.eye.reports.agg.admin;

import java.io.File;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.reports.Report;

/**
 * Helpers shared by the log case tasks.
 */
public class LogAggCaseHelper
{
	/**
	 * The log a case task aggregates: the copy saved with the report (conf/&lt;logId&gt;.xml under
	 * the report's folder) when there is one, otherwise the site's log of that id.
	 */
	public static LogBrowsingManager getLogBrowsingManager(String logId, AggCaseTask task) throws Exception
	{
		SiteManagment mgmt = SiteManagment.getInstance();
		AggSubReport subReport = (task != null) ? task.getAggSubReport() : null;
		Report report = (subReport != null) ? subReport.getReport() : null;
		// A task without a sub-report, or a report without a base folder, goes straight to the
		// site's log. Errors from either lookup reach the caller.
		if (report != null && report.getBaseFile() != null)
		{
			File f = new File(report.getBaseFile(), "conf/" + logId + ".xml");
			if (f.exists())
				return mgmt.getLogBrowserFromFile(f);
		}
		return mgmt.getLogBrowserManager(logId);
	}
}
