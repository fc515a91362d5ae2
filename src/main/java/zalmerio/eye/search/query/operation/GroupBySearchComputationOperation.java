/*
 * Parses a comma-separated list of grouping columns and builds a group-by function over them. As a
 * function group, validateQueryOperarion first adds the function's output columns to the output
 * set and then checks each grouping column against the input columns. It takes group-by priority
 * and yields no function when there are no columns.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchResultGroupByFunction;
import zalmerio.eye.util.ZalmerioUtil;

public class GroupBySearchComputationOperation extends SearchComputationOperation
{
	public String getType()
	{
		return "groupBy"; //$NON-NLS-1$
	}

	public boolean isFunctionGroup()
	{
		return true; 
	}

	public void updateData() throws Exception
	{
		if (operationData == null || operationData.length() == 0)
		        throw new Exception("group by operator missing groups names");
	
	        // Split with ZalmerioUtil.splitNotInEquals and flag false; the show operations pass
	        // true.
	        String[] names = ZalmerioUtil.splitNotInEquals(operationData, ',', false);
	        // One column info per split part, in the order given; any earlier columns array is
	        // replaced.
	        operationColumns = new SearchComputationColumnInfo[names.length];
	        for (int i = 0; i < names.length; i++) 
	        {
	        	operationColumns[i] = new SearchComputationColumnInfo();
	        	operationColumns[i].parseColumnInfo(names[i], null);
	        }
	}
	
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		SearchResultGroupByFunction result = null;
		SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
		if (columnsGroup != null && columnsGroup.length > 0)
		{
			result = new SearchResultGroupByFunction();
			result.setColumns(columnsGroup);
		}
		return result;
	}

	public int getOperationPositionPriority()
	{
		return GROUP_BY_POSITION_PROIRITY; 
	}
}
