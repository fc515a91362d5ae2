/*
 * Contract for parsing one block into an operation, or null when the block is not claimed.
 */
package zalmerio.eye.search.query.parser;

import zalmerio.eye.search.query.operation.SearchComputationOperation;

public abstract class ComplexQueryOperationParser {
	
	public abstract SearchComputationOperation parseOperation(String operationTerm,String lowerOperationTerm) throws Exception;

}
