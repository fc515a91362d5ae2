package zalmerio.logic.brain.admin.xml.functions;

public class XMLFunctionsBuilder extends zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder {
}
