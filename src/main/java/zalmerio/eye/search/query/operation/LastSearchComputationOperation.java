/*
 * Turns a number after the last operator into a backward result limit function: updateData parses
 * operationData as a long, and the function is built with the forward flag false only for a limit
 * of zero or more.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultLimitFunction;

public class LastSearchComputationOperation extends SearchComputationOperation
{
	protected long limit = -1;
	
	public String getType()
	{
		return "limit"; //$NON-NLS-1$
	}

	public void updateData() throws Exception
	{
		if (operationData == null || operationData.length() == 0)
		        throw new Exception("last operator missing limitation number");
	
		try
		{
			limit = Long.parseLong(operationData);
		}
		catch (Exception e)
		{
			// Any parse failure, such as "ten" or a value beyond long range, is reported with this
			// message instead.
			throw new Exception("last operator argument should be a number");
		}
	}
	
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		SearchResultLimitFunction result = null;
		if (limit >= 0)
		{
			result = new SearchResultLimitFunction();
			result.setForward(false);
			result.setLimitNumber(limit);
		}
		return result;
	}

	public int getOperationPositionPriority()
	{
		return VIEW_POSITION_PROIRITY; 
	}
}
