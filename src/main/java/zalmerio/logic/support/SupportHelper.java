/*
 * Picks the earliest-created or latest-created runtime from an array with a linear scan over
 * getCreatedTime.
 */
package zalmerio.logic.support;

import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Helpers for the support data of the transactions part.
 */
public class SupportHelper {

	/**
	 * @return the runtime created first, an empty runtime (all times 0) when there is none
	 */
	public static DataSessionRuntime getFirstRuntime(DataSessionRuntime[] runtimes) {
		DataSessionRuntime result = null;
		for (int i = 0; runtimes != null && i < runtimes.length; i++) {
			// Because the comparison is strict, a tie keeps the lower index; for example, times 5,
			// 3, 3 pick index 1.
			if (result == null || runtimes[i].getCreatedTime() < result.getCreatedTime()) {
				result = runtimes[i];
			}
		}
		// A null or empty array yields a new empty runtime, so callers never receive null.
		return result == null ? new DataSessionRuntime() : result;
	}

	/**
	 * @return the runtime created last, an empty runtime (all times 0) when there is none
	 */
	public static DataSessionRuntime getLastRuntime(DataSessionRuntime[] runtimes) {
		DataSessionRuntime result = null;
		for (int i = 0; runtimes != null && i < runtimes.length; i++) {
			if (result == null || runtimes[i].getCreatedTime() > result.getCreatedTime()) {
				result = runtimes[i];
			}
		}
		return result == null ? new DataSessionRuntime() : result;
	}
}
