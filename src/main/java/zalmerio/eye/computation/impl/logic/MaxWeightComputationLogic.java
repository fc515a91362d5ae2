/*
 * Gives a multi result the largest weight among its results, registered under the global
 * max-weight key.
 */
package zalmerio.eye.computation.impl.logic;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.GlobalComputationManager;

/**
 * The weight of a multi result is the highest weight of its results.
 */
public class MaxWeightComputationLogic extends MultiComputationLogic {

	static final long serialVersionUID = 1L;

	public String getKey() {
		return GlobalComputationManager.MAX_WEIGHT_TYPE;
	}

	protected double computeWeight(ComputationResult[] results) {
		// Starting at -1, an empty or all-null array yields -1; each result's data is updated
		// before its weight is read.
		double max = -1;
		for (int i = 0; i < results.length; i++) {
			if (results[i] == null)
				continue;
			results[i].updateData();
			if (results[i].getWeight() > max)
				max = results[i].getWeight();
		}
		return max;
	}
}
