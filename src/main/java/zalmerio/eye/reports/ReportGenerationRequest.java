/*
 * Carries two settings from whoever queues a report generation to the generator: the job status to
 * update and the parent runtime that receives the finished result; both stay null until set.
 */
package zalmerio.eye.reports;

import zalmerio.eye.common.JobStatus;

/**
 * What a report generator needs when it runs as a queued resource consumer: the status object to
 * report to and the parent runtime (a report group) to register the result with.
 */
public class ReportGenerationRequest
{
	protected ReportRuntime parentReportRuntime;
	protected JobStatus jobStatus;

	public ReportRuntime getParentReportRuntime()
	{
		return parentReportRuntime;
	}

	public void setParentReportRuntime(ReportRuntime parentReportRuntime)
	{
		this.parentReportRuntime = parentReportRuntime;
	}

	public JobStatus getJobStatus()
	{
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus)
	{
		this.jobStatus = jobStatus;
	}
}
