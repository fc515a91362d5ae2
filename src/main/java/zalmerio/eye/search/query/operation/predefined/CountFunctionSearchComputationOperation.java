/*
 * Defines the predefined "count" operation: it reports the type "count" and builds a new count
 * computation function each time one is requested.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationCountFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;

public class CountFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {

	public String getType(){
		return "count";
	}
	
	public SearchDataComputationFunction createSearchDataComputationFunction(){
		return new SearchDataComputationCountFunction();
	}

	
}
