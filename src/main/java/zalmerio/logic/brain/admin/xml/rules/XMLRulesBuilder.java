package zalmerio.logic.brain.admin.xml.rules;

public class XMLRulesBuilder extends zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder {
}
