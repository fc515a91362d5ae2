/*
 * Reads Configurator elements from an XML element and creates each named class as a configurator
 * keyed by its prefix attribute. A configurator marked default="true" is also stored under a
 * fallback key. `configure` picks the configurator matching the configuration file type, or the
 * default one. It passes the file path, actual path and root directory, parses, and turns the
 * returned module and data entries into a tree of wizard nodes. Module nodes are built first, so
 * data entries can be hung under their parent modules. `nodes` and `moduleNodes` are rebuilt on
 * every `configure`.
 */
package zalmerio.eye.admin.wizards.common.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.wizards.common.WizardException;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;

public class WizardCongurationHelper
{
    public static final String CONFIGURATOR_ELE = "Configurator";
    public static final String PERFFIX_ATT = "perffix";
    public static final String DEFAULT_ATT = "default";
    
    public static final String DEFAULT_CONFIGURATOR="defaultConfigurator";
    
    protected Logger log = Logger.getLogger(this.getClass());

    protected	String filePath;
    protected	String fileType;
    protected   File rootDir; // current root dir in browsing tree
    
    /**
     * Prefix to configurator; the default configurator appears under both its prefix and
     * DEFAULT_CONFIGURATOR.
     */
    protected 	HashMap configuratorsMap = new HashMap();
    protected	WizardInfo wizardInfo;
    
    protected String actualFilePath;
    
     /**
      * Top-level nodes, which hold module nodes and configure nodes that have no parent module.
      */
     protected List nodes=null; 
     /**
      * Module id to module node, used to find parents while building the tree.
      */
     protected HashMap moduleNodes = new HashMap();
    
    public WizardCongurationHelper()
    {
    	
        wizardInfo = new WizardInfo();
        nodes= new ArrayList();      
    	
    }
    
    public void setRootDirectory(File file)
    {
    	rootDir = file;
    }
    
    public File getRootDirectory()
    {
    	return rootDir;
    }
    

    
    public void setConfigurationFile(String filePath,String fileType)
    {
    	this.filePath = filePath;
    	this.fileType = fileType;
    }
    
    public void setConfigurationFile(String filePath)
    {
    	String type = null;
    	// The type is the text after the last dot, so "logs/app.xml" gives "xml"; with no dot it
    	// is null, and configure then falls back to the default configurator.
    	int index = filePath.lastIndexOf(".");
    	if (index>=0)
    		type = filePath.substring(index+1,filePath.length());
    	setConfigurationFile(filePath,type);
    }
    
    public List getWizardNodes()
    {
      return nodes;
    	
    }
    
  
    
	/**
	 * Sets configuration of this helper
	 * @param elem
	 */
	public void setConfiguration(Element elem, WizardInfo wizardInfo)
	{
		this.wizardInfo = wizardInfo;
		setConfiguration(elem);
	}
	

	/**
	 * Sets configuration of this helper
	 * @param elem
	 */
	protected void setConfiguration(Element elem)
	{
		// Matches Configurator elements at any depth in document order; a later element with the
		// same prefix replaces an earlier one.
		NodeList list = elem.getElementsByTagName(CONFIGURATOR_ELE);
		int size = list.getLength();
		for (int i = 0; i < size; i++) 
		{
			Element e = (Element)list.item(i);
			if (e!=null)
				setConfigurator(e);
		}
	}
	
	protected void setConfigurator(Element elem)
	{
		// The configurator receives its element and wizardInfo before registration; a null result
		// is not registered.
		WizardConfigurator configurator = createConfigurator(elem.getAttribute("class"));
		if (configurator!=null)
		{
			configurator.setConfiguration(elem,wizardInfo);
			configuratorsMap.put(elem.getAttribute(PERFFIX_ATT),configurator);
			String defaultStr = elem.getAttribute(DEFAULT_ATT);
			// Only the exact string "true" marks the default.
			if (defaultStr!=null && defaultStr.equals("true"))
				configuratorsMap.put(DEFAULT_CONFIGURATOR,configurator);
		}
	}
	
	 
	/**
	 * Returns configuration of this helper
	 * @param doc
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement("WizardConfiguration");
		elem.setAttribute("class",this.getClass().getName());
		getConfiguratorsDescriptor(elem,doc);
		return elem;
	}
	
	public void getConfiguratorsDescriptor(Element elem,
			Document doc) {
		if (elem==null || configuratorsMap==null)
			return;
		
		// HashMap order is unspecified, so child order varies, and the default configurator is
		// written twice, once per key.
		Iterator it = configuratorsMap.keySet().iterator();
		while (it.hasNext()) {
			String prefix = (String)it.next();
			WizardConfigurator configurator = (WizardConfigurator)configuratorsMap.get(prefix);
			if (prefix==null || configurator==null)
				continue;
			Element e = getConfiguratorDescriptor(prefix,configurator, doc);
			if (e!=null)
				elem.appendChild(e);
		}
		
	}

	public Element getConfiguratorDescriptor(String prefix,WizardConfigurator configurator,
			Document doc) {
		
		Element elem = configurator.getConfiguration(doc);
		if (elem!=null)
			elem.setAttribute(PERFFIX_ATT,prefix);
		return elem;
	}

	/**
	 * A null class name or a failed creation is logged and returns null, which setConfigurator
	 * then skips.
	 */
	protected WizardConfigurator createConfigurator(
			String cls) {
		
		WizardConfigurator result = null;
		
		if (cls!=null)
			result = (WizardConfigurator) WizardUtil.createWizardBuilder(cls,wizardInfo.getClassLoader());
		if (result==null)
		{
			log.error("Missing resource ( "+cls+" ) for this wizard - Please check with support team <a href=\"http://www.vendor.example/\">http://www.vendor.example/</a>" );
			System.out.println("Missing resource ( "+cls+" ) for this wizard - Please check with support team <a href=\"http://www.vendor.example/\">http://www.vendor.example/</a>" );
		}
		
		return result;
	}

	/**
	 * Tries the exact key, then the default. Otherwise it throws with every key joined by " , ",
	 * for example "... log , xml ]" in map order.
	 */
	protected WizardConfigurator getConfigurator(String key) throws WizardException {
		WizardConfigurator result = (WizardConfigurator)configuratorsMap.get(key);
		if (result != null)
			return result;
		
		WizardConfigurator defaultResult = (WizardConfigurator)configuratorsMap.get(DEFAULT_CONFIGURATOR);
		
		if (defaultResult != null)
			return defaultResult;		
		
		
		StringBuffer message = new StringBuffer("Unsupported configuration type - [ <b> Supported types:</b> ");
		for(Iterator i = configuratorsMap.keySet().iterator(); i.hasNext();)
		{
			String type = (String)i.next();
			message.append(type);
			if (i.hasNext())
				message.append(" , ");
		}
		
		message.append(" ]");
		throw new WizardException(message.toString());   
		
	}
	
    public void init()
    {
    	
    }
 
	/**
	 * setConfiguration and setConfigurationFile must run first. The configurator is cleared and
	 * given its file, actual path and root directory before parsing.
	 */
	public void configure() throws  WizardException {
		nodes = new ArrayList();
		moduleNodes = new HashMap();
		WizardConfigurator configurator = getConfigurator(fileType); 
		configurator.clear(); //clear cache of the configurator
		configurator.setFile(this.filePath);
		configurator.setActualFilePath(actualFilePath);
		configurator.setRootDirectory(getRootDirectory());
		configurator.parseConfiguration();
		addNodesToList(configurator.getInfoList(),configurator.getModsList());
	}	
    
   
	
	public void addNodesToList(List infoList, List modsList)
	{
		// Module nodes are built before the data nodes so addNode can find their parents.
		addModuleNodes(modsList);
		for (int i = 0; i < infoList.size(); i++) 
			addNode(nodes,(WizardConfigurationDataInfo)infoList.get(i));
			
	}
	
	protected void addNode(List nodes, WizardConfigurationDataInfo info)
	{
		WizardConfigureNode n= null;
		
		// The type must equal "Xml" exactly to get the XML node, and then `info` must be the XML
		// pattern subtype.
		if (info.getType().equals("Xml"))
		{
			 n =	new XMLWizardConfigureNode( (WizardConfigurationXMLPatternInfo)info); 	
		}
		else
			n =	new WizardConfigureNode(info); 
		
		n.setWizardInfo(this.wizardInfo);
		
		String parentModuleName = info.getParentModuleName();
		String parentModuleId = info.getParentModuleId();
		// An empty or null parent id falls back to the parent module name.
		if (parentModuleId==null || parentModuleId.length()==0) 
			parentModuleId = parentModuleName;
		
		
		if (parentModuleId!=null)
		{
			WizardModuleNode parent = (WizardModuleNode)moduleNodes.get(parentModuleId);
			// An unknown parent id creates a top-level module named by that id, reused for later
			// entries with the same id.
			if (parent==null)
			{
				parent = new  WizardModuleNode();
				parent.setID(parentModuleId);
				parent.setName(parentModuleId);
				nodes.add(parent);
				moduleNodes.put(parentModuleId,parent);
			}
			parent.addChild(n);
		}
		else
			nodes.add(n);
		

	}	
	
	
	protected void addModuleNodes(List modInfoNodes)
	{
		if (modInfoNodes==null)
			return;
		
		WizardConfigurationModuleInfo n = null;
		// Entries are indexed by id first, so a module finds its parent whatever their order in
		// the list.
		HashMap modInfosMap = new HashMap();
		for (int i = 0; i < modInfoNodes.size(); i++) 
		{
			n =(WizardConfigurationModuleInfo) modInfoNodes.get(i);
			modInfosMap.put(n.getId(),n);
		}
		
		for (int i = 0; i < modInfoNodes.size(); i++) 
		{
			n =(WizardConfigurationModuleInfo) modInfoNodes.get(i);
			if (!moduleNodes.keySet().contains(n.getId()))
				addModuleNode(n, modInfosMap);
		}
	}
	
	/**
	 * Adds the parent first by recursion, so a module always attaches to an existing node. A
	 * parent id absent from the map puts the module at top level, and an id already built is
	 * skipped.
	 */
	protected void addModuleNode(WizardConfigurationModuleInfo modNodeInfo, HashMap map)
	{
		if (modNodeInfo==null)
			return;
		
		if (moduleNodes.containsKey(modNodeInfo.getId()))
			return;
		
		String parentId = modNodeInfo.getParentModuleId();
		WizardConfigurationModuleInfo parent = (WizardConfigurationModuleInfo) map.get(parentId);
		WizardModuleNode parentWizardModuleNode = null;
		if (parent!=null)
		{
			addModuleNode(parent,map);
			parentWizardModuleNode = (WizardModuleNode)moduleNodes.get(parent.getId());
		}
		WizardModuleNode mod = new WizardModuleNode();
		mod.setID(modNodeInfo.getId());
		mod.setName(modNodeInfo.getName()==null ? modNodeInfo.getId() : modNodeInfo.getName());
		mod.setDescription(modNodeInfo.getDescription());
		mod.setWizardInfo(wizardInfo);
		moduleNodes.put(mod.getID(),mod);
		if (parentWizardModuleNode!=null)
			parentWizardModuleNode.addChild(mod);
		else	
			nodes.add(mod);
		moduleNodes.put(mod.getID(),mod);
		
		
	}

	public String getActualFilePath() {
		return actualFilePath;
	}

	public void setActualFilePath(String actualFilePath) {
		this.actualFilePath = actualFilePath;
	}

	public WizardInfo getWizardInfo() {
		return wizardInfo;
	}

	/**
	 * Also passes the new info to every registered configurator, twice for the default one since
	 * it sits under two keys.
	 */
	public void setWizardInfo(WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
		if (configuratorsMap!=null)
		{
			Iterator it = configuratorsMap.keySet().iterator();
			while (it.hasNext()) 
			{
				String prefix = (String)it.next();
				WizardConfigurator configurator = 	(WizardConfigurator)configuratorsMap.get(prefix);
				configurator.setWizardInfo(wizardInfo);
			}
		}
	}
	
    
    

}
