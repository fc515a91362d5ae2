/*
 * Maps the "avg" keyword to a new average function.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationAvgFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;

/**
 * Handles the "avg(column)" keyword; each call returns a new avg function over the operation's
 * columns.
 */
public class AvgFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation {

	public String getType(){
		return "avg";
	}

	/**
	 * Builds a new function on each call, so uses share no state. updateFunctionColumns attaches
	 * the operation's columns before it is returned.
	 */
	public SearchDataComputationFunction createSearchDataComputationFunction(){
		SearchDataComputationAvgFunction result = new SearchDataComputationAvgFunction();
		return updateFunctionColumns(result);
	}
}
