/*
 * Removes stored computation executions for one query key while holding that key's lock from
 * ComputationExecutionManager. It can repeat the removal for every aggregation type. The caller
 * gets back whether anything was removed, or why not: an unusable request, a lock it chose not to
 * wait for, or no execution in range.
 */
package zalmerio.eye.computation;

import org.apache.log4j.Logger;

import zalmerio.eye.reports.ExecutionResult;

/**
 * Deletes the stored computation executions of one object that end before the request's time
 * bound (less its grace period), under the object's execution lock.
 */
public class ComputationExecutionMaintenanceManager {

	private static final Logger log = Logger.getLogger(ComputationExecutionMaintenanceManager.class);

	/**
	 * @return removed, or not removed with the cause (no data, or locked when the request says to
	 *         return on a lock)
	 */
	public static ComputationExecutionMaintenanceResult removeExecutions(ComputationExecutionMaintenanceRequest request) {
		// Only a delete request with a query is handled; anything else gets the not-applicable
		// result.
		if (request == null || request.getCompExecutionQuery() == null
				|| request.getAction() != ComputationExecutionMaintenanceRequest.DELETE_ACTION) {
			return new ComputationExecutionMaintenanceResult(ComputationExecutionMaintenanceResult.RESULT_NA,
					ComputationExecutionMaintenanceResult.CAUSE_NA);
		}
		ComputationExecutionManager mgr = ComputationExecutionManager.getInstance();
		ComputationExecutionQuery query = request.getCompExecutionQuery();
		String lockId = query.getKey();
		Object lock = mgr.aquireLock(lockId);
		// Polls every 100 ms while the request allows waiting; an interrupt during the wait ends
		// with the locked result.
		while (lock == null) {
			if (!request.waitByLock()) {
				return new ComputationExecutionMaintenanceResult(ComputationExecutionMaintenanceResult.EXECUTION_NOT_REMOVED,
						ComputationExecutionMaintenanceResult.LOCKED);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return new ComputationExecutionMaintenanceResult(ComputationExecutionMaintenanceResult.EXECUTION_NOT_REMOVED,
						ComputationExecutionMaintenanceResult.LOCKED);
			}
			lock = mgr.aquireLock(lockId);
		}
		int removed = 0;
		try {
			removed += removeExecutions(mgr, query, request);
			if (request.isAggregate()) {
				String[] aggTypes = mgr.getAllAggTypes();
				for (int i = 0; aggTypes != null && i < aggTypes.length; i++) {
					// Each aggregation type gets its own copy of the query, so the original query
					// is not changed.
					ComputationExecutionQuery aggQuery = (ComputationExecutionQuery) query.clone();
					aggQuery.setAggType(aggTypes[i]);
					removed += removeExecutions(mgr, aggQuery, request);
				}
			}
		} finally {
			// Released in finally, so a failure during removal never leaves the key locked.
			mgr.releaseLock(lockId);
		}
		if (removed > 0)
			return new ComputationExecutionMaintenanceResult(ComputationExecutionMaintenanceResult.EXECUTION_REMOVED,
					ComputationExecutionMaintenanceResult.CAUSE_NA);
		return new ComputationExecutionMaintenanceResult(ComputationExecutionMaintenanceResult.EXECUTION_NOT_REMOVED,
				ComputationExecutionMaintenanceResult.NO_DATA);
	}

	protected static int removeExecutions(ComputationExecutionManager mgr, ComputationExecutionQuery query,
			ComputationExecutionMaintenanceRequest request) {
		ExecutionResult[] results = mgr.getExecutionResults(query, null);
		if (results == null)
			return 0;
		// Example: toTime 10,000 and grace 3,000 keep executions ending after 7,000; a negative
		// grace counts as 0.
		long to = request.getToTime() - Math.max(0, request.getGracePeriod());
		long from = request.getFromTime();
		int count = 0;
		for (int i = 0; i < results.length; i++) {
			ExecutionResult res = results[i];
			if (res == null)
				continue;
			// A toTime of 0 or less removes the upper bound, and a fromTime of 0 or less removes
			// the lower one.
			if (request.getToTime() > 0 && res.getEndTime() > to)
				continue;
			if (from > 0 && res.getEndTime() < from)
				continue;
			try {
				mgr.removeExecutionResult(query, res.getExecutionId());
				count++;
			} catch (Exception e) {
				log.error("Failed to remove computation execution " + res.getId() + " of " + query.getKey(), e);
			}
		}
		return count;
	}
}
