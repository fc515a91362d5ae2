/*
 * Each rule element picks its builder by ruleBuilderKey, so rules written by a subclass builder
 * come back through that subclass. Every Rules container found in the element is read, one Rule
 * child at a time.
 */
package zalmerio.logic.brain.admin.xml.rules;

import java.util.List;

import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder;
import zalmerio.logic.rules.AbstractRule;

/**
 * Loads the rules (Rule elements under Rules) found in an element into the repository; each
 * element names its builder by ruleBuilderKey.
 */
public class XMLRulesBuilder extends XMLConfigurationBuilder {

	public static final String RULES_ELE = "Rules";

	public void loadConfiguration(BrainConfigurationRepository repository, Element elem) {
		if (elem == null) {
			return;
		}
		List containers = XMLUtil.getElementsByTagName(elem, RULES_ELE);
		for (int i = 0; i < containers.size(); i++) {
			List list = XMLUtil.getChildsElementsByTagName((Element) containers.get(i), XMLRuleBuilder.RULE_ELE);
			for (int j = 0; j < list.size(); j++) {
				Element e = (Element) list.get(j);
				Object builder = ClassResourceManager.createObject(XMLUtil.getAttribute(e,
						XMLRuleBuilder.RULE_BUILDER_KEY_ATT, XMLRuleBuilder.class.getName()));
				// A key that yields no XMLRuleBuilder falls back to the base builder, so the
				// shared attributes still load.
				if (!(builder instanceof XMLRuleBuilder)) {
					builder = new XMLRuleBuilder();
				}
				AbstractRule rule = ((XMLRuleBuilder) builder).createRule(e);
				// Rules that could not be made, or that carry no id, are not added.
				if (rule != null && rule.getId() != null) {
					repository.addRule(rule);
				}
			}
		}
	}
}
