/*
 * Turns a number after the first operator into a forward result limit function: updateData parses
 * operationData with Long.parseLong, and the function is built only for a limit of zero or more.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultLimitFunction;

public class FirstSearchComputationOperation extends SearchComputationOperation
{
	protected long limit = -1;
	
	public String getType()
	{
		return "limit"; //$NON-NLS-1$
	}

	public void updateData() throws Exception
	{
		if (operationData == null || operationData.length() == 0)
		        throw new Exception("first operator missing limitation number");
	
		try
		{
			limit = Long.parseLong(operationData);
		}
		catch (Exception e)
		{
			throw new Exception("first operator argument should be a number");
		}
	}
	
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		SearchResultLimitFunction result = null;
		// A negative number such as "-5" parses but yields no function, as does the unset value
		// -1.
		if (limit >= 0)
		{
			result = new SearchResultLimitFunction();
			result.setForward(true);
			result.setLimitNumber(limit);
		}
		return result;
	}

	public int getOperationPositionPriority()
	{
		return VIEW_POSITION_PROIRITY; 
	}
}
