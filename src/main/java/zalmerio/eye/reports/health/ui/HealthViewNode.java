/*
 * Identifies a node of the health view tree by id, display name and type, fixed at construction
 * since there are no setters. A shallow clone is enough because the three fields are immutable
 * strings.
 */
package zalmerio.eye.reports.health.ui;

import java.io.Serializable;

/**
 * A node of the health view tree (an application, module, log, host, subject, ...): its id, name
 * and type.
 */
public class HealthViewNode implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	protected String type;

	public HealthViewNode(String id, String name, String type)
	{
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public String toString()
	{
		// Prints type:id (name), for example log:42 (web).
		return type + ":" + id + " (" + name + ")";
	}
}
