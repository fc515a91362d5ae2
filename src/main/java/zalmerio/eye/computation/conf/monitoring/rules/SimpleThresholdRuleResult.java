/*
 * Carries a threshold rule's checked period and the weight it found; toString shows that weight as
 * the risk level.
 */
package zalmerio.eye.computation.conf.monitoring.rules;

import zalmerio.eye.computation.conf.monitoring.ComputationMonitorRuleResult;

/**
 * The result of a threshold rule: the period checked and the weight found.
 */
public class SimpleThresholdRuleResult extends ComputationMonitorRuleResult {

	protected long startTime;

	protected long endTime;

	/**
	 * Stays -1 when the results had no entry of the checked type.
	 */
	protected double weight = -1;

	public String getType() {
		return "SimpleThreshold";
	}

	public String toString() {
		return "Threshold rule - risk level: " + getWeight();
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}
}
