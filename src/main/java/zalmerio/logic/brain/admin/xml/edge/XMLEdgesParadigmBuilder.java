/*
 * Loads edge paradigms from XML into a BrainConfigurationRepository. The XML comes either from an
 * element passed to loadConfiguration or from the file named by the xmlFile attribute given to
 * setConfiguration. In each Edges element found, TranRoutineEdge children are built and registered
 * before RoutineEdge children. Each child names, in its edgeBuilderKey attribute, the builder
 * class that ClassResourceManager instantiates to turn it into a StartEdgeParadigm or
 * InnerEdgeParadigm, and every built edge is handed to the repository's addEdgeToMap and addEdge.
 * The save methods only assign missing ids, and the descriptor methods delegate XML output to new
 * per-type builders.
 */
package zalmerio.logic.brain.admin.xml.edge;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.functions.NodeFunctionEdge;

public class XMLEdgesParadigmBuilder extends XMLConfigurationBuilder implements BrainEdgeConfigBuilder {
    
    public final static String XML_FILE_ATT = "xmlFile";
    public final static String EDGES_BUILDER_ELE = "EdgesBuilder";
    
    public final static String EDGES_ELE = "Edges";
    
    /**
     * Path of the XML file, appended to Configuration.ZALMERIO_ROOT_PATH when loading; null means
     * no file is loaded.
     */
    protected String filePath;
    
    public XMLEdgesParadigmBuilder() {
        
    }
    
    public XMLEdgesParadigmBuilder(String filePath) {
        this();
        this.filePath = filePath;
    }

    public Element getConfiguration(Document doc) {
        return null;
    }

    /**
     * A missing or whitespace-only xmlFile attribute becomes null, so loadConfiguration without an
     * element then loads nothing instead of trying to parse ZALMERIO_ROOT_PATH plus a blank name.
     */
    public void setConfiguration(Element elem) {
        this.filePath = elem.getAttribute(XML_FILE_ATT);
        if (filePath != null && filePath.trim().length() == 0) {
            filePath = null;
        }
    }

    /**
     * Uses the shared repository from BrainConfigurationRepository.getRepository() and passes no
     * element, so what gets loaded depends on filePath.
     */
    public void loadConfiguration() {
        BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
        loadConfiguration(repository);
    }
    
    public void loadConfiguration(BrainConfigurationRepository repository) {
        loadConfiguration(repository, null);
    }
    
    /**
     * A passed element takes precedence over filePath; with neither, nothing is loaded. filePath
     * is appended to ZALMERIO_ROOT_PATH, so it is relative to that root.
     */
    public void loadConfiguration(BrainConfigurationRepository repository, Element elem) {
        if(elem != null) {
            NodeList nl = elem.getElementsByTagName(EDGES_ELE);
            // getElementsByTagName matches Edges elements at any depth under elem, in document
            // order; within each one, start edges are loaded before routine edges.
            for(int i=0;i<nl.getLength();i++) {
                Element e = (Element)nl.item(i);
                this.loadTranToRoutineParadigms(repository, e);
                this.loadRoutineParadigms(repository, e);
            }
        } else if (filePath != null) {
            Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + filePath);
            Element docElem = doc.getDocumentElement();
            NodeList nl = docElem.getElementsByTagName(EDGES_ELE);
            for(int i=0;i<nl.getLength();i++) {
                Element e = (Element)nl.item(i);
                this.loadTranToRoutineParadigms(repository, e);
                this.loadRoutineParadigms(repository, e);
            }
        }
    }
    
    public void saveConfiguration() {
        
    }
    
    /**
     * Each built edge is passed to both addEdgeToMap and addEdge; an Edges element with no
     * RoutineEdge children yields an empty array and registers nothing.
     */
    public void loadRoutineParadigms(BrainConfigurationRepository repository, Element e) {
        InnerEdgeParadigm[] edges = this.createRoutineEdgesFromElement(repository, e);
        if(edges!=null)
        {
            for(int i=0;i<edges.length;i++) {
                repository.addEdgeToMap(edges[i]);
                repository.addEdge(edges[i]);
            }
        }
    }
    
    /**
     * The result array has one slot per RoutineEdge element. A builder instance is created per
     * element from that element's edgeBuilderKey class name, and it must be an
     * XMLRoutineEdgeParadigmBuilder or the cast throws ClassCastException.
     */
    public InnerEdgeParadigm[] createRoutineEdgesFromElement(BrainConfigurationRepository repository, Element elem) {
        List l = XMLUtil.getChildsElementsByTagName(elem, XMLRoutineEdgeParadigmBuilder.ROUTINE_EDGE_ELE);
        InnerEdgeParadigm[] result = new InnerEdgeParadigm[l.size()];
        Element e = null;
        XMLRoutineEdgeParadigmBuilder builder = null;
        for(int i=0;i<result.length;i++) {
            e = (Element)l.get(i);
            String className = e.getAttribute("edgeBuilderKey");
            if (className != null) {
                builder = (XMLRoutineEdgeParadigmBuilder)ClassResourceManager.createObject(className);
                result[i] = builder.createRoutineEdgeParadigm(repository,e);
            }
        }
        return result;
    }
    
    public void loadTranToRoutineParadigms(BrainConfigurationRepository repository, Element e) {
        StartEdgeParadigm[] edges = this.createTranToRoutineEdgesFromElement(repository, e);
        if(edges!=null) {
            for(int i=0;i<edges.length;i++) {
                repository.addEdgeToMap(edges[i]);
                repository.addEdge(edges[i]);
            }
        }
    }
    
    /**
     * Same scheme as createRoutineEdgesFromElement, but for TranRoutineEdge elements, whose
     * edgeBuilderKey must name an XMLTranToRoutineEdgeParadigmBuilder.
     */
    public StartEdgeParadigm[] createTranToRoutineEdgesFromElement(BrainConfigurationRepository repository, Element elem) {
        List l = XMLUtil.getChildsElementsByTagName(elem, "TranRoutineEdge");
        StartEdgeParadigm[] result = new StartEdgeParadigm[l.size()];
        Element e = null;
        XMLTranToRoutineEdgeParadigmBuilder builder = null;
        for(int i=0;i<result.length;i++) {
            e = (Element)l.get(i);
            String className = e.getAttribute("edgeBuilderKey");
            if (className != null) {
                builder = (XMLTranToRoutineEdgeParadigmBuilder)ClassResourceManager.createObject(className);
                result[i] = builder.createTranToRoutineEdgeParadigm(repository, e);
            }
        }
        return result;
    }
    
    /**
     * Assigns an id generated with the prefix edgeParadigm only when the edge has no id or an
     * empty one; an existing id is kept.
     */
    public void save(InnerEdgeParadigm edge) {
        if(edge.getId() == null || edge.getId().length() == 0) {
            edge.setId(this.generateId("edgeParadigm"));
        }
    }
    
    public void save(StartEdgeParadigm edge) {
        if(edge.getId() == null || edge.getId().length() == 0) {
            edge.setId(this.generateId("edgeParadigm"));
        }
    }
    
    protected void deleteEdgeParadigm(String id) {
    
    }
    
    public void removeFunctionEdge(NodeFunctionEdge functionEdge) {
    }

    /**
     * Both public delete overloads reduce the edge to its id and call the protected id-based
     * method.
     */
    public void deleteEdgeParadigm(InnerEdgeParadigm edge) {
       deleteEdgeParadigm(edge.getId()); 
    }
    
    public void deleteEdgeParadigm(StartEdgeParadigm edge) {
        deleteEdgeParadigm(edge.getId());
    }
    
    /**
     * A new builder is created per call; the returned Object is the RoutineEdge element created
     * from doc, which the caller must append itself.
     */
    public Object getInnerEdgeParadigmDescriptor(Document doc, InnerEdgeParadigm ip) {
        XMLRoutineEdgeParadigmBuilder builder = new XMLRoutineEdgeParadigmBuilder();
        return builder.getRoutineEdgeParadigmDescriptor(doc, ip);
    }
    
    public Object getStartEdgeParadigmDescriptor(Document doc, StartEdgeParadigm ip) {
        XMLTranToRoutineEdgeParadigmBuilder builder = new XMLTranToRoutineEdgeParadigmBuilder();
        return builder.getTranToRoutineEdgeParadigmDescriptor(doc, ip);
    }
}
