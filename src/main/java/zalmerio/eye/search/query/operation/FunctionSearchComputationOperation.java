/*
 * Marks operations as a function group, so validation collects their output columns, with function
 * position priority.
 */
package zalmerio.eye.search.query.operation;

public class FunctionSearchComputationOperation extends SearchComputationOperation
{
	public String getType()
	{
		return "function"; //$NON-NLS-1$
	}

	public int getOperationPositionPriority()
	{
		return FUNCTION_POSITION_PROIRITY;
	}

	public boolean isFunctionGroup()
	{
		return true;
	}
}
