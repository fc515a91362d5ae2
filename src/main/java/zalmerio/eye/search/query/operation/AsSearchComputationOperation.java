/*
 * Records a name given after an "as" operator: updateData copies the raw operation text into name
 * and throws when that text is null or empty.
 */
package zalmerio.eye.search.query.operation;

public class AsSearchComputationOperation extends SearchComputationOperation
{
	protected String name = null;

	public String getType()
	{
		return "as";
	}

	public void updateData() throws Exception
	{
		setName(operationData);
		if (name == null || name.length() == 0)
		        throw new Exception("as operator much follow by name");
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getOperationPositionPriority()
	{
		return GENERAL_POSITION_PROIRITY; 
	}
}
