/*
 * Names the attributes an edge paradigm element uses for its builder key and its edge key, and
 * adds nothing else to the shared XML builder base.
 */
package zalmerio.logic.brain.admin.xml.edge;

import zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder;

/**
 * Base of the builders of one edge paradigm element.
 */
public abstract class XMLEdgeParadigmBuilder extends XMLConfigurationBuilder {

	public static final String EDGE_BUILDER_KEY = "edgeBuilderKey";
	public static final String EDGE_KEY = "edgeKey";
}
