/*
 * Result of a threshold count rule, holding the number of matching events beside the minimum risk
 * weight inherited from the threshold result.
 */
package zalmerio.eye.computation.conf.monitoring.rules;

public class ThresholdCountRuleResult extends SimpleThresholdRuleResult{
	protected int count = 1;
	
	public String getType (){
		return "ThresholdCount";
	}
	

	/**
	 * Reads as a total of the count's events at a minimum risk level of the weight.
	 */
	public String toString (){
		return "Threshold count rule - total of " + getCount() + 
		" predefined events with a minimum risk level of " + getWeight();
	}
	
	public int getCount() {
		return count;
	}


	public void setCount(int count) {
		this.count = count;
	}

	
}
