/*
 * Defines the predefined "time" operation: it reports the type "time" and builds a new time
 * computation function each time one is requested.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationTimeFunction;

public class TimeFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {

	public String getType(){
		return "time";
	}
	
	public SearchDataComputationFunction createSearchDataComputationFunction(){
		return new SearchDataComputationTimeFunction();
	}

	
}
