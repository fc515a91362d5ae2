/*
 * Holds three independent tri-state criteria, all starting at ANY, which other classes read
 * through the getters to decide which execution results pass; the named integrity setters are
 * shortcuts that store WITH or WITHOUT.
 */
package zalmerio.eye.reports;

/**
 * Selects execution results (see ExecutionResult.complies). For each criterion 0 means any, 1 only
 * results without the flag and 2 only results with it.
 */
public class ExecutionQuery
{
	/**
	 * All three criteria share these values; the plain setters store any int without checking it
	 * against them.
	 */
	public static final int ANY = 0;
	public static final int WITHOUT = 1;
	public static final int WITH = 2;

	/* 2 - dirty data only, 1 - clean data only */
	protected int dataIntegrity = ANY;
	/* 2 - empty results only, 1 - results with data only */
	protected int dataAvailability = ANY;
	/* 2 - manual executions only, 1 - scheduled executions only */
	protected int executionType = ANY;

	public int getDataIntegrity()
	{
		return dataIntegrity;
	}

	public void setDataIntegrity(int dataIntegrity)
	{
		this.dataIntegrity = dataIntegrity;
	}

	public void setDirtyDataOnly()
	{
		dataIntegrity = WITH;
	}

	public void setNonDirtyDataOnly()
	{
		dataIntegrity = WITHOUT;
	}

	public int getDataAvailability()
	{
		return dataAvailability;
	}

	public void setDataAvailability(int dataAvailability)
	{
		this.dataAvailability = dataAvailability;
	}

	public int getExecutionType()
	{
		return executionType;
	}

	public void setExecutionType(int executionType)
	{
		this.executionType = executionType;
	}
}
