/*
 * A system audit event for log work that adds nothing to SystemAuditEvent: both constructors pass
 * their arguments straight to it.
 */
package zalmerio.eye.audit.event;

import zalmerio.eye.site.UserContext;

/**
 * A system audit event about logs and their data (computation, indexing, maintenance).
 */
public class LogSystemAuditEvent extends SystemAuditEvent
{
	public LogSystemAuditEvent()
	{
		super();
	}

	public LogSystemAuditEvent(int level, UserContext userContext, String type, String action, String context, String message)
	{
		super(level, userContext, type, action, context, message);
	}
}
