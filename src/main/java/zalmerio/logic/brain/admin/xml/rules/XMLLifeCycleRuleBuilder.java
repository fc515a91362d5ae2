/*
 * Adds a lifeCycle attribute for LifeCycleRule instances on read and write. A missing attribute
 * reads as 0.
 */
package zalmerio.logic.brain.admin.xml.rules;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.LifeCycleRule;

/**
 * A life cycle rule element also holds the life cycle, in milliseconds.
 */
public class XMLLifeCycleRuleBuilder extends XMLRuleBuilder {

	public static final String LIFE_CYCLE_ATT = "lifeCycle";

	public AbstractRule createRule(Element elem) {
		AbstractRule rule = super.createRule(elem);
		if (rule instanceof LifeCycleRule) {
			((LifeCycleRule) rule).setLifeCycle(XMLUtil.getAttribute(elem, LIFE_CYCLE_ATT, 0L));
		}
		return rule;
	}

	public Element getElementForRule(Document doc, AbstractRule rule) {
		// Java chooses overloads at compile time. This cast sends a LifeCycleRule held as an
		// AbstractRule to the overload that writes lifeCycle.
		if (rule instanceof LifeCycleRule) {
			return getElementForRule(doc, (LifeCycleRule) rule);
		}
		return super.getElementForRule(doc, rule);
	}

	public Element getElementForRule(Document doc, LifeCycleRule rule) {
		// This calls the parent's AbstractRule version, not this class's, so it does not recurse.
		Element elem = super.getElementForRule(doc, rule);
		if (elem != null) {
			elem.setAttribute(LIFE_CYCLE_ATT, String.valueOf(rule.getLifeCycle()));
		}
		return elem;
	}
}
