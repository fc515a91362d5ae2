/*
 * Computes a multi result's weight from its member results and leaves the formula to subclasses.
 * Non-multi results keep their own weight, and null input gives -1.
 */
package zalmerio.eye.computation.impl.logic;

import zalmerio.eye.computation.ComputationLogic;
import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.MultiComputationResult;

/*
 * Computation logic for multi results - the weight is computed 
 * from the members results 
 */
public abstract class MultiComputationLogic extends ComputationLogic {
	@Override
	public double computeWeight(ComputationResult result) {
		if(result==null)
			return -1;
		if(!(result instanceof MultiComputationResult))
		return result.getWeight();
		MultiComputationResult multiResult=(MultiComputationResult)result; 
		ComputationResult[] results=multiResult.getResults();
		// Missing or empty members give -1, so subclasses never receive an empty array.
		if(results==null||results.length==0)
			return -1;
		else
			return computeWeight(results);
	}
	protected abstract double computeWeight(ComputationResult[] results);

}
