/*
 * Combines several function operations into one so that a comma list such as "sum a, count" acts
 * as a single step. Each query member it exposes merges the answers of its parts. The computation
 * function wraps the parts' functions, the columns are concatenated in order, and caching holds
 * only if every part agrees. The parts come from MultiComplexQueryOperationParser or from either
 * constructor.
 */
package zalmerio.eye.search.query.operation.predefined;

import java.util.ArrayList;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationMultiColumnFunction;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.operation.SearchComputationOperation;

public class MultiFunctionSearchComputationOperation extends FunctionSearchComputationOperation {

	protected SearchComputationOperation[] functions = null; 
	
	public MultiFunctionSearchComputationOperation(){
	}
	
	public MultiFunctionSearchComputationOperation(SearchComputationOperation[] functions){
		this.functions = functions;
	}
	
	public SearchComputationOperation[] getFunctions() {
		return functions;
	}

	public void setFunctions(SearchComputationOperation[] functions) {
		this.functions = functions;
	}

	/**
	 * Parts that yield no function are skipped. If none of them yields one, or there are no parts
	 * at all, this returns null rather than an empty multi-column function.
	 */
	public SearchDataComputationFunction createSearchDataComputationFunction(){
		ArrayList list = new ArrayList();
		if (functions!=null){
			for (int i=0;i<functions.length;i++){
				SearchDataComputationFunction func = functions[i].createSearchDataComputationFunction();
				if (func!=null){
					list.add(func);
				}
			}
		}
		if (list.size()>0){
			SearchDataComputationMultiColumnFunction multiFunction = new SearchDataComputationMultiColumnFunction();
			multiFunction.setFunctions((SearchDataComputationFunction[])list.toArray(new SearchDataComputationFunction[list.size()]));
			return multiFunction;
		}
		else{
			return null;
		}
	}

	/**
	 * Never returns null: columns are gathered part by part in array order, so parts [sum a|b,
	 * count c] give [a, b, c]. Null parts' columns are skipped, and no parts at all give an empty
	 * array.
	 */
	public SearchComputationColumnInfo[] getOperationColumns(){
		ArrayList list = new ArrayList();
		if (functions!=null){
			for (int i=0;i<functions.length;i++){
				SearchComputationColumnInfo[] columns = functions[i].getOperationColumns();
				if (columns!=null){
					for (int j=0;j<columns.length;j++){
						list.add(columns[j]);
					}
				}
			}
		}
		return (SearchComputationColumnInfo[])list.toArray(new SearchComputationColumnInfo[list.size()]);
	}
	
	/**
	 * A null or empty part array counts as cached; otherwise the first part that is not cached
	 * makes the whole result false.
	 */
	public boolean isOptimizedCached(){
		if (functions!=null){
			for (int i=0;i<functions.length;i++){
				if (!functions[i].isOptimizedCached()){
					return false;
				}
			}
			return true;
		}
		else{
			return true;
		}
	}

	
}
