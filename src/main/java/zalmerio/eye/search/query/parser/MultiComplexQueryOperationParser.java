/*
 * Parses a comma-separated list of function keywords, such as "sum a, count", into one operation.
 * Each piece is offered to the nested parsers, and the matches are either returned alone or
 * wrapped in a MultiFunctionSearchComputationOperation.
 */
package zalmerio.eye.search.query.parser;

import java.util.ArrayList;

import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.operation.predefined.MultiFunctionSearchComputationOperation;
import zalmerio.eye.util.ZalmerioUtil;

public class MultiComplexQueryOperationParser extends ComplexQueryOperationParser {

	protected ComplexQueryOperationParser[] parsers = null;
	
	public MultiComplexQueryOperationParser(){
	}
	
	public MultiComplexQueryOperationParser(ComplexQueryOperationParser[] parsers){
		this.parsers = parsers;
	}
	
	/**
	 * The lower-case argument is not used; each piece is lower-cased separately. Every nested
	 * parser sees every piece, so one piece that matches several keywords yields several
	 * operations. No match gives null, so the next parser can try, and a single match is returned
	 * without a wrapper.
	 */
	public SearchComputationOperation parseOperation(String operationTerm,String lowerOperationTerm) throws Exception{
		String[] operations = ZalmerioUtil.splitNotInEquals(operationTerm,',');
		ArrayList list = new ArrayList();
		if (parsers!=null){
			for (int i=0;i<operations.length;i++){
				String str = operations[i];
				String lowerStr = str.toLowerCase();
				for (int j=0;j<parsers.length;j++){
					SearchComputationOperation op = parsers[j].parseOperation(str, lowerStr);
					if (op!=null){
						list.add(op);
					}
				}
			}
		}
		if (list.size()==0){
			return null;
		}
		else if (list.size() == 1){
			return (SearchComputationOperation)list.get(0);
		}
		else{
			MultiFunctionSearchComputationOperation multiOp = new MultiFunctionSearchComputationOperation();
			multiOp.setFunctions((SearchComputationOperation[])list.toArray(new SearchComputationOperation[list.size()]));
			return multiOp;
		}
	}
	
	public ComplexQueryOperationParser[] getParsers() {
		return parsers;
	}

	public void setParsers(ComplexQueryOperationParser[] parsers) {
		this.parsers = parsers;
	}
	
}
