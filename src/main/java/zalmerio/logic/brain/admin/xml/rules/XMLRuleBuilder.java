/*
 * createRule makes the rule from the class named by ruleKey and copies the shared attributes onto
 * it. getElementForRule writes them back. The writer records its own runtime class as the builder
 * key, so XMLRulesBuilder later reads a subclass's element with that same subclass.
 */
package zalmerio.logic.brain.admin.xml.rules;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.rules.AbstractRule;

/**
 * Reads and writes a Rule element: the builder (ruleBuilderKey), the rule class (ruleKey), id,
 * name, description, rule type and rule group. Subclasses add what their kind of rule holds.
 */
public class XMLRuleBuilder {

	public static final String RULE_ELE = "Rule";
	public static final String RULE_BUILDER_KEY_ATT = "ruleBuilderKey";
	public static final String RULE_KEY_ATT = "ruleKey";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	public static final String RULE_TYPE_ATT = "ruleType";
	public static final String RULE_GROUP_ATT = "ruleGroup";
	public static final String SYSTEM_STATE_ATT = "systemState";

	/**
	 * The logger is named after the runtime class, so subclasses log under their own name.
	 */
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * @return the rule of the class named by ruleKey, or null when it cannot be made
	 */
	public AbstractRule createRule(Element elem) {
		Object obj = ClassResourceManager.createObject(elem.getAttribute(RULE_KEY_ATT));
		// Anything that is not an AbstractRule is logged, and callers such as XMLRulesBuilder drop
		// the null.
		if (!(obj instanceof AbstractRule)) {
			log.error("Failed to create rule " + elem.getAttribute(RULE_KEY_ATT));
			return null;
		}
		AbstractRule rule = (AbstractRule) obj;
		String id = elem.getAttribute(ID_ATT);
		// Empty id, type and group attributes leave the rule's own values in place. Name and
		// description are always set, with empty text given as their default.
		if (id.length() > 0) {
			rule.setId(id);
		}
		rule.setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		rule.setDescription(XMLUtil.getAttribute(elem, DESCRIPTION_ATT, ""));
		String type = elem.getAttribute(RULE_TYPE_ATT);
		if (type.length() > 0) {
			rule.setRuleType(type);
		}
		String group = elem.getAttribute(RULE_GROUP_ATT);
		if (group.length() > 0) {
			rule.setRuleGroup(group);
		}
		// The system state defaults to 0.
		rule.setSystemState(XMLUtil.getAttribute(elem, SYSTEM_STATE_ATT, 0));
		return rule;
	}

	/**
	 * @param doc the owner document; null makes a new one
	 */
	public Element getElementForRule(Document doc, AbstractRule rule) {
		try {
			if (doc == null) {
				doc = XMLUtil.buildXml();
			}
			Element elem = doc.createElement(RULE_ELE);
			// The runtime class is recorded, so XMLLifeCycleRuleBuilder writes its own name here.
			elem.setAttribute(RULE_BUILDER_KEY_ATT, getClass().getName());
			elem.setAttribute(RULE_KEY_ATT, rule.getClass().getName());
			if (rule.getId() != null) {
				elem.setAttribute(ID_ATT, rule.getId());
			}
			if (rule.getName() != null) {
				elem.setAttribute(NAME_ATT, rule.getName());
			}
			if (rule.getDescription() != null) {
				elem.setAttribute(DESCRIPTION_ATT, rule.getDescription());
			}
			if (rule.getRuleType() != null) {
				elem.setAttribute(RULE_TYPE_ATT, rule.getRuleType());
			}
			elem.setAttribute(RULE_GROUP_ATT, rule.getRuleGroup());
			elem.setAttribute(SYSTEM_STATE_ATT, String.valueOf(rule.getSystemState()));
			return elem;
		} catch (Exception e) {
			log.error("Failed to write rule " + rule, e);
			return null;
		}
	}
}
