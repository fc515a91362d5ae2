/*
 * Shared helper for time alert builders: getLifeCycle follows a rule status event to the rule that
 * caused it and reads that rule's life cycle.
 */
package zalmerio.logic.alert.adapters;

import zalmerio.logic.alert.AlertAdapter;
import zalmerio.logic.rules.LifeCycleRule;
import zalmerio.logic.status.RuleStatusChangedEvent;
import zalmerio.logic.status.StatusChangedEvent;

/**
 * Base of the builders of life cycle alerts, which are raised by a time rule.
 */
public abstract class TimeAlertAdapter extends AlertAdapter {

	/**
	 * @return the life cycle of the time rule that caused the event, 0 when no such rule did
	 */
	protected long getLifeCycle(StatusChangedEvent event) {
		// Example: a RuleStatusChangedEvent caused by a LifeCycleRule with life cycle 30000 gives
		// 30000; a plain status event, a missing cause or another kind of rule gives 0.
		if (!(event instanceof RuleStatusChangedEvent)) {
			return 0;
		}
		RuleStatusChangedEvent ruleEvent = (RuleStatusChangedEvent) event;
		if (ruleEvent.getRuleEventCause() == null) {
			return 0;
		}
		Object source = ruleEvent.getRuleEventCause().getSource();
		return source instanceof LifeCycleRule ? ((LifeCycleRule) source).getLifeCycle() : 0;
	}
}
