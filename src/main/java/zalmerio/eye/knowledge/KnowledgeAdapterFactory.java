package zalmerio.eye.knowledge;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * KnowledgeAdapterFactory factory for KnowledgeAdapter's.
 * Each KnowledgeRequest can ask from Adapter a answer by their KnowledgeAdapterRequest
 * the answer for every request will be by type this will enable to return the matching interface.
 * 
 *
 */
public abstract class KnowledgeAdapterFactory extends Configurator {
	
	/**
	 * The xml tag name
	 */
	public static final String ADAPETR_FACTORY_ELE="KnowledgeAdapterFactory";
	
	
	/**
	 * Holds adapter info
	 */
	protected KnowledgeAdapterInfo info;
	
	
	/**
	 * Holds knowledge configuration
	 */
	protected KnowledgeConfiguration knowledgeConfig;
	
	
	
	
	/**
	 * Constructor
	 *
	 */
	public KnowledgeAdapterFactory(){
		
	}
	
	
	/**
	 * @return getTagName
	 * @see zalmerio.eye.util.Configurator#getTagName()
	 */
	public String getTagName() {
		return ADAPETR_FACTORY_ELE;
	}
	
	
	/**
	 * Fill configration information from xml element
	 * @param elem xml element with data
	 * @see zalmerio.eye.util.Configurator#setConfiguration(org.w3c.dom.Element)
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// Only the first KnowledgeInfo child is read. Without one, info is left as it was and may
		// stay null.
		Element e=XMLUtil.getFirstElementByTagName(elem, "KnowledgeInfo");
		
		if(e!=null)
			setInfoConfiguration(e);
		
	}
	
	
	/**
	 * Set the info configuration
	 * @param elem element with data
	 */
	protected void setInfoConfiguration(Element elem){
		// Every call replaces any earlier info. Subclasses override createKnowledgeAdapterInfo to
		// supply their own info type.
		info=createKnowledgeAdapterInfo();
		info.setConfiguration(elem);
	}
	
	
	/**
	 * Ctearte KnowledgeAdapterInfo for adapter
	 * @return the created info
	 */
	protected KnowledgeAdapterInfo createKnowledgeAdapterInfo(){
		return new KnowledgeAdapterInfo();
	}
	
	/**
	 * Initialize the factory (base class does nothing)
	 */
	public void init(){
		
	}
	
	
	/**
	 * Get configration of this object
	 * @param doc document to use for create nodes
	 * @see zalmerio.eye.util.Configurator#getConfiguration(org.w3c.dom.Document)
	 */
	public Element getConfiguration(Document doc) {
		Element elem=super.getConfiguration(doc);
		// Without info, the element holds only the base configuration and no info child.
		if(info!=null){
			Element infoElem=info.getConfiguration(doc);
			if(infoElem!=null)
				elem.appendChild(infoElem);
		}
		return elem;
	}
	
	
	/**
	 * Create new KnowledgeAdapter object 
	 * @param request the knowledge request to create the adapter for
	 */
	public abstract KnowledgeAdapter createKnowledgeAdapter(KnowledgeRequest request);
	
	
	
	
	/**
	 * @return the info
	 */
	public KnowledgeAdapterInfo getInfo() {
		return info;
	}


	/**
	 * @param info the info to set
	 */
	public void setInfo(KnowledgeAdapterInfo info) {
		this.info = info;
	}


	/**
	 * @return the type based on the info
	 */
	public String getType() {
		// An empty type means no info was set. In the engine, all such factories share the empty
		// key in the type map.
		return info==null ? "" : info.getType();
	}


	/**
	 * @return the knowledgeConfig
	 */
	public KnowledgeConfiguration getKnowledgeConfig() {
		return knowledgeConfig;
	}


	/**
	 * @param knowledgeConfig the knowledgeConfig to set
	 */
	public void setKnowledgeConfig(KnowledgeConfiguration knowledgeConfig) {
		this.knowledgeConfig = knowledgeConfig;
	}


	/**
	 * Check if some cache dirty flag was changed.
	 * base class return false
	 * @param doUpdate if true reset previous flag value with new 
	 * @return true if changed and fasle if not.
	 */
	public boolean isChanged(boolean doUpdate){
		// Base factories never report a change, so engine change checks depend on subclasses
		// overriding this.
		return false;
	}
	
	
	
	/**
	 * @return equals by type
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if(obj==null||!(obj instanceof KnowledgeAdapterFactory))
			return false;
		KnowledgeAdapterFactory factory=(KnowledgeAdapterFactory)obj;
		// Types match ignoring case, so two factories without info are equal.
		return getType().equalsIgnoreCase(factory.getType());
	}
	

}
