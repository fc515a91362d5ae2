package zalmerio.eye.common;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * DataStatus represents status of a data item. The data item can be single data
 * element, or a data object. The status indicates if the represented data was
 * retrieved properly, or failed to be retrieved.<br>
 * 
 * The status of the data is critical when trying to interpret it or analyzing
 * it.
 * 
 */
public class DataStatus implements Serializable, Cloneable {
	private static final long serialVersionUID = 3686011832254288532L;
	protected static final Logger log = Logger.getLogger(DataStatus.class);

	// 0 - unknown, 1 - success, 2 - failed
	protected int status = 0;
	protected int subStatus = 0;

	protected String statusMessage = "";

	public DataStatus() {
	}

	/**
	 * Creates a new DataStatus
	 * 
	 * @param status
	 *            the status of the data
	 * @param statusMessage
	 *            a message describing the status
	 */
	public DataStatus(int status, String statusMessage) {
		this.status = status;
		this.statusMessage = statusMessage;
	}

	public DataStatus(int status, String statusMessage, int subStatus) {
		this(status, statusMessage);
		this.subStatus = subStatus;
	}

	/**
	 * @return true if this status is failed
	 */
	public boolean isFailed() {
		// Only status 2 counts as failed, so unknown (0) and success (1) both return false.
		if (status == 2)
			return true;
		return false;
	}

	/**
	 * Clears the status. Now the status is unknown and the status message
	 * is empty.
	 */
	public void clear() {
		// subStatus is left as it is.
		status = 0;
		statusMessage = "";
	}

	/**
	 * Only 1 and 2 have names; 0 and any other value print as "NA".
	 */
	public String getStatusAsString() {
		if (status == 1)
			return "success";
		if (status == 2)
			return "failed";
		return "NA";
	}

	/**
	 * The fields are an int pair and a String, so the copy does not share changeable state. If
	 * cloning fails it is logged and null is returned.
	 */
	public Object clone() {
		DataStatus status = null;
		try {
			status = (DataStatus) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone DataStatus", e);
		}
		return status;
	}
	
	public String toString() {
		// The message is appended only when it is non-null and non-empty, e.g. "failed: timeout"
		// versus plain "failed".
		return getStatusAsString() + ((statusMessage != null && statusMessage.length() > 0)? ": "+statusMessage : "");
	}

	/* Getters and Setters */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public int getSubStatus() {
		return subStatus;
	}

	public void setSubStatus(int subStatus) {
		this.subStatus = subStatus;
	}
}
