/*
 * Base for operations known by name, offering a helper that passes the operation's columns to
 * column functions.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationColumnFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;

/**
 * Base of the functions the query language knows by name (count, time, sum, max, min, avg). A
 * column function gets the columns of the operation.
 */
public class PredefinedFunctionSearchComputationOperation extends FunctionSearchComputationOperation {

	public String getType() {
		return "predefined";
	}

	/**
	 * Sets columns only on a SearchDataComputationColumnFunction; other functions pass through
	 * unchanged. It returns the same object, so a caller can create, update and return it in one
	 * expression.
	 */
	protected SearchDataComputationFunction updateFunctionColumns(SearchDataComputationFunction func) {
		if (func instanceof SearchDataComputationColumnFunction) {
			((SearchDataComputationColumnFunction) func).setColumnsInfo(getOperationColumns());
		}
		return func;
	}
}
