/*
 * Subclasses supply createTask and may override initFromConf. init reads settings from a saved
 * task, update gives the definition an id made from the index, and createAggCaseTask stamps the
 * new task with that id and the case name. For that reason, update should run before
 * createAggCaseTask.
 */
package zalmerio.eye.reports.agg.admin;

/**
 * Edits one case of an aggregation report: it holds the case definition and the task saved for
 * it, and creates the task again when the report is built (see AggReportBuilder).
 */
public abstract class AggCaseBuilder
{
	protected AggCaseDefinition caseDef;
	protected AggCaseTask task;
	/* the position of the case among the report types; -1 when not placed yet */
	protected int index = -1;

	/**
	 * Reads the builder's settings from its saved task, if it has one.
	 */
	public void init()
	{
		if (task != null)
			initFromConf();
	}

	/**
	 * Hook that reads the settings of the saved task.
	 */
	public void initFromConf()
	{
	}

	/**
	 * Makes the definition ready to be saved (a case without an id gets one). False when the
	 * builder has no definition, and the case is then left out of the report.
	 */
	public boolean update()
	{
		if (caseDef == null)
			return false;
		// A null or empty id gets one made from the index.
		if (caseDef.getId() == null || caseDef.getId().length() == 0)
			caseDef.setId(createId());
		return true;
	}

	/**
	 * A new task for the case, named by the case id.
	 */
	public AggCaseTask createAggCaseTask()
	{
		AggCaseTask caseTask = createTask();
		// A null task from createTask is returned as is; without a definition, the task gets no
		// case id or name.
		if (caseTask != null && caseDef != null)
		{
			caseTask.setCaseId(caseDef.getId());
			caseTask.setName(caseDef.getName());
		}
		return caseTask;
	}

	protected abstract AggCaseTask createTask();

	protected String createId()
	{
		// Example: index 3 gives Case_3, while an unset index gives Case_-1, so set the index
		// before calling update.
		return "Case_" + String.valueOf(index);
	}

	public AggCaseDefinition getCaseDef()
	{
		return caseDef;
	}

	public void setCaseDef(AggCaseDefinition caseDef)
	{
		this.caseDef = caseDef;
	}

	public AggCaseTask getTask()
	{
		return task;
	}

	public void setTask(AggCaseTask task)
	{
		this.task = task;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
}
