/*
 * Builds the queue job that runs one report. createZalmeRioQueueJob resolves the report, reads the
 * first DateFilter of its time rule, and adds the start and end times to the job key and display
 * name. It then stores the report id and time rule as extra data for ZalmeRioReportJobExecuter.
 * reportId must be set even when a Report object is supplied, because the key and extra data are
 * built from it.
 */
package zalmerio.eye.jobs.builders;

import java.util.Date;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioReportJobExecuter;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;

public class ZalmeRioReportJobBuilder extends ZalmeRioJobBuilder
{
	/**
	 * Required: building throws IllegalArgumentException when it is null or empty.
	 */
	protected String reportId = null;
	protected Report report = null;
	
	/**
	 * Sets the builder's miss-fire policy to ALWAYS_FIRE, the same value
	 * createDefaultExecutionPolicy gives.
	 */
	public ZalmeRioReportJobBuilder()
	{
		setMissFirePolicy(JobExecutionPolicy.ALWAYS_FIRE);
	}
	
	public ZalmeRioQueueJob createZalmeRioQueueJob()throws Exception
	{
		if (reportId == null || reportId.length() == 0)
			throw new IllegalArgumentException("No report id was supplied");
		ReportsManager repManager = ReportsManager.getInstance();
		
		// A Report set through setReport wins; the lookup by id runs only when none was set.
		Report rep = report != null ? report : repManager.getReportById(reportId, true);
		if (rep == null)
			throw new IllegalArgumentException("No report exists for id " + reportId);
		
		// The filter collection is refreshed from the report's element before getTimeRule reads
		// it.
		rep.updateFilterCollectionFromElement();
		
		FilterCollection timeRule = rep.getTimeRule();
		
		
		// the report's time range becomes part of the job key and name
		StringBuffer keyTimeBuffer = new StringBuffer();
		StringBuffer nameTimeBuffer = new StringBuffer();
		if (timeRule != null)
		{
			List list = timeRule.getByName("DateFilter");
			if (list != null && list.size() > 0)
			{
				DateFilter filter = (DateFilter)list.get(0);
				// If either bound is open, the filter's time is rounded using
				// reports.job.roundtime (default 10000 ms) before the bounds are read.
				if (
						filter.getMinDate() == null ||
						filter.getMaxDate() == null)
				{
					filter.setRoundMilliseconds(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.job.roundtime", 10000));
					filter.updateMinTime();
				}
				
				Date start = filter.getMinDate();
				Date end = filter.getMaxDate();
				
				if (start != null)
				{
					// Example: start 1000 and end 2000 give the key "report_<id>_1000_2000"; a
					// missing bound adds nothing to the key.
					keyTimeBuffer.append("_").append(start.getTime());
					nameTimeBuffer.append(" Start: ").append(start);
				}
				
				if (end != null)
				{
					keyTimeBuffer.append("_").append(end.getTime());
					nameTimeBuffer.append(" End: ").append(end);
				}
				
				// clean time gap
				filter.setTimeType(-1);
				filter.setTimeGap(-1L);				
			}
		}
		
		String reportType = rep.getReportType();
		boolean isTxExpo = reportType != null && reportType.equals("transaction");
		
		String name = rep.getReportName();
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("report_" + reportId + keyTimeBuffer.toString(), "report", "Report " + name + " (" + reportId + ")" + nameTimeBuffer.toString());
		
		// Transaction reports get no log details; the other report types get them only when the
		// source id is non-empty.
		if (!isTxExpo)
		{
			String logId = rep.getSourceByElement();
			if (logId != null && logId.length() > 0)
				updateDetailsWithLog(details, logId);
		}
		
		details.setExtraData("reportId", reportId);
		if (timeRule != null)
			details.setExtraData("timeRule", timeRule);
		
		details.setExecuterClass(ZalmeRioReportJobExecuter.class.getName());
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		
		updateJobDefaults(job);
				
		return job;
	}
	
	protected JobExecutionPolicy createDefaultExecutionPolicy()
	{
		JobExecutionPolicy result = new JobExecutionPolicy();
		result.setMissFirePolicy(JobExecutionPolicy.ALWAYS_FIRE);
		return result;
	}
	
	public String getReportId()
	{
		return reportId;
	}

	public void setReportId(String reportId)
	{
		this.reportId = reportId;
	}

	public Report getReport()
	{
		return report;
	}

	public void setReport(Report report)
	{
		this.report = report;
	}
}
