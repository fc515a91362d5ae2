/*
 * Parses a comma-separated list of columns to show only and builds a show-only function from them,
 * at view priority and marked as changing the view only. It matches the show operation except for
 * the function type and type string; error text starts with the operator word from getConstant.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultShowOnlyFunction;
import zalmerio.eye.util.ZalmerioUtil;

public class ShowOnlySearchComputationOperation extends SearchComputationOperation
{
	public String getType()
	{
		return "showOnly"; //$NON-NLS-1$
	}

	public void updateData() throws Exception
	{
		if (operationData == null || operationData.length() == 0)
		        throw new Exception(getConstant() + " operator missing groups names");
	
	        // Split with ZalmerioUtil.splitNotInEquals and flag true, as in the show operation.
	        String[] names = ZalmerioUtil.splitNotInEquals(operationData, ',', true);
	        // One parsed column info per split part; createSearchDataComputationFunction builds
	        // nothing when this array is empty.
	        operationColumns = new SearchComputationColumnInfo[names.length];
	        for (int i = 0; i < names.length; i++) 
	        {
	        	operationColumns[i] = new SearchComputationColumnInfo();
	        	operationColumns[i].parseColumnInfo(names[i], null);
	        }
	}
	
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		SearchResultShowOnlyFunction result = null;
		SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
		if (columnsGroup != null && columnsGroup.length > 0)
		{
			result = new SearchResultShowOnlyFunction();
			result.setColumns(columnsGroup);
		}
		return result;
	}

	@Override
	public int getOperationPositionPriority()
	{
		return VIEW_POSITION_PROIRITY;
	}

	@Override
	public boolean isChangesViewOnly()
	{
		return true;
	}
}
