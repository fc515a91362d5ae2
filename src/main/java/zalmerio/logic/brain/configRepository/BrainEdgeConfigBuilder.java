/*
 * Persistence contract for inner and start edge paradigms. It has separate save, delete and
 * descriptor methods for each kind, plus removal of a single function edge.
 */
package zalmerio.logic.brain.configRepository;

import org.w3c.dom.Document;

import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.functions.NodeFunctionEdge;

/**
 * Stores the edge paradigms of the brain configuration.
 */
public interface BrainEdgeConfigBuilder {

	public void save(InnerEdgeParadigm edge);

	public void save(StartEdgeParadigm edge);

	public void deleteEdgeParadigm(InnerEdgeParadigm edge);

	public void deleteEdgeParadigm(StartEdgeParadigm edge);

	public void removeFunctionEdge(NodeFunctionEdge functionEdge);

	public Object getInnerEdgeParadigmDescriptor(Document doc, InnerEdgeParadigm edge);

	public Object getStartEdgeParadigmDescriptor(Document doc, StartEdgeParadigm edge);
}
