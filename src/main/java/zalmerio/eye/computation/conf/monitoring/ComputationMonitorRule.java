/*
 * Abstract base for monitoring rules: a subclass names its rule type and evaluates
 * ComputationResults into a ComputationMonitorRuleResult. A static registry maps short type keys
 * to fully qualified rule class names, and createRuleByType instantiates one through Configurator.
 * getConfiguration writes a MonitoringRule XML element, and setConfiguration is an empty hook for
 * subclasses to read settings back.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.util.Configurator;

public abstract class ComputationMonitorRule
{
	public static final String MONITORING_RULE_TAG = "MonitoringRule";
	public static final String CLASS_KEY_ATT = "classKey";

	/**
	 * Built once when the class initializes, from the configured default health type; a type
	 * "Risk" yields "Risk_Filter".
	 */
	public static String riskFilterType = ComputationConfiguration.getInstance().getDefaultHealthType() + "_" + "Filter";
	public static String riskContentType = ComputationConfiguration.getInstance().getDefaultHealthType() + "_" + "knowledge";

	/**
	 * Keys are the short type names accepted by createRuleByType, and values are the class names
	 * passed to Configurator.
	 */
	protected static HashMap ruleClasses = new HashMap();

	static
	{
		ruleClasses.put("SimpleThreshold", "zalmerio.eye.computation.conf.monitoring.rules.SimpleThresholdRule");
		ruleClasses.put("Knowledge", "zalmerio.eye.computation.conf.monitoring.rules.KnowledgeRule");
		ruleClasses.put("ThresholdCount", "zalmerio.eye.computation.conf.monitoring.rules.ThresholdCountRule");
		ruleClasses.put("DefaultThreshold", "zalmerio.eye.computation.conf.monitoring.rules.DefaultThresholdRule");
	}

	public ComputationMonitorRule ()
	{

	}

	public abstract String getRuleType ();

	public abstract ComputationMonitorRuleResult getResult (ComputationResults stats);

	public void setConfiguration (Element elem)
	{

	}

	public Element getConfiguration (Document doc)
	{
		Element elem = doc.createElement(MONITORING_RULE_TAG);
		// Stores the runtime subclass's fully qualified name, not the short key used in
		// ruleClasses.
		elem.setAttribute(CLASS_KEY_ATT, getClass().getName());
		return elem;
	}

	public static ComputationMonitorRule createRuleByType (String type)
	{
		// Returns null for a null type or an unregistered key; "Knowledge", for example, resolves
		// to the KnowledgeRule class name.
		if (type == null)
		{
			return null;
		}
		String clsName = (String) ruleClasses.get(type);
		if (clsName == null)
		{
			return null;
		}
		ComputationMonitorRule rule =
				 (ComputationMonitorRule) Configurator.createInstance(clsName);
		return rule;
	}
	
	
	
}
