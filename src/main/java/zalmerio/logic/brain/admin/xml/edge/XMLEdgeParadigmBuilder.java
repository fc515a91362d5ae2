package zalmerio.logic.brain.admin.xml.edge;

public abstract class XMLEdgeParadigmBuilder extends zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder {
}
