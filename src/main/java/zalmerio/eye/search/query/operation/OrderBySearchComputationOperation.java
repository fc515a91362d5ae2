/*
 * Parses a comma-separated sort list where each column may end in " asc" or " desc", and builds a
 * sort function from the columns and a parallel array of directions. updateData fills both arrays
 * at the same length, and createSearchDataComputationFunction passes them together at view
 * priority.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultOrderByFunction;

public class OrderBySearchComputationOperation extends SearchComputationOperation
{
	/**
	 * One entry per operation column: true for ascending, false for descending.
	 */
	protected boolean[] directions = null;
	
	public String getType()
	{
		return "sortBy"; //$NON-NLS-1$
	}

	public void updateData() throws Exception
	{
		if (operationData == null || operationData.length() == 0)
		        throw new Exception("sort by operator missing groups names");
	
	        String[] names = operationData.split(","); //$NON-NLS-1$
        	operationColumns = new SearchComputationColumnInfo[names.length];
        	directions = new boolean[names.length];
	        for (int i = 0; i < names.length; i++) 
	        {
	        	names[i] = names[i].trim();
        		String lower = names[i].toLowerCase();
	        	directions[i] = true; // default
        		// The suffix test uses the lowercased copy, so "DESC" works, while the cut is made
        		// on the original name of the same length. Example: "time DESC" gives false and
        		// "time"; a bare "desc" stays a column name because the space is required.
        		if (lower.endsWith(" asc")) //$NON-NLS-1$
        		{
                		directions[i] = true; // ascending ordering
	        		names[i] = names[i].substring(0, names[i].length() - ("asc".length() + 1)); //$NON-NLS-1$
        		}
        		else if (lower.endsWith(" desc")) //$NON-NLS-1$
        		{
        	        	directions[i] = false; // descending ordering
        		        names[i] = names[i].substring(0, names[i].length() - ("desc".length() + 1)); //$NON-NLS-1$
        		}
        		
	        	operationColumns[i] = new SearchComputationColumnInfo();
	        	operationColumns[i].parseColumnInfo(names[i], null);
	        }
	}
	
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		SearchResultOrderByFunction result = null;
		SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
		if (columnsGroup != null && columnsGroup.length > 0)
		{
			result = new SearchResultOrderByFunction();
			result.setColumns(columnsGroup);
			result.setDirections(directions);
		}
		return result;
	}

	public int getOperationPositionPriority()
	{
		return VIEW_POSITION_PROIRITY;
	}
}
