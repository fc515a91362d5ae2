/*
 * A threshold rule result reported under the type "DefaultThreshold", the same string as
 * DefaultThresholdRule's rule type.
 */
package zalmerio.eye.computation.conf.monitoring.rules;

public class DefaultThresholdRuleResult extends SimpleThresholdRuleResult {

	public String getType() {
		return "DefaultThreshold";
	}

	public String toString() {
		return "Default threshold rule - risk level: " + getWeight();
	}
}
