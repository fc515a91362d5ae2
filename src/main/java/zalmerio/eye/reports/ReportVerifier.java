/*
 * Turns the stored status of a report run into a verifier result. The public execute entry points
 * register a process info and call execute(UserSecurity), which looks the report up by id and maps
 * the run's status. They then optionally fire the event that notifies listeners. createTaskData
 * supplies the listeners' tasks with the report manager's task data for the same run.
 */
package zalmerio.eye.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierEvent;
import zalmerio.eye.verifiers.VerifierResult;

/**
 * Verifies one runtime of a report: the result is a success when the runtime's status is 0
 * (success) and a failure when the report ended with a warning or an error. The listeners' tasks
 * (mail and others) then run with the report's task data.
 */
public class ReportVerifier extends Verifier
{
	private static final long serialVersionUID = 1L;

	public static final String ATT_REPORT_ID = "reportId";

	/**
	 * Saved and read under reportId; setConfiguration keeps the current value when the attribute
	 * is missing.
	 */
	protected String reportId = "";
	/**
	 * Transient and never written to XML; while it is null, the report's last runtime is checked.
	 */
	protected transient String reportRuntimeId = null;

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(ATT_REPORT_ID, getReportId());
		return elem;
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		setReportId(XMLUtil.getAttribute(elem, ATT_REPORT_ID, getReportId()));
	}

	public VerifierResult execute(UserContext userContext, boolean runInSeparateThread, boolean doFireEvents) throws Exception
	{
		VerifierResult result = null;
		try
		{
			// The process info is removed in the finally block, so it goes away even when execute
			// or fireEvent throws.
			addProcessInfo(SystemUserConext.getSystemUserContext(), status, "Executing report monitor");
			// A null context passes a null user on.
			result = execute((userContext != null) ? userContext.getUser() : null);
			// Events go out only when asked for; without them, listeners are not notified of the
			// result.
			if (doFireEvents)
				fireEvent(new VerifierEvent(this, result));
		}
		finally
		{
			removeProcessInfo();
		}
		return result;
	}

	public VerifierResult execute(UserContext userContext, boolean fireEvents) throws Exception
	{
		return execute(userContext, false, fireEvents);
	}

	public VerifierResult execute(UserContext userContext) throws Exception
	{
		return execute(userContext, false, false);
	}

	/**
	 * Loads the report and its runtime (the last one when no runtime id is set) and sets the result
	 * from the runtime's status.
	 */
	public VerifierResult execute(UserSecurity user) throws Exception
	{
		VerifierResult result = createEmptyResult(user);
		Report report = ReportsManager.getInstance().getReportById(reportId);
		if (report == null)
		{
			result.setStatus(VerifierResult.ERROR);
			result.setStatusMessage("Report " + reportId + " not found");
			return result;
		}
		// An explicit runtime id wins over the last runtime. A missing report or runtime gives
		// ERROR, not FAILURE, so the two cases can be told apart.
		ReportRuntime runtime = (reportRuntimeId != null) ? report.getReportRuntimeById(reportRuntimeId) : report.getLastReportRuntime();
		if (runtime == null)
		{
			result.setStatus(VerifierResult.ERROR);
			result.setStatusMessage("No result of report " + report.getReportName());
			return result;
		}
		if (runtime.getStatus() == 0)
		{
			result.setStatus(VerifierResult.SUCCESS);
			result.setStatusMessage("Report " + report.getReportName() + " completed successfully");
		}
		else
		{
			result.setStatus(VerifierResult.FAILURE);
			// Status 1 is reported as warnings; any other non-zero status, such as 2, is reported
			// as errors.
			result.setStatusMessage("Report " + report.getReportName() + " completed with " + ((runtime.getStatus() == 1) ? "warnings" : "errors"));
		}
		return result;
	}

	public VerifierResult createEmptyResult(UserContext userContext) throws Exception
	{
		return createEmptyResult((userContext != null) ? userContext.getUser() : null);
	}

	public VerifierResult createEmptyResult(UserSecurity user) throws Exception
	{
		// The user is not used; every result is a ReportVerifierResult with this verifier as its
		// source.
		ReportVerifierResult result = new ReportVerifierResult();
		result.setSource(this);
		return result;
	}

	/**
	 * The tasks get the report's properties ([REPORT_NAME], [URL], ...) of the verified runtime.
	 */
	public TaskData createTaskData(VerifierResult res)
	{
		ReportsManager mgr = ReportsManager.getInstance();
		Report report = mgr.getReportById(reportId);
		if (report != null)
		{
			// Chooses the runtime the same way as execute, but with the one-argument last-runtime
			// lookup; when the report or runtime is missing, the base class builds the task data.
			ReportRuntime runtime = (reportRuntimeId != null) ? report.getReportRuntimeById(reportRuntimeId) : report.getLastReportRuntime(true);
			if (runtime != null)
				return mgr.createTaskData(report, runtime);
		}
		return super.createTaskData(res);
	}

	public void update(Verifier verifier)
	{
		// Only id, name, description and report id are copied; other verifier types leave this one
		// unchanged.
		if (verifier instanceof ReportVerifier)
		{
			ReportVerifier rv = (ReportVerifier)verifier;
			setId(rv.getId());
			setName(rv.getName());
			setDescription(rv.getDescription());
			setReportId(rv.getReportId());
		}
	}

	public String getReportId()
	{
		return reportId;
	}

	public void setReportId(String reportId)
	{
		this.reportId = reportId;
	}

	public String getReportRuntimeId()
	{
		return reportRuntimeId;
	}

	public void setReportRuntimeId(String reportRuntimeId)
	{
		this.reportRuntimeId = reportRuntimeId;
	}
}
