package zalmerio.logic.brain.admin.xml.rules;

public class XMLRuleBuilder extends zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder {
}
