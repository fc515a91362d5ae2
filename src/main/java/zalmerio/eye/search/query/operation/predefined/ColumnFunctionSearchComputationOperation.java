/*
 * Turns this operation's data text into column descriptors. After the parent's update it rejects
 * empty data, strips one pair of enclosing quotes and splits on '|'. For example, "a|b" yields two
 * columns, a and b, each parsed by SearchComputationColumnInfo.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;

public class ColumnFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {

	public void updateData() throws Exception{
		super.updateData();
		
		// Runs after super.updateData(), so the error message can use the type the subclass
		// reports.
		if (operationData==null || operationData.length()==0){
			throw new Exception(getType()+" column was not supplied");
		}
		String opData = operationData.trim();
		if (opData.startsWith("\"") && opData.endsWith("\"")){
			opData = opData.substring(1,opData.length()-1);
		}
		String[] names = opData.split("\\|");
		operationColumns = new SearchComputationColumnInfo[names.length];
		for (int i=0;i<names.length;i++){
			operationColumns[i] = new SearchComputationColumnInfo();
			operationColumns[i].parseColumnInfo(names[i],null);
		}
	}
}
