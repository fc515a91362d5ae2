/*
 * Base for pluggable weight calculations. A subclass names the key it is registered under and
 * turns a computation result into a weight; Configurator handles its XML under the
 * ComputationLogic tag.
 */
package zalmerio.eye.computation;

import java.io.Serializable;

import zalmerio.eye.util.Configurator;

/**
 * Computes the weight (risk) of a computation result.
 */
public abstract class ComputationLogic extends Configurator implements Serializable {

	static final long serialVersionUID = 1L;

	public static final String COMPUTATION_LOGIC_TAG = "ComputationLogic";

	public String getTagName() {
		return COMPUTATION_LOGIC_TAG;
	}

	/**
	 * @return the key this logic is registered under in GlobalComputationManager
	 */
	public abstract String getKey();

	/**
	 * @return the weight of the result, -1 when the logic does not apply
	 */
	public abstract double computeWeight(ComputationResult result);
}
