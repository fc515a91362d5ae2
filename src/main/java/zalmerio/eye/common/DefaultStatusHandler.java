package zalmerio.eye.common;

/**
 * DefaultStatusHandler is a default handler for retrieving status information
 * from Status
 * 
 */
public class DefaultStatusHandler implements JobStatusHandler {

	protected Status status;

	/**
	 * Constuctor
	 * 
	 * @param status
	 *            the status
	 */
	public DefaultStatusHandler(Status status) {
		this.status = status;
	}

	/**
	 * A null Status gives "" rather than null.
	 */
	public String getCurrentStatus() {
		if (status == null)
			return "";
		return status.getCurrentStatus();
	}

	/**
	 * Status carries no progress, so position and total size are always -1, the interface's "can't
	 * tell" value.
	 */
	public long getPosition() {
		return -1;
	}

	public long getTotalSize() {
		return -1;
	}

	/**
	 * @return Returns the status.
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            The status to set.
	 */
	public void setStatus(Status status) {
		this.status = status;
	}
}
