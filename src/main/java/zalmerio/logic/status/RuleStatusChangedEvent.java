/*
 * Status change event that also carries the rule event behind it, so listeners can tell
 * rule-driven changes from changes recomputed after new data.
 */
package zalmerio.logic.status;

import zalmerio.logic.rules.RuleEvent;

/**
 * A status change caused by the execution of a rule.
 */
public class RuleStatusChangedEvent extends StatusChangedEvent {

	private static final long serialVersionUID = -4128861153000719125L;

	protected RuleEvent ruleEventCause;

	public RuleStatusChangedEvent(Object source, Status oldStatus, Status newStatus, Object contextSource,
			String statusType, RuleEvent cause) {
		super(source, oldStatus, newStatus, contextSource, statusType);
		// The cause is stored as given, with no null check.
		this.ruleEventCause = cause;
	}

	public RuleEvent getRuleEventCause() {
		return ruleEventCause;
	}
}
