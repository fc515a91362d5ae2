package zalmerio.logic.brain.admin.xml;

public class XMLConfigurationBuilder {
}
