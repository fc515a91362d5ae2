/*
 * Base type for the outcome of a monitoring rule, holding a ruleMet flag that starts false. It
 * keeps a static registry parallel to the one in ComputationMonitorRule, and
 * createRuleResultByType instantiates the result class for a short type key through Configurator.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.util.HashMap;

import zalmerio.eye.util.Configurator;

public abstract class ComputationMonitorRuleResult
{
	
	/**
	 * Uses the same four keys as ComputationMonitorRule's map, each pointing to the matching
	 * result class.
	 */
	protected static HashMap ruleResultClasses = new HashMap();

	static
	{
		ruleResultClasses.put("SimpleThreshold", "zalmerio.eye.computation.conf.monitoring.rules.SimpleThresholdRuleResult");
		ruleResultClasses.put("Knowledge", "zalmerio.eye.computation.conf.monitoring.rules.KnowledgeRuleResult");
		ruleResultClasses.put("ThresholdCount", "zalmerio.eye.computation.conf.monitoring.rules.ThresholdCountRuleResult");
		ruleResultClasses.put("DefaultThreshold", "zalmerio.eye.computation.conf.monitoring.rules.DefaultThresholdRuleResult");
	}

	
	
	public ComputationMonitorRuleResult ()
	{

	}

	public abstract String getType ();

	/**
	 * Stays false until a subclass or caller sets it.
	 */
	protected boolean ruleMet = false;
	
	
	
	public boolean isRuleMet ()
	{
		return ruleMet;
	}

	public void setRuleMet (boolean ruleMet)
	{
		this.ruleMet = ruleMet;
	}

	public static ComputationMonitorRuleResult createRuleResultByType(String type)
	{
		// Returns null for a null type or unknown key; otherwise the Configurator instance is cast
		// to this base type.
		if (type == null)
		{
			return null;
		}
		String clsName = (String) ruleResultClasses.get(type);
		if (clsName == null)
		{
			return null;
		}
		ComputationMonitorRuleResult rule =
				 (ComputationMonitorRuleResult) Configurator.createInstance(clsName);
		return rule;
	}
	
	

}
