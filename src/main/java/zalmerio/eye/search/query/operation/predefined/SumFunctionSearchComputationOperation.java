/*
 * Maps the "sum" keyword to a new sum function.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationSumFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;

/**
 * Handles the "sum(column)" keyword; each call returns a new sum function over the operation's
 * columns.
 */
public class SumFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation {

	public String getType(){
		return "sum";
	}

	/**
	 * Builds a new function on each call, so uses share no state. updateFunctionColumns attaches
	 * the operation's columns before it is returned.
	 */
	public SearchDataComputationFunction createSearchDataComputationFunction(){
		SearchDataComputationSumFunction result = new SearchDataComputationSumFunction();
		return updateFunctionColumns(result);
	}
}
