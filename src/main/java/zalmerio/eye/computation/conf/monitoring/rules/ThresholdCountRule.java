/*
 * Rule that keeps only the computation results passing its threshold and reports whether their
 * total reaches a minimum count. It writes and reads its settings as a DOM element: the superclass
 * attributes plus a count attribute.
 */
package zalmerio.eye.computation.conf.monitoring.rules;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationsResultFilter;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorRuleResult;
import zalmerio.eye.util.XMLUtil;

public class ThresholdCountRule extends SimpleThresholdRule{
	public static final String COUNT_ATT = "count";
	public static final String THRESHOLD_COUNT_RULE_TYPE = "ThresholdCount";
	
	/**
	 * Minimum filtered total for the rule to be met; with 1, a single matching result is enough.
	 */
	protected int count = 1;
	
	public ThresholdCountRule (){
		
	}
	
	public ThresholdCountRule (int threshold, int count){
		super(threshold);
		setCount(count);
	}
	
	
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	
	@Override
	public String getRuleType() {
		return THRESHOLD_COUNT_RULE_TYPE;
	}


	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(COUNT_ATT, String.valueOf(getCount()));
		return elem;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// A missing count attribute falls back to 1, the same as the field default.
		setCount(XMLUtil.getAttribute(elem, COUNT_ATT, 1));
	}

	@SuppressWarnings("rawtypes")
	public ComputationMonitorRuleResult getResult(ComputationResults results) {
		
		if (results == null)
			return null;
		
		ComputationsResultFilter f = new ComputationsResultFilter();

		HashMap thresholds = new HashMap();
		// The threshold map key is the configured default health type plus "_Filter", and the same
		// key later finds the filter's own result.
		String riskFilterType = ComputationConfiguration.getInstance().getDefaultHealthType() + "_" + "Filter";
		thresholds.put(riskFilterType, String.valueOf(this.getThreshold()));
		
		f.setThresholds(thresholds);
		// The reference now points to the filtered subset, so the times and total below describe
		// only results that passed the threshold.
		results = results.getResultsByFilter(f);
	
		if (results == null)
			return null;
		
		
		// The cast works only if the factory returns a ThresholdCountRuleResult for this rule
		// type.
		ThresholdCountRuleResult ruleResult = 
			(ThresholdCountRuleResult) ComputationMonitorRuleResult.createRuleResultByType(getRuleType());
		
		ruleResult.setStartTime(results.getStartTime());
		ruleResult.setEndTime(results.getEndTime());
		
		ComputationResult filterResult = results.getResultByType(riskFilterType);
		
		// With no result under the filter key, the rule result is returned with only its start and
		// end times set.
		if (filterResult != null){
			ruleResult.setWeight(filterResult.getWeight());
			// Example: count 3 and a filtered total of 5 gives ruleMet true; a total of 2 gives
			// false.
			ruleResult.setRuleMet(results.getTotal() >= getCount());
			// The total is narrowed to int for the stored count.
			ruleResult.setCount((int)results.getTotal());
		}
		
		return ruleResult;
	}

}
