/*
 * Reuses the threshold check of SimpleThresholdRule under the Knowledge rule type. It reads the
 * result of type "<default health type>_knowledge" instead of the "_Filter" one.
 */
package zalmerio.eye.computation.conf.monitoring.rules;

import zalmerio.eye.computation.conf.ComputationConfiguration;

/**
 * Met when content (knowledge) events of at least the threshold risk level occurred.
 */
public class KnowledgeRule extends SimpleThresholdRule {

	public static final String KNOWLEDGE_RULE_TYPE = "Knowledge";

	public KnowledgeRule() {
	}

	public KnowledgeRule(int threshold) {
		super(threshold);
	}

	public String getRuleType() {
		return KNOWLEDGE_RULE_TYPE;
	}

	protected String getCheckedType() {
		return ComputationConfiguration.getInstance().getDefaultHealthType() + "_" + "knowledge";
	}
}
