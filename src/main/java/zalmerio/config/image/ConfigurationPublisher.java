/*
 * Holds one publish target and converts it to and from a ConfigurationPublisher XML element. The
 * target has an id, a name, a last-published time, selected and local-machine flags, a set of node
 * ids and string properties. getConfiguration writes attributes plus an XplgCloud list of XplgNode
 * ids and a Properties list of id/value pairs; setConfiguration reads the same layout back and
 * replaces the node and property maps. clone copies both maps so a copy can be changed apart from
 * the original, and compareTo orders publishers by name.
 */
package zalmerio.config.image;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Publisher for ConfigurationImage. The Publisher is selected nodes which the ConfigurationImage can be published too.
 *
 *
 */
public class ConfigurationPublisher implements Cloneable,Comparable
{	
	
	public final static String CONFIGURATION_PUBLISHER_TAG = "ConfigurationPublisher";	
	public final static String ID_ATT = "id";
	public final static String NAME_ATT = "name";
	public final static String SELECTED_ATT = "selected";
	public final static String LAST_PUBLISHED_ATT = "lastPublished";
	public final static String LOCAL_MACHINE_ATT = "localMachine";
	
	
	public final static String PROPERTIES_ELE = "Properties";
	public final static String PROP_ELE = "Property";
	public final static String PROP_VALUE_ATT = "value";
	
	
	protected String id = "";
	protected String name = "";
	protected Date lastModified;	
	protected Properties properties = new Properties();	
	/**
	 * Node ids are stored as both key and value, and getConfiguration writes the values.
	 */
	protected HashMap xplgNodes = new HashMap();
	/**
	 * A new publisher starts selected and not local.
	 */
	protected boolean selected = true;	
	protected boolean localMachine = false;
	
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(CONFIGURATION_PUBLISHER_TAG);
		elem.setAttribute(ID_ATT,id);
		elem.setAttribute(NAME_ATT,name);
		// lastModified is written under lastPublished as epoch milliseconds, and only when it is
		// set.
		if(lastModified != null){
			elem.setAttribute(LAST_PUBLISHED_ATT,String.valueOf(lastModified.getTime()));
		}
		elem.setAttribute(SELECTED_ATT,String.valueOf(isSelected()));
		elem.setAttribute(LOCAL_MACHINE_ATT,(localMachine?"true":"false"));
		
		 //Nodes
		Element xplgCloudElem = doc.createElement("XplgCloud");
		Element xplgNodeElem = null;
		Iterator iter = xplgNodes.values().iterator();
		String xplgNodeId;
		while(iter.hasNext()){
			  xplgNodeId = (String)iter.next();
			  xplgNodeElem = doc.createElement("XplgNode");
			  xplgNodeElem.setAttribute(ID_ATT,xplgNodeId);
			  xplgCloudElem.appendChild(xplgNodeElem);
		 }
		elem.appendChild(xplgCloudElem);
		
		//properties
		Element propsElem = doc.createElement(PROPERTIES_ELE);
		Element propElem = null;
		Iterator iter1 = properties.keySet().iterator();
		String memId;
		String val ;
		while(iter1.hasNext()){
			   memId = (String)iter1.next();			 
			   val = (String)properties.get(memId);
			   propElem = doc.createElement(PROP_ELE);
			   propElem.setAttribute(ID_ATT,memId);			  
			   propElem.setAttribute(PROP_VALUE_ATT,val);
			   propsElem.appendChild(propElem);
		  }
		 elem.appendChild(propsElem);
		
		return elem;
	}
	
	public void setConfiguration(Element elem){
		id = elem.getAttribute(ID_ATT);
		name = elem.getAttribute(NAME_ATT);
		// A missing selected attribute counts as selected, and any value other than "true" clears
		// the flag.
		setSelected(!elem.hasAttribute(SELECTED_ATT) || elem.getAttribute(SELECTED_ATT).equals("true"));
		// A lastPublished value that does not parse as a long is ignored, and lastModified keeps
		// its previous value.
		if(elem.hasAttribute(LAST_PUBLISHED_ATT))
		{
			try {
				lastModified =new Date(Long.parseLong(elem.getAttribute(LAST_PUBLISHED_ATT)));
			} catch (Exception e) {
			}
		}
		String locMachine = elem.getAttribute(LOCAL_MACHINE_ATT);
		// localMachine is only ever switched on here. When the attribute is absent or not "true",
		// the field keeps its current value.
		if(locMachine != null && locMachine.equals("true"))
		{
			localMachine = true;
		}
		
		setXplgNodesConfiguration(elem);
		setMappingConfiguration(elem);	
	}
	
	
	protected void setXplgNodesConfiguration(Element elem) {
		
		// A fresh map replaces the old one, so node ids from an earlier load do not survive a
		// reload.
		xplgNodes = new HashMap();
		
		Element xplgNodeElem = XMLUtil.getFirstElementByTagName(elem,"XplgCloud");
		if(xplgNodeElem != null){
			  List list = XMLUtil.getChildsElementsByTagName(xplgNodeElem,"XplgNode");  
			  for(int i=0;i<list.size();i++){
				  Element e = (Element)list.get(i);
				  String id = e.getAttribute(ID_ATT);
				  if(id != null){
					  xplgNodes.put(id,id);
				  }
			  }
		} 		
	}
	
	protected void setMappingConfiguration(Element elem){
		// Properties are replaced the same way: each Property element's id becomes the key and its
		// value attribute becomes the value.
		properties = new Properties();
		Element pElem = XMLUtil.getFirstElementByTagName(elem,PROPERTIES_ELE);
		if(pElem != null){
			  List list = XMLUtil.getChildsElementsByTagName(pElem,PROP_ELE);  
			  for(int i=0;i<list.size();i++){
				  Element e = (Element)list.get(i);
				  String logId = e.getAttribute(ID_ATT);
				  String path = e.getAttribute(PROP_VALUE_ATT);
				  if(logId != null){
					  properties.put(logId,path);
				  }
			 }
		 } 
		
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
		
	public Date getLastModified() {
		return lastModified;
	}
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return Returns the xplgNodes.
	 */
	public HashMap getXplgNodes() {
		return xplgNodes;
	}
	/**
	 * @param xplgNodes The xplgNodes to set.
	 */
	public void setXplgNodes(HashMap xplgNodes) {
		this.xplgNodes = xplgNodes;
	}
	
	
	public Properties getProperties() {
		return properties;
	}
	
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so the two maps are cloned afterwards. Adding or
		// removing entries on the copy then leaves this publisher's maps unchanged. lastModified
		// still refers to the same Date object.
		ConfigurationPublisher publisher = (ConfigurationPublisher)super.clone();
		publisher.properties = (Properties)this.properties.clone();		
		publisher.xplgNodes = (HashMap)xplgNodes.clone();
		return publisher;
	}	
	
	public int compareTo(Object o)
	{
		// A null argument sorts this publisher after it, and an argument that is not a
		// ConfigurationPublisher fails the cast. Names are compared case-sensitively, so "Zeta"
		// sorts before "alpha".
		if(o == null)
			return 1;
		
		return this.getName().compareTo(((ConfigurationPublisher)o).getName());
	}
	
	/**
	 * @return Returns the selected.
	 */
	public boolean isSelected() {
		return selected;
	}
	/**
	 * @param selected The selected to set.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * @return Returns the localMachine.
	 */
	public boolean isLocalMachine() {
		return localMachine;
	}
	/**
	 * @param localMachine The localMachine to set.
	 */
	public void setLocalMachine(boolean localMachine) {
		this.localMachine = localMachine;
	}
	
	
}
