/*
 * Event carrying a rule's result, with the rule as the event source.
 */
package zalmerio.logic.rules;

import java.util.EventObject;

/**
 * Fired by a rule (the source) after it was executed; the result tells on which entity and with
 * which status.
 */
public class RuleEvent extends EventObject {

	private static final long serialVersionUID = 2130262658425327262L;

	protected RuleResult result;

	public RuleEvent(Object source) {
		super(source);
	}

	public RuleResult getResult() {
		return result;
	}

	public void setResult(RuleResult result) {
		this.result = result;
	}

	public Rule getRule() {
		// A source of any other kind gives null rather than a cast error.
		return getSource() instanceof Rule ? (Rule) getSource() : null;
	}
}
