/*
 * Checks the same weight as SimpleThresholdRule under its own rule type. Because addRule keeps one
 * rule per type, a verifier can hold both rules at once.
 */
package zalmerio.eye.computation.conf.monitoring.rules;

/**
 * The dashboard alert's rule: met when events of at least the threshold risk level occurred.
 */
public class DefaultThresholdRule extends SimpleThresholdRule {

	public static final String DEFAULT_THRESHOLD_RULE_TYPE = "DefaultThreshold";

	public DefaultThresholdRule() {
	}

	public DefaultThresholdRule(int threshold) {
		super(threshold);
	}

	public String getRuleType() {
		return DEFAULT_THRESHOLD_RULE_TYPE;
	}
}
