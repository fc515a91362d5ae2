/*
 * Maps the "max" keyword to a new maximum function.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationMaxFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;

/**
 * Handles the "max(column)" keyword; each call returns a new max function over the operation's
 * columns.
 */
public class MaxFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation {

	public String getType(){
		return "max";
	}

	/**
	 * Builds a new function on each call, so uses share no state. updateFunctionColumns attaches
	 * the operation's columns before it is returned.
	 */
	public SearchDataComputationFunction createSearchDataComputationFunction(){
		SearchDataComputationMaxFunction result = new SearchDataComputationMaxFunction();
		return updateFunctionColumns(result);
	}
}
