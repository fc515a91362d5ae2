/*
 * Maps the "min" keyword to a new minimum function.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationMinFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;

/**
 * Handles the "min(column)" keyword; each call returns a new min function over the operation's
 * columns.
 */
public class MinFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation {

	public String getType(){
		return "min";
	}

	/**
	 * Builds a new function on each call, so uses share no state. updateFunctionColumns attaches
	 * the operation's columns before it is returned.
	 */
	public SearchDataComputationFunction createSearchDataComputationFunction(){
		SearchDataComputationMinFunction result = new SearchDataComputationMinFunction();
		return updateFunctionColumns(result);
	}
}
