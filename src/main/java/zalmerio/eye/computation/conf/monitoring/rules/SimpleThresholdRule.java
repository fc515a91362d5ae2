/*
 * Checks one weight of a computation results set against an integer threshold. getResult filters
 * the results by the threshold on the checked type, which is the default health type plus
 * "_Filter". It then reads that type's result. Subclasses change only the checked type and the
 * rule type, and the threshold round-trips through the threshold attribute.
 */
package zalmerio.eye.computation.conf.monitoring.rules;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationsResultFilter;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorRule;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorRuleResult;
import zalmerio.eye.util.XMLUtil;

/**
 * Met when the results hold events of at least the threshold risk level.
 */
public class SimpleThresholdRule extends ComputationMonitorRule {

	public static final String THRESHOLD_ATT = "threshold";
	public static final String SIMPLE_THRESHOLD_RULE_TYPE = "SimpleThreshold";

	protected int threshold = -1;

	public SimpleThresholdRule() {
	}

	public SimpleThresholdRule(int threshold) {
		setThreshold(threshold);
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public String getRuleType() {
		return SIMPLE_THRESHOLD_RULE_TYPE;
	}

	/**
	 * @return the result type (health type + suffix) whose weight the rule checks
	 */
	protected String getCheckedType() {
		return ComputationConfiguration.getInstance().getDefaultHealthType() + "_" + "Filter";
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(THRESHOLD_ATT, String.valueOf(getThreshold()));
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// A missing attribute gives -1, under which any checked weight of -1 or more meets the
		// rule.
		setThreshold(XMLUtil.getAttribute(elem, THRESHOLD_ATT, -1));
	}

	public ComputationMonitorRuleResult getResult(ComputationResults results) {
		if (results == null)
			return null;
		String checkedType = getCheckedType();
		ComputationsResultFilter f = new ComputationsResultFilter();
		HashMap thresholds = new HashMap();
		thresholds.put(checkedType, String.valueOf(getThreshold()));
		f.setThresholds(thresholds);
		// When filtering leaves nothing (null), the rule gives no result, and the verifier then
		// ignores the rule for these results.
		results = results.getResultsByFilter(f);
		if (results == null)
			return null;
		// Created by rule type and cast, so every rule type used here must map to a
		// SimpleThresholdRuleResult.
		SimpleThresholdRuleResult ruleResult = (SimpleThresholdRuleResult) ComputationMonitorRuleResult.createRuleResultByType(getRuleType());
		ruleResult.setStartTime(results.getStartTime());
		ruleResult.setEndTime(results.getEndTime());
		ComputationResult checked = results.getResultByType(checkedType);
		// Without a result of the checked type, the weight stays -1 and the met flag stays as
		// created. Example: with threshold 7, weight 8 meets the rule and weight 6.5 does not.
		if (checked != null) {
			ruleResult.setWeight(checked.getWeight());
			ruleResult.setRuleMet(checked.getWeight() >= getThreshold());
		}
		return ruleResult;
	}
}
