package zalmerio.logic.brain.admin.xml.rules;

public class XMLLifeCycleRuleBuilder extends zalmerio.logic.brain.admin.xml.rules.XMLRuleBuilder {
}
