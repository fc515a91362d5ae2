package zalmerio.eye.common;

import java.util.ArrayList;

/**
 * JobStatus implements Status and JobStatusListener<br>
 * <ul>
 * <li>The JobStatus retains all statuses that added to it, so a status list can
 * be traced</li>
 * <li>If isKeepStatusChanged is set to true then everytime a status changed
 * event is recieved, a new status is add to the status list. Otherwise, the
 * status is set as the current status.</li>
 * <li>JobStatus holds position and size runtime information of current job.
 * This allows to implement a progress bar.</li>
 * <ul>
 * 
 */
public class JobStatus implements Status, JobStatusListener, Cloneable {
	private static final long serialVersionUID = -7551155504906192570L;

	/**
	 * Holds Strings only; getCurrentStatus and getAllStatus cast or copy them as String.
	 */
	ArrayList statuses = null;
	boolean isFailed = false;

	// position
	protected long totalSize; // In prefered units (bytes, records, etc)
	protected long position; // In prefered units (bytes, records, etc)

	// secondery position
	protected long seconderyTotalSize; // In prefered units (bytes, records,
										// etc)
	protected long seconderyPosition; // In prefered units (bytes, records,
										// etc)

	protected boolean isFinish = false;
	protected String currentStatus = null;
	protected boolean keepStatusChanged = true;
	/**
	 * Not serialized, so after deserialization it is null and the stored fields are used again.
	 */
	protected transient JobStatusHandler statusHandler;

	protected double maxPercent = 0;
	protected double minPercent = 0;
	protected double currentPercent = 0;

	/** Creates a new JobStatus. */
	public JobStatus() {
		statuses = new ArrayList();
	}

	/**
	 * totalSize, position, isFinish and keepStatusChanged are not reset here.
	 */
	public void reset() {
		// Re-create the statuses list for releasing old data
		statuses = new ArrayList();
		isFailed = false;
		currentStatus = null;
		statusHandler = null;

		maxPercent = 0;
		minPercent = 0;
		currentPercent = 0;

		seconderyTotalSize = 0L;
		seconderyPosition = 0L;
	}

	public int getStatusCount() {
		return (statuses == null ? 0 : statuses.size());
	}

	/**
	 * Precedence is: handler, then an explicit currentStatus, then the last added status. Returns
	 * null when none of these exist.
	 */
	public String getCurrentStatus() {
		if (statusHandler != null)
			return statusHandler.getCurrentStatus();
		if (currentStatus != null)
			return currentStatus;
		if (statuses.isEmpty())
			return null;
		return (String) statuses.get(statuses.size() - 1);
	}

	/**
	 * Returns null rather than an empty array when nothing was added.
	 */
	public String[] getAllStatus() {
		if (statuses.isEmpty())
			return null;
		String[] status = new String[statuses.size()];
		statuses.toArray(status);
		return status;
	}

	public void addStatus(String status) {
		statuses.add(status);
	}

	/**
	 * Cleans the Status by the passed status string.
	 * 
	 * @param status
	 *            the status string to clear.
	 */
	public void clearStatus(String status) {
		// ArrayList.remove(Object) removes only the first equal entry, so duplicates stay.
		statuses.remove(status);
	}

	public void setCurrentStatus(String status) {
		currentStatus = status;
	}

	public boolean isFailed() {
		return isFailed;
	}

	public void setFailed(boolean b) {
		isFailed = b;
	}

	/**
	 * When keeping, the event is appended to the history. Otherwise it overwrites currentStatus,
	 * which then hides the history in getCurrentStatus.
	 */
	public void statusChanged(JobStatusEvent evt) {
		if (keepStatusChanged)
			addStatus(evt.getStatus());
		else
			setCurrentStatus(evt.getStatus());
	}

	/**
	 * @return the position
	 */
	public long getPosition() {
		// A handler, when set, overrides the stored position; getTotalSize follows the same rule.
		if (statusHandler != null)
			return statusHandler.getPosition();
		return position;
	}

	/**
	 * @param position
	 *            the position to set
	 */
	public void setPosition(long position) {
		// Assumes that the position units have a meaning between 0 and
		// totalSize
		// (bytes, records, etc). However, if that's not the case, then make
		// sure the
		// totalSize is set bigger than position, in order to allow correct
		// progress
		// calculation
		this.position = position;
	}

	/**
	 * @return the total size
	 */
	public long getTotalSize() {
		if (statusHandler != null)
			return statusHandler.getTotalSize();
		return totalSize;
	}

	/**
	 * Sets the total size
	 * 
	 * @param totalSize
	 *            the total size
	 */
	public void setTotalSize(long totalSize) {
		// Assumes that the position units have a meaning between 0 and
		// totalSize
		// (bytes, records, etc). However, if that's not the case, then make
		// sure the
		// totalSize is set bigger than position, in order to allow correct
		// progress
		// calculation
		this.totalSize = totalSize;
	}

	/**
	 * @return the progress precentage
	 */
	public double getPrecentPosition() {
		// Reads the fields directly, so a handler does not affect it. Example: 250 of 1000 gives
		// 25.0. A total of 0 gives 0, and a negative value gives -1.
		return (position >= 0 && totalSize >= 0 ? (totalSize == 0 ? 0
				: (position * 100.0 / totalSize)) : -1);
	}

	/**
	 * 
	 * return true if the status is of finished operation
	 */
	public boolean isFinish() {
		return isFinish;
	}

	/**
	 * 
	 * set if the operation is finished
	 */
	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

	/**
	 * @return Returns the keepStatusChanged.
	 */
	public boolean isKeepStatusChanged() {
		return keepStatusChanged;
	}

	/**
	 * @param keepStatusChanged
	 *            The keepStatusChanged to set.
	 */
	public void setKeepStatusChanged(boolean keepStatusChanged) {
		this.keepStatusChanged = keepStatusChanged;
	}

	/**
	 * @return Returns the statusHandler.
	 */
	public JobStatusHandler getStatuseHandler() {
		return statusHandler;
	}

	/**
	 * @param statusHandler
	 *            The statusHandler to set.
	 */
	public void setStatusHandler(JobStatusHandler statusHandler) {
		this.statusHandler = statusHandler;
	}

	/**
	 * Clears the statusHandler
	 */
	public void clearStatusHandler() {
		statusHandler = null;
	}

	/**
	 * @return the currentPercent
	 */
	public double getCurrentPercent() {
		return currentPercent;
	}

	/**
	 * @param currentPercent
	 *            the currentPercent to set
	 */
	public void setCurrentPercent(double currentPercent) {
		this.currentPercent = currentPercent;
	}

	/**
	 * @return the maxPercent
	 */
	public double getMaxPercent() {
		return maxPercent;
	}

	/**
	 * @param maxPercent
	 *            the maxPercent to set
	 */
	public void setMaxPercent(double maxPercent) {
		// The previous max becomes the new min, so successive calls mark consecutive ranges: 30
		// then 60 gives min 30, max 60. A later setMinPercent overrides this.
		minPercent = this.maxPercent;
		this.maxPercent = maxPercent;
	}

	/**
	 * @return the minPercent
	 */
	public double getMinPercent() {
		return minPercent;
	}

	/**
	 * @param minPercent
	 *            the minPercent to set
	 */
	public void setMinPercent(double minPercent) {
		this.minPercent = minPercent;
	}

	/**
	 * @return the seconderyPosition
	 */
	public long getSeconderyPosition() {
		return seconderyPosition;
	}

	/**
	 * @param seconderyPosition
	 *            the seconderyPosition to set
	 */
	public void setSeconderyPosition(long seconderyPosition) {
		this.seconderyPosition = seconderyPosition;
	}

	/**
	 * @return the secondery total size
	 */
	public long getSeconderyTotalSize() {
		return seconderyTotalSize;
	}

	/**
	 * Sets the secondery total size
	 * 
	 * @param totalSize
	 *            the secondery total size
	 */
	public void setSeconderyTotalSize(long totalSize) {
		this.seconderyTotalSize = totalSize;
	}

	/**
	 * The copy gets its own statuses list, so adding to one does not change the other. The handler
	 * reference and the strings are shared. Errors are swallowed and null may be returned.
	 */
	public Object clone() {
		JobStatus status = null;
		try {
			status = (JobStatus) super.clone();
			// Clone the statues list
			status.statuses = new ArrayList();
			String[] statuses = getAllStatus();
			// No statuses: the copy keeps its new empty list.
			if (statuses == null)
				return status;
			for (int i = 0; i < statuses.length; i++)
				status.addStatus(statuses[i]);
		} catch (Exception e) {
			/* ignore */}
		return status;
	}
}
