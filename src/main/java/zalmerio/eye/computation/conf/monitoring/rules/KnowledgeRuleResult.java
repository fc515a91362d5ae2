/*
 * Result of a Knowledge rule, adding a confidence level to the threshold result's weight and a
 * type name of "Knowledge".
 */
package zalmerio.eye.computation.conf.monitoring.rules;

public class KnowledgeRuleResult extends SimpleThresholdRuleResult{
	/**
	 * Holds -1 until setConfidenceLevel is called.
	 */
	protected int confidenceLevel = -1;

	public String getType (){
		return "Knowledge";
	}

	public String toString (){
		return "Content rule - risk level for content events: " + getWeight();
	}

	public int getConfidenceLevel() {
	
		return confidenceLevel;
	}

	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	
}
