/*
 * Gives every support entry of the transactions engine the exists flag set to true from
 * construction; each subclass supplies its own tag.
 */
package zalmerio.support.logic;

import zalmerio.support.SupportInfo;

/**
 * Support information about an entity of the transactions engine (workspace, data session,
 * transaction...). Each kind names its own XML tag.
 */
public abstract class LogicInfo extends SupportInfo
{
	private static final long serialVersionUID = 1L;

	public LogicInfo()
	{
		super();
		this.exists = true;
	}
}
