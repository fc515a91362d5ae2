package zalmerio.logic.brain.admin.xml.functions;

public class XMLFunctionBuilder extends zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder {
}
