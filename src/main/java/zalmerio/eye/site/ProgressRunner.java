/*
 * Base for long-running actions started from a web request. Subclasses implement run, report
 * progress through a JobStatus and an integer status with a message, and set the URL to go to when
 * done. createErrorRedirect points that URL at the common error page and stores the error model
 * for the page to show.
 */
package zalmerio.eye.site;

import javax.servlet.http.HttpServletRequest;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.error.ErrorModel;

/**
 * Abstract super class for progress action classes
 */
public abstract class ProgressRunner {
	
	public static final String PROGRESS_RUNNER = "ProgressRunner";

	protected ErrorModel errmodel = new ErrorModel();

	protected String redirectUrl = null;
	
	/**
	 * Reached through getStatus and setStatus.
	 */
	protected JobStatus status0 = null;
	
	/**
	 * Starts at 0; stop sets it to 2.
	 */
	protected int executionStatus = 0;
	protected String executionMessage = null;

	public ProgressRunner() {
	}

	public ProgressRunner(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	/**
	 * Enforce implementation of the run method in all sub 
	 * classes
	 * 
	 * @param request
	 */
	public abstract void run(HttpServletRequest request);
	
	/**
	 * Marks the runner as stopped
	 */
	public void stop() {
		setExecutionStatus(2);
	}
	
	/**
	 * Return the URL to redirect to after the Progress runner have completed
	 * the running.
	 * 
	 * @return
	 */
	public String getRedirectUrl() {
		return redirectUrl;
	}

	/**
	 * Set the URL to redirect to.
	 * 
	 * @param redirectUrl
	 */
	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	/**
	 * The shorter overloads default to an empty base dir and no extra parameters.
	 */
	protected void createErrorRedirect(HttpServletRequest request) {
		createErrorRedirect(request, "");
	}
	
	protected void createErrorRedirect(HttpServletRequest request, String baseDir) {
		createErrorRedirect(request, baseDir, null);
	}
	
	/**
	 * With baseDir "../" and actionsURL "a=1" the redirect becomes
	 * "../common/errorpage.jsp?caller=ProgressRunner&a=1". Without a user environment only the
	 * redirect is set, and the error model is not stored under ERROR_OBJ.
	 */
	protected void createErrorRedirect(HttpServletRequest request, String baseDir, String actionsURL) {
		String redirectUrl = baseDir +  "common/errorpage.jsp" + "?caller=" + PROGRESS_RUNNER;
		if (actionsURL != null && actionsURL.length() > 0) {
			redirectUrl += "&" + actionsURL;
		}
		setRedirectUrl(redirectUrl);
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		if(env != null) {
			env.setTempAttribute("ERROR_OBJ", errmodel);
		}
	}

	/**
	 * @return the executionStatus
	 */
	public int getExecutionStatus() {
		return executionStatus;
	}

	/**
	 * @param executionStatus the executionStatus to set
	 */
	public void setExecutionStatus(int executionStatus) {
		this.executionStatus = executionStatus;
	}

	/**
	 * @return the executionMessage
	 */
	public String getExecutionMessage() {
		return executionMessage;
	}

	/**
	 * @param executionMessage the executionMessage to set
	 */
	public void setExecutionMessage(String executionMessage) {
		this.executionMessage = executionMessage;
	}

	/**
	 * @return the status
	 */
	public JobStatus getStatus() {
		return status0;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(JobStatus status) {
		this.status0 = status;
	}

}
