/*
 * Result of one project run on one node for the logic API, with its run time and transaction
 * counts; the status is one of the three string constants.
 */
package zalmerio.logic.api;

import java.io.Serializable;

/**
 * Included in LogicApi<br/>
 * The status of the last run of a project (data session) on a node: "ok" when it ran and its
 * transactions hold no error, "failure" otherwise, "unknown" when it never ran.
 */
public class SessionResult implements Serializable {

	private static final long serialVersionUID = 6121903349203853085L;

	public static final String OK_STATUS = "ok";
	public static final String FAILURE_STATUS = "failure";
	public static final String UNKNOWN_STATUS = "unknown";

	public String nodeId;
	public String projectId;
	/**
	 * The no-argument constructor leaves the status unknown.
	 */
	public String sessionStatus = UNKNOWN_STATUS;
	public long lastRunTime;
	public int totalTransactions;
	public int failedTransactions;

	public SessionResult() {
	}

	public SessionResult(String nodeId, String projectId, String sessionStatus) {
		this.nodeId = nodeId;
		this.projectId = projectId;
		this.sessionStatus = sessionStatus;
	}

	public String toString() {
		// Example: node "n1", project "p2" and status ok give "n1/p2: ok".
		return nodeId + "/" + projectId + ": " + sessionStatus;
	}
}
