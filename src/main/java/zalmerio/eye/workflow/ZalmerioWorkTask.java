/*
 * Executable work flow unit: it reports the "task" type and runs against the runtime that carries
 * the field values of that execution.
 */
package zalmerio.eye.workflow;

/**
 * A unit of a work flow that can be executed, with the runtime (field values) of the execution.
 */
public abstract class ZalmerioWorkTask extends ZalmerioWorkTag
{
	/** work flow type of units that can be executed */
	public static final String TASK_TYPE = "task";

	public String getWorkFlowType()
	{
		return TASK_TYPE;
	}

	public abstract void execute(WorkFlowContextRuntime runtime) throws Exception;
}
