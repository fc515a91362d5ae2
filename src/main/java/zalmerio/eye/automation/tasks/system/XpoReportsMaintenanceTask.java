/*
 * Prunes the stored runtime results of reports. execute calls clearReports, which merges the basic
 * and system reports from the ReportsManager singleton and handles each report in two passes. The
 * first pass removes runtimes older than a cutoff, and the second trims the runtimes that remain
 * down to the count the report keeps. The cutoff comes from the report's own interval when that
 * yields a positive span, otherwise from the manager's default timestamp.
 */
package zalmerio.eye.automation.tasks.system;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;

public class XpoReportsMaintenanceTask extends XpoTask
{

	static Logger log = Logger.getLogger(XpoReportsMaintenanceTask.class);
	static Logger evtlog = Logger.getLogger("events");

	public final static String TYPE_REPORTS_MAINTENANCE = "zalmerioReportsMaintenance";

	static Class classType = null;

	
	public XpoReportsMaintenanceTask()
	{
		super();
		setType(TYPE_REPORTS_MAINTENANCE);
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// getClass() records the runtime class, so a subclass writes its own name rather than this
		// one.
		elem.setAttribute("classKey", getClass().getName());
		return elem;
	}

	public void execute()
	{
		clearReports();
	}
	
	/**
	 * Delete runtime reports older than each report's own deletion interval (or the
	 * manager's default deletion timestamp), and remove runtime reports beyond the
	 * number each report keeps.
	 */
	protected void clearReports()
	{
		long now = System.currentTimeMillis();
		ReportsManager mgr = ReportsManager.getInstance();
		// This default is an absolute cutoff, compared directly with running times; any value of
		// -1 or below means there is no default.
		long defaultReportsDeletionTimestamp = mgr.getReportDeletionTimestamp();
		List list = mgr.getAllBasicReports();
		List list1 = mgr.getAllSystemReports(null, false);
		list.addAll(list1);
		for (int i = 0; i < list.size(); i++)
		{
			Report report = (Report)list.get(i);
			String reportsDeletionInterval = report.getResultsDeletionInterval();
			int reportsDeletionIntervalUnit = report.getResultsDeletionIntervalUnit();
			// -1 marks "no per-report span"; an empty interval string, or a conversion result of
			// zero or less, also leads to the default cutoff.
			long timeToKeep = -1;
			if (reportsDeletionInterval != null && reportsDeletionInterval.length() > 0)
				timeToKeep = ReportsManager.getReportDeletionTimestamp(reportsDeletionInterval, reportsDeletionIntervalUnit);
			// The per-report value is a span, turned into a cutoff by subtracting it from now; a
			// one-day span of 86400000 at now = T removes runtimes whose running time is before T
			// - 86400000.
			if (timeToKeep > 0)
				clearRuntimeReports(mgr, report, now - timeToKeep);
			else if (defaultReportsDeletionTimestamp > -1)
				clearRuntimeReports(mgr, report, defaultReportsDeletionTimestamp);
			// Trimming by count runs after the age pass and independently of it; zero or a
			// negative count disables it.
			int reportsToKeep = report.getReportsToKeep();
			if (reportsToKeep > 0)
				clearRuntimeReportsByNumber(mgr, report, reportsToKeep);
		}
	}
	

	protected void clearRuntimeReports(ReportsManager mgr, Report rep, long timeToCheck)
	{
		ReportRuntime[] reports = rep.getRuntimeReports();
		if (reports != null)
		{
			for(int i=0;i<reports.length;i++)
			{
				// The comparison is strict, so a runtime exactly at the cutoff is kept.
				if(reports[i].getRunningTime()< timeToCheck)
				{		
					// Each removal has its own try, so one failure is logged and the loop goes on
					// with the next runtime.
					try
					{				
						mgr.removeReportRuntime(rep.getId(),reports[i].getId());
						evtlog.info("Clear runtime report "+reports[i].getId()+" for report "+rep.getReportName());
					}
					catch (Exception e)
					{
						log.error("Failed to remove runtime report "+reports[i].getId()+" for report "+rep.getReportName() , e);
					}
				}
			}
		}
	}	
	
	protected void clearRuntimeReportsByNumber(ReportsManager mgr, Report rep, int reportsToKeep)
	{
		ReportRuntime[] reports = rep.getRuntimeReports();
		// When the report holds no more runtimes than it keeps, nothing is sorted or removed.
		if (reports != null && reports.length > reportsToKeep)
		{
			// The array is sorted in place by Report.runtimeDateComp, and everything from index
			// reportsToKeep onward is removed; with 5 runtimes and 3 to keep, indices 3 and 4 go,
			// so the comparator decides which ones survive.
			Arrays.sort(reports, Report.runtimeDateComp);
			for (int i = reportsToKeep; i < reports.length; i++)
			{
				try
				{
					mgr.removeReportRuntime(rep.getId(), reports[i].getId());
					evtlog.info("Clear report by number" + reports[i].getId() + " for report "
							+ rep.getReportName());
				} catch (Exception e)
				{
					log.error("Failed to remove runtime report " + reports[i].getId()
							+ " for report " + rep.getReportName(), e);
				}
			}
		}
	}

}
