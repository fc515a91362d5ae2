/*
 * Holds the field values of one work flow execution in a FieldMapper chained to the parent
 * runtime's mapper, so nested task runs read inherited values. dispose releases only this level's
 * mapper and unlinks the parent.
 */
package zalmerio.eye.workflow;

import zalmerio.eye.workflow.helpers.FieldMapper;

/**
 * The field values of one execution of work flow tasks. A nested runtime (a flow's children) sees
 * the values of its parent; the values it sets itself go when it is disposed.
 */
public class WorkFlowContextRuntime
{
	protected WorkFlowContextRuntime parent;

	protected FieldMapper fieldMapper;

	public WorkFlowContextRuntime()
	{
		this(null);
	}

	public WorkFlowContextRuntime(WorkFlowContextRuntime parent)
	{
		this.parent = parent;
		// A root runtime passes null here, which gives a mapper with no parent chain.
		fieldMapper = new FieldMapper(parent == null ? null : parent.getFieldMapper());
	}

	public WorkFlowContextRuntime getParent()
	{
		return parent;
	}

	public FieldMapper getFieldMapper()
	{
		return fieldMapper;
	}

	/**
	 * Clears this runtime's own values; the parent's are kept
	 */
	public void dispose()
	{
		if (fieldMapper != null)
			fieldMapper.dispose();
		parent = null;
	}
}
