/*
 * Base of the rules in the time group; each subclass decides when it is next due for an entity.
 */
package zalmerio.logic.rules;

import zalmerio.logic.common.RuntimeInstance;

/**
 * A rule driven by time: the timer asks it when it should run next for an entity.
 */
public abstract class TimeRule extends AbstractRule {

	public static final String TIME_RULE_GROUP = "timeGroup";

	public TimeRule() {
		// Sets the group so every subclass belongs to the time group.
		ruleGroup = TIME_RULE_GROUP;
	}

	/**
	 * @return milliseconds from time until the rule should run for the entity; negative or zero when
	 *         it is due
	 */
	public abstract long calculateNextActivationInterval(RuntimeInstance entity, long time);
}
