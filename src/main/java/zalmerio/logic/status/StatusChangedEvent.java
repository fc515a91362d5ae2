/*
 * Holds the old and new status of one entity (contextSource) in one status dimension (statusType),
 * alongside the EventObject source that raised it. The fields are set only in the constructor
 * here.
 */
package zalmerio.logic.status;

import java.util.EventObject;

/**
 * Fired by a status logic when the status of an entity (the context source) changes in one
 * status dimension (the status type).
 */
public class StatusChangedEvent extends EventObject {

	private static final long serialVersionUID = 3379105012254811367L;

	protected Status oldStatus;
	protected Status newStatus;
	protected Object contextSource;
	protected String statusType;

	public StatusChangedEvent(Object source, Status oldStatus, Status newStatus, Object contextSource,
			String statusType) {
		// EventObject throws IllegalArgumentException for a null source, so this event always has
		// one.
		super(source);
		this.oldStatus = oldStatus;
		this.newStatus = newStatus;
		this.contextSource = contextSource;
		this.statusType = statusType;
	}

	public Status getOldStatus() {
		return oldStatus;
	}

	public Status getNewStatus() {
		return newStatus;
	}

	public Object getContextSource() {
		return contextSource;
	}

	public String getStatusType() {
		return statusType;
	}
}
