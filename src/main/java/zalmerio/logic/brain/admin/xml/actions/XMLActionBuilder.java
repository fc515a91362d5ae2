package zalmerio.logic.brain.admin.xml.actions;

public class XMLActionBuilder extends zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder {
}
