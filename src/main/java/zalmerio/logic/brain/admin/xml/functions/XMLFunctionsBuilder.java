/*
 * Builds the function and function-edge objects of a configuration and writes an edge back as XML.
 * Each Function element is handed to the builder class it names. Each FunctionEdge is then
 * resolved against the repository, so it only loads if the functions it names were added earlier
 * in the same call or before it. getFunctionEdgeElement writes the same attributes that
 * createFunctionEdge reads, with the same type default.
 */
package zalmerio.logic.brain.admin.xml.functions;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.NodeFunctionEdge;

/**
 * Loads the functions (Function elements under Functions) and the function edges (FunctionEdge
 * elements under FunctionEdges) found in an element into the repository, and links each function
 * edge to its two paradigms. The paradigms must be loaded first.
 */
public class XMLFunctionsBuilder extends XMLConfigurationBuilder {

	public static final String FUNCTIONS_ELE = "Functions";
	public static final String FUNCTION_EDGES_ELE = "FunctionEdges";
	public static final String FUNCTION_EDGE_ELE = "FunctionEdge";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	public static final String TYPE_ATT = "type";
	public static final String TRANSACTION_ID_ATT = "transactionParadigmId";
	public static final String SOURCE_ID_ATT = "sourceId";
	public static final String TARGET_ID_ATT = "targetId";
	public static final String FUNCTION_ID_ATT = "functionId";

	public void loadConfiguration(BrainConfigurationRepository repository, Element elem) {
		if (elem == null) {
			return;
		}
		List containers = XMLUtil.getElementsByTagName(elem, FUNCTIONS_ELE);
		for (int i = 0; i < containers.size(); i++) {
			List list = XMLUtil.getChildsElementsByTagName((Element) containers.get(i), XMLFunctionBuilder.FUNCTION_ELE);
			for (int j = 0; j < list.size(); j++) {
				Function func = createFunction((Element) list.get(j));
				// A function that failed to build or has no id is dropped, because edges later
				// find their function in the repository by id.
				if (func != null && func.getId() != null) {
					repository.addFunction(func);
				}
			}
		}
		// Edges come second because createFunctionEdge looks up their functions in the repository
		// filled by the loop above.
		containers = XMLUtil.getElementsByTagName(elem, FUNCTION_EDGES_ELE);
		for (int i = 0; i < containers.size(); i++) {
			List list = XMLUtil.getChildsElementsByTagName((Element) containers.get(i), FUNCTION_EDGE_ELE);
			for (int j = 0; j < list.size(); j++) {
				NodeFunctionEdge edge = createFunctionEdge(repository, (Element) list.get(j));
				if (edge != null) {
					repository.addRoutineFunctionEdge(edge);
					// Besides the repository entry, the edge is added as outgoing on its source
					// and as incoming on its target.
					edge.getSourceParadigm().addOutgoingRoutineFunctionEdge(edge);
					edge.getTargetParadigm().addIncomingRoutineFunctionEdge(edge);
				}
			}
		}
	}

	public Function createFunction(Element e) {
		// The builder class comes from the function builder key attribute, with XMLFunctionBuilder
		// as the default. When the key yields no XMLFunctionBuilder, a plain one is used instead.
		Object builder = ClassResourceManager.createObject(XMLUtil.getAttribute(e,
				XMLFunctionBuilder.FUNCTION_BUILDER_KEY_ATT, XMLFunctionBuilder.class.getName()));
		if (!(builder instanceof XMLFunctionBuilder)) {
			builder = new XMLFunctionBuilder();
		}
		return ((XMLFunctionBuilder) builder).createFunction(e);
	}

	/**
	 * @return the edge, or null when its id, paradigms or function are not found
	 */
	public NodeFunctionEdge createFunctionEdge(BrainConfigurationRepository repository, Element e) {
		// The type, routineToRoutine when absent, picks how both paradigms are looked up and which
		// edge class getFunctionEdgeByType makes.
		String type = XMLUtil.getAttribute(e, TYPE_ATT, "routineToRoutine");
		NodeModelParadigm source = repository.getSourceParadigmByTypeAndId(type, e.getAttribute(SOURCE_ID_ATT));
		NodeModelParadigm target = repository.getTargetParadigmByTypeAndId(type, e.getAttribute(TARGET_ID_ATT));
		Function func = repository.getFunction(e.getAttribute(FUNCTION_ID_ATT));
		String id = e.getAttribute(ID_ATT);
		// A failed lookup is logged, and loadConfiguration skips the null.
		if (id.length() == 0 || source == null || target == null || func == null) {
			log.error("Function edge " + id + " is missing its paradigms or function");
			return null;
		}
		NodeFunctionEdge edge = NodeFunctionEdge.getFunctionEdgeByType(type);
		edge.setType(type);
		edge.setId(id);
		// Without a name attribute, the name is built from the paradigm names: source Login and
		// target Checkout give Login->Checkout.
		edge.setName(XMLUtil.getAttribute(e, NAME_ATT, source.getName() + "->" + target.getName()));
		edge.setDescription(XMLUtil.getAttribute(e, DESCRIPTION_ATT, ""));
		// The transaction paradigm id falls back to the target paradigm's.
		edge.setTransactionParadigmId(XMLUtil.getAttribute(e, TRANSACTION_ID_ATT, target.getTransactionParadigmId()));
		edge.setSourceParadigm(source);
		edge.setTargetParadigm(target);
		edge.setFunction(func);
		return edge;
	}

	public Element getFunctionEdgeElement(Document doc, NodeFunctionEdge edge) {
		Element e = doc.createElement(FUNCTION_EDGE_ELE);
		e.setAttribute(ID_ATT, edge.getId());
		if (edge.getName() != null) {
			e.setAttribute(NAME_ATT, edge.getName());
		}
		if (edge.getDescription() != null) {
			e.setAttribute(DESCRIPTION_ATT, edge.getDescription());
		}
		// A null type is written as routineToRoutine, the same default createFunctionEdge reads,
		// so the edge reloads with that type.
		e.setAttribute(TYPE_ATT, edge.getType() == null ? "routineToRoutine" : edge.getType());
		if (edge.getTransactionParadigmId() != null) {
			e.setAttribute(TRANSACTION_ID_ATT, edge.getTransactionParadigmId());
		}
		e.setAttribute(SOURCE_ID_ATT, edge.getSourceParadigm().getId());
		e.setAttribute(TARGET_ID_ATT, edge.getTargetParadigm().getId());
		if (edge.getFunction() != null) {
			e.setAttribute(FUNCTION_ID_ATT, edge.getFunction().getId());
		}
		return e;
	}
}
