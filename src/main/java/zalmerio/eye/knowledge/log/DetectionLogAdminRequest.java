/*
 * Log request that adds a pattern and a checkForDate flag, which starts true, to the sample events
 * and detection switches inherited from LogAdminRequest. Both new values are plain settable
 * fields.
 */
package zalmerio.eye.knowledge.log;

/**
 * A request to detect the date format and locale of sample lines, optionally after the part of
 * a given pattern that precedes its date.
 */
public class DetectionLogAdminRequest extends LogAdminRequest {

	static final long serialVersionUID = 1L;

	protected String zalmerioPattern;

	protected boolean checkForDate = true;

	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}

	public boolean isCheckForDate() {
		return checkForDate;
	}

	public void setCheckForDate(boolean checkForDate) {
		this.checkForDate = checkForDate;
	}
}
