/*
 * Collects the operations of one pipe-joined computation term in the order they were added. It
 * also keeps a by-type index and the rebuilt term text. Other methods read these operations to
 * gather columns, validate input and output columns, and decide caching and the over-time step.
 */
package zalmerio.eye.search.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.search.computation.SearchComputationDataModel;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.query.operation.AsSearchComputationOperation;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.operation.OverTimeSearchComputationOperation;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.parser.ComplexQueryFilterParseException;

/**
 * Represents one complex query 
 *
 */
public class ComputationComplexQuery {
	/**
	 * Shared stateless comparator used by getPrioritySortedOperations.
	 */
	public static final OperationPriorityComparator OPERATION_PRIORITY_COMPARATOR=new OperationPriorityComparator();
	
	protected ArrayList operations=new ArrayList();
	/**
	 * Maps an operation type to its operation. A later operation of the same type replaces the
	 * earlier one, so a lookup returns the most recently added.
	 */
	protected HashMap keysToOperation=new HashMap();
	protected String computationTerm="";
	
	protected String errorTitle=null;
	protected String errorMessage=null;
	protected String errorQuery=null;

	
	/**
	 * Appends the operation, indexes it by type when the type is non-null, and extends
	 * computationTerm with " | " before every term except the first. Null operations are ignored.
	 */
	public void addSearchComputationOperation(SearchComputationOperation operation){
		if(operation==null){
			return;
		}
		String key=operation.getType();
		operations.add(operation);
		if(key!=null){
			keysToOperation.put(key, operation);
		}
		
		if(computationTerm.length()>0){
			computationTerm+=" | ";
		}
		computationTerm+=operation.getOperationTerm();
	}
	
	/**  returns SearchComputationOperation by it's type **/
	public SearchComputationOperation getOperationByType(String type){
		Object obj=keysToOperation.get(type);
		if(obj!=null){
			if(obj instanceof SearchComputationOperation){
				return (SearchComputationOperation)obj;
				
			}else if (obj instanceof List){
				List l=(List)obj;
				if(l.size()>0){
					return (SearchComputationOperation)l.get(0);
				}
			}
		}
		return null;	
	}
	
	/**
	 * Scans in insertion order and returns the first FunctionSearchComputationOperation, or null
	 * if there is none.
	 */
	public SearchComputationOperation getFunctionOperation(){

		if(operations!=null){
			for(int i=0;i<operations.size();i++){
				SearchComputationOperation op=(SearchComputationOperation)operations.get(i);
				if (op instanceof FunctionSearchComputationOperation) {
					return op;
				}
			}
		}	
		return null;
	}

	public String getComputationResultName(){
		// Relies on the operation stored under "as" being an AsSearchComputationOperation. Any
		// other class there throws ClassCastException.
		AsSearchComputationOperation asOperation=(AsSearchComputationOperation)getOperationByType("as");
		if( asOperation!=null  ){
			return asOperation.getName();
		}
		return null;
	}
	
	public SearchComputationDataModel createComputationDataModel() {
		SearchComputationDataModel result=new SearchComputationDataModel();
		result.setComputationQuery(this);
		return result;
	}
	
	/**
	 * Concatenates each operation's columns in operation order. Duplicates are kept, and
	 * operations with null columns add nothing.
	 */
	public SearchComputationColumnInfo[] getAllQueryColumns() {
		ArrayList result = new ArrayList();
		
		for (int i = 0; i < operations.size(); i++) {
			SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
			SearchComputationColumnInfo[] columns=op.getOperationColumns();
			if(columns!=null){
				for (int j = 0; j < columns.length; j++) {
					result.add(columns[j]);
				}	
			}
		}
		return (SearchComputationColumnInfo[]) result.toArray(new SearchComputationColumnInfo[result.size()]);
	}
	
	/**
	 * Same as getAllQueryColumns, but only for operations that report isFunctionGroup.
	 */
	public SearchComputationColumnInfo[] getAllQueryFunctionGroupColumns() {
		ArrayList result = new ArrayList();
		
		for (int i = 0; i < operations.size(); i++) {
			SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
			if(op.isFunctionGroup()){
				SearchComputationColumnInfo[] columns=op.getOperationColumns();
				if(columns!=null){
					for (int j = 0; j < columns.length; j++) {
						result.add(columns[j]);
					}	
				}
			}
		}
		return (SearchComputationColumnInfo[]) result.toArray(new SearchComputationColumnInfo[result.size()]);
	}
	
	/**
	 * Collects each distinct non-empty result name referenced by the query's columns.
	 */
	public String[] getUsingResultsNames() {
		ArrayList list=new ArrayList();
		HashSet set=new HashSet();
		
		SearchComputationColumnInfo[] columns=getAllQueryColumns();
		if(columns!=null){
			for(int i=0;i<columns.length;i++){
				String resultName=columns[i].getResultName();
				if(resultName!=null && resultName.length()>0 && !set.contains(resultName)){
					list.add(resultName);
					set.add(resultName);
				}	
			}
		}
		// The array is built from the HashSet, so its order is the set's iteration order, not
		// first appearance.
		return (String[])set.toArray(new String[set.size()]);
	}
	
	/** getters & setters **/
	public ArrayList getOperations() {
		return operations;
	}
	public void setOperations(ArrayList operations) {
		this.operations = operations;
	}
	
	/** returns operations in valid order according to thir position in the term**/
	public SearchComputationOperation[] getPrioritySortedOperations() {
		SearchComputationOperation[] ops=(SearchComputationOperation[])operations.toArray(new SearchComputationOperation[operations.size()]);
		if(ops.length>1){
			Arrays.sort(ops,OPERATION_PRIORITY_COMPARATOR);
		}		
		return ops;
	}		
	
	static class OperationPriorityComparator implements Comparator  {
		/** compares 2 operations and decide which one is smaller - is more valid**/
		public int compare(Object o1, Object o2) {
			SearchComputationOperation op0=(SearchComputationOperation)o1;
			SearchComputationOperation op1=(SearchComputationOperation)o2;
		
			// Lower position priority sorts first. On a tie, the higher position comes first.
			// Example: priorities 1 and 2 put the first operation ahead. Equal priorities at
			// positions 3 and 7 put 7 before 3.
			int diff=op0.getOperationPositionPriority()-op1.getOperationPositionPriority();
			if(diff==0){
				diff=op1.getPosition()-op0.getPosition();
			}	
			// Reduces the difference to -1, 0 or 1.
			return diff>0?1:(diff<0?-1:0);
		}
	}
	
	public String getErrorTitle() {
		return errorTitle;
	}
	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getErrorQuery() {
		return errorQuery;
	}
	public void setErrorQuery(String errorQuery) {
		this.errorQuery = errorQuery;
	}

	public String getComputationTerm() {
		return computationTerm;
	}
	public void setComputationTerm(String computationTerm) {
		this.computationTerm = computationTerm;
	}
	

	/**
	 * Depending on rule, could run validation procedure to validate this query
	 * and add vaid columns as a result to the outputColumnNames
	 * 
	 * @param inputColumnNames
	 * @param outputColumnNames
	 * @throws Exception
	 */
	public void validateQuery(Map globalResultsToColumnNames,Set inputColumnNames,Set outputColumnNames) throws Exception{
		if(this.operations!=null){
			boolean isFunction=this.getFunctionOperation()!=null;
			
			for(int i=0;i<operations.size();i++){
				SearchComputationOperation op=(SearchComputationOperation)operations.get(i);
				op.validateQueryOperarion(globalResultsToColumnNames,inputColumnNames,outputColumnNames);
			}
			
			if(!isFunction){
				//operation does not have functions: all input columns are visible as output columnns
				outputColumnNames.addAll(inputColumnNames);
			}else{
				//operation has functions: query should return output columns
				if(outputColumnNames.isEmpty() && isFunction){
					throw new ComplexQueryFilterParseException("No ouput column found");
				}
			}
			
		}
	}
	
	/**
	 * True only when the query has a function operation and every one of its operations reports
	 * optimized-cached. A query without functions is never treated as cached.
	 */
	public boolean isOptimizedCached(){
		
		if(this.operations!=null){
			boolean isFunction=this.getFunctionOperation()!=null;
			
			if(isFunction){
				for(int i=0;i<operations.size();i++){
					SearchComputationOperation op=(SearchComputationOperation)operations.get(i);
					if(!op.isOptimizedCached()){
						return false;
					}
				}
				return true;
			}
					
		}
		return false;
	}
	
	/**
	 * True when every operation only changes the view, so an empty list also gives true. Null
	 * operations give false.
	 */
	public boolean isViewChangesOnly(){
		if(this.operations!=null){
			for(int i=0;i<operations.size();i++){
				SearchComputationOperation op=(SearchComputationOperation)operations.get(i);
				if(!op.isChangesViewOnly()){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public long getOveTimeStep(){
		// Looks up the operation stored under "overTime" and casts it. Without one, the step is
		// -1.
		OverTimeSearchComputationOperation  overTimeOp=(OverTimeSearchComputationOperation)getOperationByType("overTime");
		if(overTimeOp!=null){
			return overTimeOp.getStep();
		}
		return -1;
	}
}
