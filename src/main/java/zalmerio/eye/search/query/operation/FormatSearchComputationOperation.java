/*
 * Builds a format function from a comma-separated list of column terms; each term becomes a column
 * info parsed with its default parse set to "format". The function is created only when updateData
 * produced at least one column; the operation runs at view priority and reports that it changes
 * only the view.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultFromatFunction;

public class FormatSearchComputationOperation extends SearchComputationOperation
{
	public FormatSearchComputationOperation()
	{
		super();
	}
	
	public String getType()
	{
		return "format"; //$NON-NLS-1$
	}

	public void updateData() throws Exception
	{
		if (operationData == null || operationData.length() == 0)
		        throw new Exception("format operator missing format column names");
	
	        // Plain split on ",", so "a, b" yields "a" and " b"; no trimming happens here.
	        String[] names = operationData.split(","); //$NON-NLS-1$
	        operationColumns = new SearchComputationColumnInfo[names.length];
	        for (int i = 0; i < names.length; i++) 
	        {
	        	operationColumns[i] = new SearchComputationColumnInfo();
	        	// The default is set before parseColumnInfo so that parse sees it.
	        	operationColumns[i].setDefaultParse("format"); //$NON-NLS-1$
	        	operationColumns[i].parseColumnInfo(names[i], null);
	        }
	}
	
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		SearchResultFromatFunction result = null;
		SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
		if (columnsGroup != null && columnsGroup.length > 0)
		{
			result = new SearchResultFromatFunction();
			result.setColumns(columnsGroup);
		}
		return result;
	}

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
