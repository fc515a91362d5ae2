package zalmerio.eye.computation;

/**
 * ComputationExecutionMaintenanceResult sums the result of computation
 * execution maintenance operation
 */
public class ComputationExecutionMaintenanceResult {

	// Results
	public static final int RESULT_NA = 0;
	/**
	 * maintenanceResult holds RESULT_NA, EXECUTION_REMOVED or EXECUTION_NOT_REMOVED.
	 */
	public static final int EXECUTION_REMOVED = 1;
	public static final int EXECUTION_NOT_REMOVED = 2;

	// Failure causes
	public static final int CAUSE_NA = 0;
	public static final int NO_DATA = 1;
	public static final int LOCKED = 2;

	protected int maintenanceResult = RESULT_NA;
	/**
	 * Defaults to 0 (CAUSE_NA) with the no-argument constructor.
	 */
	protected int failureCause; // Valid when results != EXECUTION_REMOVED

	/* Constructors */

	/** Creates a new ComputationExecutionMaintenanceResult */
	public ComputationExecutionMaintenanceResult() {
	}

	/**
	 * Creates a ComputationExecutionMaintenanceResult with specific failure
	 * reason
	 * 
	 * @param maintenanceResult
	 *            maintenance result
	 * @param failureCause
	 *            failure cause
	 */
	public ComputationExecutionMaintenanceResult(int maintenanceResult,
			int failureCause) {
		this.maintenanceResult = maintenanceResult;
		this.failureCause = failureCause;
	}

	/* Public interface */

	/**
	 * Checks if execution was not removed
	 * 
	 * @return true if was not removed
	 */
	public boolean notRemoved() {
		// Only an explicit EXECUTION_NOT_REMOVED counts; RESULT_NA gives false.
		if (getMaintenanceResult() == EXECUTION_NOT_REMOVED)
			return true;
		return false;
	}

	/**
	 * Checks if execution is being executed
	 * 
	 * @return true if execution is being executed
	 */
	public boolean executionLocked() {
		// Looks only at the failure cause, whatever maintenanceResult holds.
		if (getFailureCause() == LOCKED)
			return true;
		return false;
	}

	/* Getters and Setters */
	public int getMaintenanceResult() {
		return maintenanceResult;
	}

	public void setMaintenanceResult(int maintenanceResult) {
		this.maintenanceResult = maintenanceResult;
	}

	public int getFailureCause() {
		return failureCause;
	}

	public void setFailureCause(int failureCause) {
		this.failureCause = failureCause;
	}
}
