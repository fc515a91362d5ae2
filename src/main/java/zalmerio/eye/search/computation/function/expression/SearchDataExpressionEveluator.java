/*
 * Expression evaluator that binds each search column's term to a variable whose index is that
 * column's position. The value array built for each event therefore lines up with these variables.
 */
package zalmerio.eye.search.computation.function.expression;

import java.util.ArrayList;

import zalmerio.eye.data.util.functions.DataExpressionEveluator;
import zalmerio.eye.data.util.functions.VariableInfo;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;

public class	SearchDataExpressionEveluator extends DataExpressionEveluator {
	protected SearchComputationColumnInfo[]	columnsInfo = null;

	public SearchDataExpressionEveluator() {
	}
	
	public SearchDataExpressionEveluator(SearchComputationColumnInfo[] columnsInfo, String expression) {
		this.columnsInfo = columnsInfo;
		this.setExpression(expression);
	}
	
	protected VariableInfo[]	getVariableInfoFromExp(String expression){
		ArrayList<VariableInfo>	list = new ArrayList<VariableInfo>();

		// Without columns no variables are declared and an empty array is returned.
		if (this.columnsInfo!=null && this.columnsInfo.length>0){
			for (int i=0; i<this.columnsInfo.length; i++){
				// Spaces in a term become _SPACE_ so the variable name has none, e.g. the term
				// "user id" becomes "user_SPACE_id".
				String termExp = this.columnsInfo[i].getTerm().replaceAll(" ", "_SPACE_");
				
				expression = expression.replaceAll(this.columnsInfo[i].getTerm(), termExp);
				
				VariableInfo varInfo = new VariableInfo(termExp, i, "");
				
				list.add(varInfo);
			}
		}
		
		return list.toArray(new VariableInfo[list.size()]);
	}
}
