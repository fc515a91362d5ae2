/*
 * Refers to a report run by report id and runtime id and resolves the objects lazily through
 * ReportsManager and the report. A unit can therefore be serialized with only its ids and rebuilt
 * afterwards.
 */
package zalmerio.eye.reports;

import java.io.Serializable;

/**
 * Points at one runtime of one report, by ids. The report, the runtime and the report's source
 * info are looked up through ReportsManager the first time they are asked for, unless set.
 */
public class ReportRuntimeUnit implements Serializable
{
	protected String reportId;
	protected String runtimeId;
	/**
	 * These are transient, so after deserialization they are null and getReport and getRuntime
	 * look them up again from the ids.
	 */
	protected transient Report report;
	protected transient ReportRuntime runtime;
	/**
	 * Not transient: the source info travels with the unit once it has been looked up or set.
	 */
	protected ReportSourceInfo sourceInfo;
	/* true when the runtime is the compared (older) one of a comparison */
	protected boolean compared = false;
	/* the index of the case in the source report */
	protected int caseIndex = -1;

	public ReportRuntimeUnit()
	{
	}

	public ReportRuntimeUnit(String reportId, String runtimeId)
	{
		this.reportId = reportId;
		this.runtimeId = runtimeId;
	}

	public ReportRuntimeUnit(Report report, ReportRuntime runtime)
	{
		setReport(report);
		setRuntime(runtime);
	}

	public String getReportId()
	{
		return reportId;
	}

	public void setReportId(String reportId)
	{
		this.reportId = reportId;
	}

	public String getRuntimeId()
	{
		return runtimeId;
	}

	public void setRuntimeId(String runtimeId)
	{
		this.runtimeId = runtimeId;
	}

	public Report getReport()
	{
		// A failed lookup leaves report null, so the next call tries again.
		if (report == null && reportId != null && reportId.length() > 0)
			report = ReportsManager.getInstance().getReportById(reportId);
		return report;
	}

	public void setReport(Report report)
	{
		// Setting null clears the object but keeps the old id, so the next getReport looks that id
		// up again.
		this.report = report;
		if (report != null)
			reportId = report.getId();
	}

	public ReportRuntime getRuntime()
	{
		// The runtime can only be resolved through its report, so an unknown report id leaves it
		// null.
		if (runtime == null && runtimeId != null && runtimeId.length() > 0 && getReport() != null)
			runtime = getReport().getReportRuntimeById(runtimeId);
		return runtime;
	}

	public void setRuntime(ReportRuntime runtime)
	{
		this.runtime = runtime;
		if (runtime != null)
			runtimeId = runtime.getId();
	}

	public ReportSourceInfo getSourceInfo()
	{
		// Looked up once from the report and then cached; it stays null while the report cannot be
		// found.
		if (sourceInfo == null && getReport() != null)
			sourceInfo = getReport().getSourceInfoByElement();
		return sourceInfo;
	}

	public void setSourceInfo(ReportSourceInfo sourceInfo)
	{
		this.sourceInfo = sourceInfo;
	}

	public boolean isCompared()
	{
		return compared;
	}

	public void setCompared(boolean compared)
	{
		this.compared = compared;
	}

	public int getCaseIndex()
	{
		return caseIndex;
	}

	public void setCaseIndex(int caseIndex)
	{
		this.caseIndex = caseIndex;
	}
}
