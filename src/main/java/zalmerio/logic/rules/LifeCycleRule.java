/*
 * Adds a life cycle length, zero until set, to the time rules; the rule itself computes nothing
 * here.
 */
package zalmerio.logic.rules;

/**
 * A time rule that fires once an entity has lived longer than its life cycle (milliseconds).
 */
public abstract class LifeCycleRule extends TimeRule {

	protected long lifeCycle = 0;

	public long getLifeCycle() {
		return lifeCycle;
	}

	public void setLifeCycle(long lifeCycle) {
		this.lifeCycle = lifeCycle;
	}
}
