/*
 * Holds the settings of a maintenance request on computation executions: an action code, the query
 * naming the target object, an optional time frame, a grace period, a rounding step, an aggregate
 * flag and a lock instruction. Callers fill it through setters and then call init, which aligns
 * the time frame bounds to the rounding step. toString builds a readable summary from the same
 * fields. clone makes a shallow copy, so a copy shares the same query object as the source.
 */
package zalmerio.eye.computation;

import org.apache.log4j.Logger;

import zalmerio.eye.util.DateUtil;

/**
 * ComputationExecutionMaintenanceRequest is a request to perform maintenance on
 * computation executions. Currently, only deletion of computation executions is
 * supported.
 */
public class ComputationExecutionMaintenanceRequest implements Cloneable {

	public static final int DELETE_ACTION = 1;

	public static final int RETURN_BY_LOCK = 1;
	public static final int WAIT_BY_LOCK = 2;

	protected int action = DELETE_ACTION;
	protected ComputationExecutionQuery compExecutionQuery;
	/**
	 * The -1 default marks a bound as unset; init and toString only treat values above zero as a
	 * real time.
	 */
	protected long fromTime = -1;
	protected long toTime = -1;
	protected long gracePeriod = -1;
	protected long roundTo = DateUtil.DAY_UNIT; // One day in millis
	protected boolean aggregate = false;
	protected int lockInstruction = RETURN_BY_LOCK;

	protected static final Logger log = Logger
			.getLogger(ComputationExecutionMaintenanceRequest.class);

	/* Constructors */

	/** Creates a new ComputationExecutionMaintenanceRequest */
	public ComputationExecutionMaintenanceRequest() {
	}

	/* Public interface */

	public void init() {
		// Round event times
		long round = getRoundTo();
		// A zero or negative step leaves both bounds exactly as they were, because there is no
		// step to align to.
		if (round <= 0) // Invalid round to
			return;
		long from = getFromTime();
		// An unset or zero start is skipped, so only a real start time is replaced by
		// DateUtil.getStartTimeByStep with the rounding step.
		if (from > 0) { // set start time of time frame
			from = DateUtil.getStartTimeByStep(from, round);
			setFromTime(from);
		}
		long to = getToTime();
		// The end bound follows the same rule but goes through DateUtil.getEndTimeByStep instead.
		if (to > 0) { // set end time of time frame
			to = DateUtil.getEndTimeByStep(to, round);
			setToTime(to);
		}
	}

	/**
	 * Returns a human readable string describing the computation maintenance
	 * request
	 * 
	 * @return the string
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Any action other than DELETE_ACTION gets no verb prefix.
		if (getAction() == DELETE_ACTION)
			sb.append("Delete ");
		// With no query set, the summary reads "unknown type NA".
		String objectType = (compExecutionQuery != null ? compExecutionQuery
				.getObjectType() : "unknown type");
		String objectId = (compExecutionQuery != null ? compExecutionQuery
				.getObjectId() : "NA");

		String from = (fromTime > 0 ? DateUtil.formatDate(fromTime,
				DateUtil.dateFormat) : null);
		String to = (toTime > 0 ? DateUtil.formatDate(toTime,
				DateUtil.dateFormat) : null);
		// The phrase depends on which bounds are set. With fromTime at -1 and toTime set, it
		// becomes " older than " plus the formatted end. With neither set, it stays empty.
		String time = "";
		if (from != null && to != null)
			time = " from " + from + " - " + to;
		else if (from != null)
			time = " newer than " + from;
		else if (to != null)
			time = " older than " + to;
		sb.append(objectType + " " + objectId + time);
		return sb.toString();
	}

	public Object clone() {
		ComputationExecutionMaintenanceRequest request = null;
		try {
			// If cloning throws, the error is logged and null is returned.
			request = (ComputationExecutionMaintenanceRequest) super.clone();
		} catch (Exception e) {
			log.error(
					"Failed to clone ComputationExecutionMaintenanceRequest", e);
		}
		return request;
	}

	/**
	 * A lockInstruction that matches neither constant makes both this method and waitByLock return
	 * false.
	 */
	public boolean returnByLock() {
		if (lockInstruction == RETURN_BY_LOCK)
			return true;
		return false;
	}

	public boolean waitByLock() {
		if (lockInstruction == WAIT_BY_LOCK)
			return true;
		return false;
	}

	/* Getters and Setters */
	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public ComputationExecutionQuery getCompExecutionQuery() {
		return compExecutionQuery;
	}

	public void setCompExecutionQuery(
			ComputationExecutionQuery compExecutionQuery) {
		this.compExecutionQuery = compExecutionQuery;
	}

	public long getFromTime() {
		return fromTime;
	}

	public void setFromTime(long fromTime) {
		this.fromTime = fromTime;
	}

	public long getToTime() {
		return toTime;
	}

	public void setToTime(long toTime) {
		this.toTime = toTime;
	}

	public long getGracePeriod() {
		return gracePeriod;
	}

	public void setGracePeriod(long gracePeriod) {
		this.gracePeriod = gracePeriod;
	}

	public long getRoundTo() {
		return roundTo;
	}

	public void setRoundTo(long roundTo) {
		this.roundTo = roundTo;
	}

	public boolean isAggregate() {
		return aggregate;
	}

	public void setAggregate(boolean aggregate) {
		this.aggregate = aggregate;
	}

	public int getLockInstruction() {
		return lockInstruction;
	}

	public void setLockInstruction(int lockInstruction) {
		this.lockInstruction = lockInstruction;
	}
}
