/*
 * Holds one meta-data entry: an id, name, description, system and transient flags, a Properties
 * map of string key-value pairs, optional permissions, popup menus and a list of member meta-data
 * ids. setConfiguration reads these from an XML element, and getConfiguration writes them to a new
 * element with the same tag and attribute names, so the two round-trip. When no permissions are
 * set locally, getPermissions asks the site's MetaDataManager for a merged entry with the same id
 * and uses that entry's permissions. Static helpers compare property sets, and a nested comparator
 * orders entries by name.
 */
package zalmerio.eye.meta;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.PopupMenues;
import zalmerio.eye.util.XMLUtil;

/**
 * MetaData represents item in MetaData repository.
 * The MetaData is composed with properties(key-value pairs) hierarchy.
 * It associate with ModuleMemberPermissions, which act as security handler.
 * 
 */
public class MetaData implements XmlCofingFile,Cloneable {
    
	public static final String META_DATA_TAG = "MetaData";
	public static final String ID_ATT = "id";
    public static final String NAME_ATT = "name";
    public static final String DESCRIPTION_ATT = "description";
    public static final String IS_SYSTEM_ATT = "isSystem";
    public static final String PROPERTY_ELE  = "Property";
    public static final String PROPERTY_KEY_ATT  = "key";
    public static final String PROPERTY_VALUE_ATT  = "value";
    public static final String INTERNAL_ID_ATT = "internalId";
    
    public static final String META_DATA_MEMBER_TAG = "MetaDataMember";

	// pre-defined properties
    public static final String OTHER_ID		= "other";
	public static final String APPLICATION  = "application";
	public static final String VERSION      = "version";
	public static final String BUILD        = "build";
	public static final String OS           = "os";
	public static final String PLATFORM     = "platform";
	public static final String VENDOR       = "vendor";
	public static final String HOST			= "host";
	public static final String PATH         = "path";
	
	/**
	 * A shared stateless comparator instance for sorting entries by name, ignoring case.
	 */
	public static final MetaDataNameComparator METADATA_NAME_COMPARATOR = new MetaDataNameComparator();
	
	/**
	 * These are the keys treated as built-in; HOST and PATH are defined above but are not
	 * registered here, so getAllNonPredefinedAttributes keeps them.
	 */
	private static HashSet predefinedAttributes = new HashSet();
	
	// registers the pre-defined property keys
	static {
		predefinedAttributes.add(APPLICATION);
		predefinedAttributes.add(VERSION);
		predefinedAttributes.add(BUILD);
		predefinedAttributes.add(OS);
		predefinedAttributes.add(PLATFORM);
		predefinedAttributes.add(VENDOR);
	};
	
    /**
     * The MetaData id attribute.
     */
    protected String id="";
    /**
     * The MetaData name.
     */
    protected String name="";
    /**
     * The description of MetaData contain more information about the MetaData prpose and functionality.
     */
    protected String description="";
    
    /**
     * The flag indicates if MetaData is system MetaData.
     */
    protected boolean systemMetaData=true;
    
    /**
     * Free-form key-value pairs; the predefined getters read from this map and return an empty
     * string when a key is missing.
     */
    protected Properties properties;
    
    /**
     * The permission object of MetaData.
     */
    protected ModuleMemberPermissions permissions;

    /**
     * Internal id of the MetaData.
     */
    protected String internalId="";

    /**
     * Flag indicates if the MetaData should be loaded from external resource or just exists on runtime.
     */
    protected boolean transientMetaData=false;
	/**
	 * Popup configuration for the MetaData
	 */
	protected PopupMenues popupMenues = new PopupMenues();   
	
	/**
	 * Ids of member meta-data, kept in insertion order with duplicates allowed, and serialized as
	 * MetaDataMember elements.
	 */
	protected List children=new ArrayList();
	
    public MetaData() {
        properties=new Properties();
    }

    /**
     * DOM returns an empty string for a missing attribute, so id, name, description and internalId
     * become empty rather than null.
     */
    public void setConfiguration(Element elem) {
        id=elem.getAttribute(ID_ATT);
        name=elem.getAttribute(NAME_ATT);
        description=elem.getAttribute(DESCRIPTION_ATT);
        String systemMetaDataStr=elem.getAttribute(IS_SYSTEM_ATT);
        // Only the exact text "true" makes this a system entry, so an absent attribute turns the
        // field's default of true into false.
        systemMetaData=systemMetaDataStr!=null && systemMetaDataStr.equals("true");
        internalId=elem.getAttribute(INTERNAL_ID_ATT);
        // Properties are added to the existing map without clearing it first.
        setProperties(elem);
        Element permElem=XMLUtil.getFirstElementByTagName(elem,"ModuleMemberPermissions");
        if (permElem!=null) {
            permissions=new ModuleMemberPermissions();
            permissions.setConfiguration(permElem);
        }
		// Popup menus are always replaced with a fresh object, so earlier menus are dropped even
		// when the element has no popup section.
		popupMenues = new PopupMenues();
		Element e = XMLUtil.getElementByTagName(elem,PopupMenues.POPUP_MENUES_TAG);
		if(e != null) 
			popupMenues.setConfiguration(e,null);
        
		// Only direct MetaDataMember children are read, and their ids are appended to the current
		// children list without clearing it, so calling this twice lists them twice.
		List list=XMLUtil.getChildsElementsByTagName(elem,META_DATA_MEMBER_TAG);
		if(list != null){
			for(int i=0; i<list.size(); i++){
				Element childElem=(Element)list.get(i);
				String childId=childElem.getAttribute(ID_ATT);
				if(childId != null)
					addMetaDataId(childId);
			}
		}
    }
    
    /**
     * getElementsByTagName finds Property elements at any depth, including ones nested inside
     * other child elements. They are applied from last to first, so for a duplicate key the
     * earlier element in the document wins: values "a" then "b" for key os leave os=a.
     */
    protected void setProperties(Element elem) {
        NodeList list=elem.getElementsByTagName(PROPERTY_ELE);
        int i=list.getLength();
        while (--i>=0) {
            Element e=(Element)list.item(i);
            setProperty(e);
        }
    }
    
    /**
     * An entry with an empty key or an empty value is skipped, so such pairs never reach the map
     * from XML.
     */
    protected void setProperty(Element elem) {
        String key=elem.getAttribute(PROPERTY_KEY_ATT);
        String value=elem.getAttribute(PROPERTY_VALUE_ATT);
        if (key!=null && key.length()>0 && value!=null && value.length()>0) {
            properties.put(key,value);
        }
    }

    /**
     * Builds the element in the shape that setConfiguration reads. A null name, description or
     * internalId is written as an empty string, and properties are written in the map's iteration
     * order.
     */
    public Element getConfiguration(Document doc) {
        Element e=doc.createElement(META_DATA_TAG);
        e.setAttribute("classKey","zalmerio.eye.meta.MetaData");
        e.setAttribute(ID_ATT,id);
        e.setAttribute(NAME_ATT,name!=null?name:"");
        e.setAttribute(DESCRIPTION_ATT,description!=null?description:"");
        e.setAttribute(IS_SYSTEM_ATT,String.valueOf(systemMetaData));
        e.setAttribute(INTERNAL_ID_ATT,internalId!=null?internalId:"");
        
        Iterator it=properties.keySet().iterator();
        while (it.hasNext()) {
            String key=(String)it.next();
            String value=properties.getProperty(key);
            Element propElem=doc.createElement(PROPERTY_ELE);
            propElem.setAttribute(PROPERTY_KEY_ATT,key);
            propElem.setAttribute(PROPERTY_VALUE_ATT,value);
            e.appendChild(propElem);
        }
        
        if (permissions!=null) {
            e.appendChild(permissions.getConfiguration(doc));
        }
		if(popupMenues != null){
			Element popupElem=popupMenues.getConfiguration(doc);
			if (popupElem!=null)
				e.appendChild(popupElem);
		}
        // Each child id becomes its own MetaDataMember element that carries only an id attribute.
        for(int i=0; children != null && i<children.size(); i++){
        	Element childElem=doc.createElement(META_DATA_MEMBER_TAG);
        	childElem.setAttribute(ID_ATT, (String)children.get(i));
        	e.appendChild(childElem);
        }
        return e;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the properties map, the children
     * list and the popup menus with the original; only permissions get their own copy.
     */
    public Object clone() throws CloneNotSupportedException {
        MetaData md=(MetaData)super.clone();
        if (permissions!=null) {
            md.permissions=(ModuleMemberPermissions)permissions.clone();
        }
        return md;
    }
    
    /**
     * Returns true for the same reference, including two nulls; otherwise both must be non-null
     * and have equal property sets.
     */
    public static boolean haveSameProperties(MetaData md1, MetaData md2) {
        if (md1==md2)
            return true;
        if (md1==null || md2==null)
            return false;
        Properties prop1=md1.getProperties();
        Properties prop2=md2.getProperties();
        return sameProperties(prop1,prop2);
    }
    
    /**
     * Two null maps compare unequal here, unlike in haveSameProperties. The sizes must match, and
     * every key of prop1 must map to an equal value in prop2. For example, {os=linux} against
     * {os=Linux} is false, because values are compared case-sensitively.
     */
    public static boolean sameProperties(Properties prop1, Properties prop2) {
        if (prop1==null || prop2==null)
            return false;
        if (prop1.size()!=prop2.size())
            return false;
        Iterator it=prop1.keySet().iterator();
        while (it.hasNext()) {
            String key=(String)it.next();
            String v1=prop1.getProperty(key);
            String v2=prop2.getProperty(key);
            if ((v1==null && v2!=null) || (v1!=null && v2==null) || (v1!=null && v2!=null && !v1.equals(v2))  ) {
                return false;
            }
        }
        return true;
        
    }
    
    /**
     * Null ids are ignored, and duplicate ids are kept.
     */
    public void addMetaDataId(String metaDataId){
    	if(metaDataId != null)
    		children.add(metaDataId);
    }
    
    /**
     * Removes only the first matching id; returns false for a null id or when no entry matches.
     */
    public boolean removeMetaData(String id){
    	if(id != null){
	    	for(int i=0; i<children.size(); i++){
	    		if(id.equals((String)children.get(i))){
	    			children.remove(i);
	    			return true;
	    		}
	    	}
	    	return false;
    	}
    	return false;
    }
    
    /////// generated gatters setters //////
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public boolean isSystemMetaData() {
        return systemMetaData;
    }

    public void setSystemMetaData(boolean systemMetaData) {
        this.systemMetaData = systemMetaData;
    }
    
    /**
     * Returns a new set, so changing it does not touch the properties. For example, keys {os,
     * host, color} give {host, color}.
     */
    public HashSet getAllNonPredefinedAttributes() {
		HashSet set=new HashSet(properties.keySet());
		set.removeAll(predefinedAttributes);
		return set;
	}
    
    /**
     * A missing key gives an empty string, never null.
     */
    public String getValue(String key) {
        return properties.getProperty(key,"");
    }
  
    public String getApplication() {
        return properties.getProperty(APPLICATION,"");
    }

    public String getVersion() {
        return properties.getProperty(VERSION,"");
    }

    public String getBuild() {
        return properties.getProperty(BUILD,"");
    }

    public String getOs() {
        return properties.getProperty(OS,"");
    }

    public String getPlatform() {
        return properties.getProperty(PLATFORM,"");
    }

    public String getVendor() {
        return properties.getProperty(VENDOR,"");
    }

    public String getHost() {
        return properties.getProperty(HOST,"");
    }
    
    public Properties getProperties() {
        return properties;
    }

    /**
     * Replaces the map itself; with a null map, setProperty does nothing.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }
    
    public void setProperty(String key, String value) {
        if (properties!=null)
            properties.setProperty(key,value);
    }

    public String getInternalId() {
        return internalId;
    }


    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    /**
     * Local permissions take precedence. Otherwise the manager's merged entry for type MetaData
     * and this id is looked up, and its permissions, if any, are flagged as using meta-data
     * permissions before they are returned. The result is null when neither source has
     * permissions.
     */
    public ModuleMemberPermissions getPermissions() {
        ModuleMemberPermissions result=permissions;
        if (result!=null) {
            return result;
        }
        MetaDataManager metaDataMgr=SiteManagment.getInstance().getMetaDataMgr();
        MetaData metaData=metaDataMgr.getMergedMetaDataByXplgObjectAndType(MetaData.META_DATA_TAG,id,true,false);
        if (metaData!=null) {
            result=metaData.getPermissions();
            if (result!=null) {
                result.setUsingMetaDataPermissions(true);
            }
        }
        return result;
    }
    

    public void setPermissions(ModuleMemberPermissions permissions) {
        this.permissions = permissions;
    }
    
    public boolean isTransientMetaData() {
        return transientMetaData;
    }
    
    public void setTransientMetaData(boolean transientMetaData) {
        this.transientMetaData = transientMetaData;
    }
    
    public PopupMenues getPopupMenues() {
		return popupMenues;
	}

	public void setPopupMenues(PopupMenues popupMenues) {
		this.popupMenues = popupMenues;
	}

	public List getChildren() {
		return children;
	}

	public void setChildren(List children) {
		this.children = children;
	}

	/**
	 * Orders entries by name, compared in lowercase, and sorts nulls before any entry. For
	 * example, "alpha" comes before "Beta" because both are compared as lowercase.
	 */
	public static class MetaDataNameComparator implements Comparator{
		public int compare(Object arg0, Object arg1) {
			if(arg0 == arg1)
				return 0;
			if(arg0 == null)
				return -1;
			if(arg1 == null)
				return 1;
			
			MetaData md0 = (MetaData)arg0;
			MetaData md1 = (MetaData)arg1;
			
			return md0.getName().toLowerCase().compareTo(md1.getName().toLowerCase());
		}
	}
}
