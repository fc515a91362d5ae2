/*
 * Loads routine paradigms into a BrainConfigurationRepository from XML, taken either from an
 * element passed in or from a file named by the xmlFile attribute given to setConfiguration. Every
 * RoutineParadigms element found is scanned for RoutineParadigm children. Each child goes to a
 * builder instantiated from its routineBuilderKey attribute, and the results are pooled in a
 * HashSet. saveRoutine, saveNewFunction and the function-edge methods only assign generated ids
 * where one is missing. Descriptors for atomic routines are delegated to
 * XMLAtomicRoutineParadigmBuilder.
 */
package zalmerio.logic.brain.admin.xml.routine;

import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;

public class XMLRoutinesParadigmBuilder extends
		XMLConfigurationBuilder implements BrainRoutineConfigBuilder{

	
	
	public static final String ROUTINES_BUILDER_ELE = "RoutinesBuilder";
	public static final String XML_FILE_ATT = "xmlFile";
	
	
	public static final String ROUTINE_PARADIGMS_ELE = "RoutineParadigms";
	
	
	/**
	 * the xml file, relative to the root path, that contains the routine paradigms
	 */
	protected String filePath;
	
	public XMLRoutinesParadigmBuilder()
	{
		
	}
	
	public XMLRoutinesParadigmBuilder(String filePath)
	{
		this();
		this.filePath = filePath;
	}

	public Element getConfiguration(Document doc) {
		return null;
	}

	public void setConfiguration(Element elem) {
		filePath = elem.getAttribute(XML_FILE_ATT);
		// A missing, empty or whitespace-only xmlFile is normalised to null, so
		// createRoutinesParadigm() then returns null and loadConfiguration registers nothing.
		if (filePath!= null && filePath.trim().length() == 0)
			filePath = null;
	}

	public void loadConfiguration() {
		BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();	
		
		loadConfiguration(repository);
	}
	
	public void loadConfiguration(BrainConfigurationRepository repository)
	{	
		loadConfiguration(repository, null);		
	}
	
	public void loadConfiguration(BrainConfigurationRepository repository, Element elem)
	{	
		// A null elem falls back to the configured filePath; a null set means neither source was
		// available.
		HashSet set = createRoutinesParadigm(elem);
		RoutineParadigm[] routines = 	set == null ? null :
										(RoutineParadigm[]) set.toArray(new RoutineParadigm[set.size()]) ;
		
		if (routines != null)
		{
			for (int i = 0; i < routines.length; i++)
			{
				// Each paradigm is registered with the repository twice, first as a routine
				// paradigm and then as a vertex.
				repository.addRoutineParadigm(routines[i]);
				repository.addVertex(routines[i]);
				
				
			}
		}		
	}

	public void saveConfiguration() {

	}

	public HashSet createRoutinesParadigm()
	{
		return this.createRoutinesParadigm(null);
	}

	public HashSet createRoutinesParadigm(Element elem)
	{
		HashSet result =  new HashSet();
		
		
		// An element passed in takes priority; filePath is consulted only when elem is null.
		if (elem != null)
		{
			// getElementsByTagName matches RoutineParadigms at any depth below elem, and addAll
			// merges the results, so paradigms that are equal under equals appear once.
			NodeList nl = elem.getElementsByTagName(ROUTINE_PARADIGMS_ELE);
			Element e;
			for (int i = 0; i < nl.getLength(); i++)
			{
				e = (Element) nl.item(i);
				result.addAll(this.createRoutinesParadigmFromElement(e));
			}
			
			return result;		
		}
		else if (filePath != null)
		{
			// The path is a plain concatenation with no separator added, e.g. root "/opt/z/" plus
			// "routines.xml" gives "/opt/z/routines.xml", so filePath must match how the root
			// ends.
			Document doc = XMLUtil.parseXML(new StringBuilder().append(Configuration.ZALMERIO_ROOT_PATH).append(filePath).toString());
			Element docElem = doc.getDocumentElement();
			NodeList nl = docElem.getElementsByTagName(ROUTINE_PARADIGMS_ELE);
			Element e;
			for (int i = 0; i < nl.getLength(); i++)
			{
				e = (Element) nl.item(i);
				result.addAll(this.createRoutinesParadigmFromElement(e));
			}
			
			return result;
		}
			
		return null;
	}
	
	public HashSet createRoutinesParadigmFromElement(Element elem)
	{
		HashSet set = new HashSet();
		List l = XMLUtil.getChildsElementsByTagName(elem, XMLRoutineParadigmBuilder.ROUTINE_ELE);
		
		
		Element e = null;
		XMLRoutineParadigmBuilder builder = null;
		String className;
		for (int i = 0; i < l.size(); i++)
		{
			e = (Element) l.get(i);
			
			className = e.getAttribute(XMLRoutineParadigmBuilder.ROUTINE_BUILDER_KEY);
			if (className != null)
			{
				// The builder class is chosen per element, so a subclass of
				// XMLRoutineParadigmBuilder can read its own paradigms; a new builder instance is
				// created for each element.
				builder = (XMLRoutineParadigmBuilder) ClassResourceManager.createObject(className);
				set.add(builder.createRoutineParadigm(e));
			}
		}
		
		return set;
	}
	
	public void saveRoutine(AtomicRoutineParadigm routine) {
		
		// Existing non-empty ids are kept, so saving the same routine again does not change its
		// id.
		if (routine.getId() == null || routine.getId().length() == 0)
			routine.setId(this.generateId("routineParadigm"));
	}
	
	public void deleteRoutineParadigm(AtomicRoutineParadigm routine)
	{
			
	}
	
	public void saveFunctionEdges(NodeModelParadigm node)
	{
		try{
		NodeFunctionEdge[] funcEdges = node.getIncomingRoutineFunctionEdge();
		
		
		// Any exception, including one from a null edge array, is logged and stops processing of
		// the remaining edges.
		for (int i =0; i < funcEdges.length; i++)
			this.createNewFunctionEdge(funcEdges[i]);
		}
		catch (Exception e) {
			log.error(new StringBuilder("Failed to saveFunctionEdges for ").append(node).toString(), e);
		}
		
	}
	
	public void createNewFunctionEdge(NodeFunctionEdge functionEdge)
	{
		// The edge's function gets its id before the edge itself does.
		this.saveNewFunction(functionEdge.getFunction());
		if (functionEdge.getId() == null || functionEdge.getId().length() == 0)
			functionEdge.setId(this.generateId("functionEdge"));
	}
	
	public void saveNewFunction(Function func)
	{
		if (func.getId() == null || func.getId().length() == 0)
			func.setId(this.generateId("function"));
	}

	public Object getRoutineParadigmDescriptor(Document doc,
			AtomicRoutineParadigm routine) {
		// A new XMLAtomicRoutineParadigmBuilder is created on each call, and its element is
		// returned typed as Object.
		XMLAtomicRoutineParadigmBuilder builder = new XMLAtomicRoutineParadigmBuilder();
		return builder.getRoutineParadigmDescriptor(doc, routine);
	}
}
