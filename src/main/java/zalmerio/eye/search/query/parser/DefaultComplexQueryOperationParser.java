/*
 * Claims a block when its lower-case text starts with a fixed keyword, then builds the mapped
 * operation class through ClassResourceManager. It hands the operation the full term, the keyword
 * and the text after the keyword, then lets the operation parse that data.
 */
package zalmerio.eye.search.query.parser;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.search.query.operation.SearchComputationOperation;

public class DefaultComplexQueryOperationParser extends ComplexQueryOperationParser {
	
	protected String operationConstant = "";
	protected String operationClassKey = "";
	
	public DefaultComplexQueryOperationParser(){
	}
	
	public DefaultComplexQueryOperationParser(String operationConstant, String operationClassKey){
		this.operationConstant = operationConstant;
		this.operationClassKey = operationClassKey;
	}
	
	public SearchComputationOperation parseOperation(String operationTerm,String lowerOperationTerm) throws Exception{
		if (!checkForOperation(lowerOperationTerm)){
			return null;
		}
		return createOperation(operationTerm);
	}
	
	/**
	 * A pure prefix test, so "sum" also claims "summary x", and a keyword with upper-case letters
	 * never matches the lower-cased term. An empty keyword matches every term.
	 */
	protected boolean checkForOperation(String lowerOperationTerm){
		if (lowerOperationTerm != null && lowerOperationTerm.startsWith(getOperationConstant())){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * If the class key yields no object, this returns null, so the block falls through to later
	 * parsers.
	 */
	protected SearchComputationOperation createOperation(String operationTerm) throws Exception{
		SearchComputationOperation result = (SearchComputationOperation) ClassResourceManager.createObject(getOperationClassKey());
		if (result !=null){
			result.setOperationTerm(operationTerm);
			result.setConstant(getOperationConstant());

			//parse for data here
			int len = getOperationConstant()!=null?getOperationConstant().length():0;
			if (len>0 && len<=operationTerm.length()){
				result.setOperationData(operationTerm.substring(len).trim());
				try{
					result.updateData();
				}
				catch(Exception e){
					throw new ComplexQueryFilterParseException(e.getMessage(),e.getCause(),operationTerm);
				}
			}
		}
		return result;
	}

	public String getOperationClassKey() {
		return operationClassKey;
	}

	public void setOperationClassKey(String operationClassKey) {
		this.operationClassKey = operationClassKey;
	}

	public String getOperationConstant() {
		return operationConstant;
	}

	public void setOperationConstant(String operationConstant) {
		this.operationConstant = operationConstant;
	}

}
