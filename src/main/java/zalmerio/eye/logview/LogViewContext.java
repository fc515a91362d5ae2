/*
 * Plain public fields with no accessors; holders set them directly, and isFirst starts true until
 * a caller clears it.
 */
package zalmerio.eye.logview;

import zalmerio.eye.LogBrowsingManager;

/**
 * The state of a log view tab: the log shown, its id, whether it is the first display and the
 * index-term helper opened for it.
 */
public class LogViewContext {

	public LogBrowsingManager lbm;

	public String logId;

	public boolean isFirst = true;

	public LogViewIndexHelper indexHelper;
}
