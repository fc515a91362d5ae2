/*
 * Reads a browsing manager's id, name, description and type attributes, its DataBrowsingInfo and
 * an optional nested RepositoryInfo element from a DOM element, and writes the same data back into
 * an element. setConfiguration runs the superclass, the basic attributes, the browsing info and
 * finally the setAll hook, in that order. getConfiguration mirrors that order and ends with the
 * addAllElements hook. The browsing info created in the constructor also backs the time-zone
 * accessors. Equality and hashing rest on the id alone.
 */
package zalmerio.eye;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.repository.RepositoryInfo;

public class DataBrowsingManager extends zalmerio.eye.util.Configurator implements Cloneable {

	Logger log = Logger.getLogger(getClass());

	public static final String ID_ATT      = "id";
    public static final String NAME_ATT    = "name";
    public static final String DESC_ATT    = "description";
    public static final String TYPE_ATT    = "type";

    public static final String DATA_BROWSER_MANAGER_TAG= "DataBrowsingManager";

    protected String id = "";

    protected String name = "";

    protected String description = "";

    protected String type = "";

    /**
     * Filled in the constructor by the overridable createDataBrowsingInfo, so subclasses can
     * supply their own info type. initInfoConfiguration replaces it only when parsing yields a
     * non-null info. If it is set to null, the time-zone accessors throw NullPointerException.
     */
    protected DataBrowsingInfo browingInfo;

    /**
     * Stays null until setBasicConfiguration or setRepositoryInfo runs;
     * appendRepositoryInfoConfiguration skips it while null.
     */
    protected RepositoryInfo repositoryInfo;

    public DataBrowsingManager(){
        // Runs before any subclass constructor body, so an overriding factory must not depend on
        // subclass fields.
        setDataBrowsingInfo(createDataBrowsingInfo());
    }

    protected void setBasicConfiguration(Element elem){
        id         = elem.getAttribute(ID_ATT );
        name       = elem.getAttribute(NAME_ATT );
        description= elem.getAttribute(DESC_ATT);
        type       = elem.getAttribute(TYPE_ATT);
        // DOM getAttribute returns an empty string for a missing attribute, so type ends up empty
        // rather than null.
        if(type == null || type.length() == 0)
            type = "";

        // Every configuration builds a fresh RepositoryInfo, even when no RepositoryInfo child
        // exists, so settings from an earlier load do not carry over.
        repositoryInfo = new RepositoryInfo();
        Element repElement = zalmerio.eye.util.XMLUtil.getElementByTagName(elem, "RepositoryInfo");
        if(repElement != null){
            repositoryInfo.setConfiguration(repElement);
        }
    }

    public void setConfiguration(Element elem){
        super.setConfiguration(elem);
        setBasicConfiguration(elem);
        initInfoConfiguration(elem);
        setAll(elem);
    }

    /**
     * Subclass hook that runs last, after id, name, type, repository and browsing info are already
     * set.
     */
    protected void setAll(Element e){

    }

    /**
     * The id guard works on a local copy, so a null id field stays null while only the XML gets an
     * empty string; description, in contrast, is reset on the field itself.
     */
    protected void initBasicElementWithAttributes(Element elem){
        String idToXml = id;
        if(idToXml == null)
            idToXml = "";

        if(description == null)
            description = "";

        elem.setAttribute(ID_ATT, idToXml );
        elem.setAttribute(NAME_ATT, name);
        elem.setAttribute(DESC_ATT, description);
        elem.setAttribute(TYPE_ATT, type);
    }

    protected void initInfoConfiguration(Element elem){
        DataBrowsingInfo info = DataBrowsingInfo.createDataBrowsingInfo(elem);
        if(info != null)
            setDataBrowsingInfo(info);
    }

    protected void appendInfoConfiguration(Document doc, Element elem){
        DataBrowsingInfo info = getDataBrowserInfo();
        if(info != null){
            elem.appendChild(info.getConfiguration(doc));
        }
    }

    protected void appendRepositoryInfoConfiguration(Document doc, Element elem){
        if(repositoryInfo != null){
            Element e = repositoryInfo.getConfiguration(doc);
            if(e != null){
                elem.appendChild(e);
            }
        }
    }




    /**
     * Subclass hook for extra child elements, appended after the info and repository elements.
     */
    protected void addAllElements(Document doc, Element elem){}

    public String getTagName(){ return DATA_BROWSER_MANAGER_TAG; }

    /**
     * The superclass creates the element; the steps below fill it in the same order
     * setConfiguration reads it.
     */
    public Element getConfiguration(Document doc){
        Element elem = super.getConfiguration(doc);

        initBasicElementWithAttributes(elem);
        appendInfoConfiguration(doc, elem);
        appendRepositoryInfoConfiguration(doc, elem);
        addAllElements(doc, elem);

        return elem;
    }

    public String getName(){ return name; }

    public String getId(){ return id; }

    public String getDescription(){ return description; }

    public void setDescription(String desc){ description = desc; }

    public void setName(String name){ this.name = name; }

    public void setID(String id){ this.id = id; }

    public void setType(String type){ this.type = type; }

    public String getType(){ return type; }

    public DataBrowsingInfo getDataBrowserInfo(){ return browingInfo;}

    public void setDataBrowsingInfo(DataBrowsingInfo info){ browingInfo = info;}

    protected DataBrowsingInfo createDataBrowsingInfo(){
        return new DataBrowsingInfo();
    }

    public java.util.TimeZone getTimeZone() {
        return getDataBrowserInfo().getTimeZone();
    }

    public void setTimeZone(java.util.TimeZone _timeZone) {
        getDataBrowserInfo().setTimeZone(_timeZone);
    }

    /**
     * Reads the info's isUsedDefaultTimeZone field directly rather than through a getter.
     */
    public boolean isUsingDefaultTimeZone(){ return getDataBrowserInfo().isUsedDefaultTimeZone; }

    public void setUsingDefaultTimeZone(boolean state){ getDataBrowserInfo().setUsingDefaultTimeZone(state);}

    public String toString() { return getName(); }

    /**
     * Managers are equal when their ids match. A null id makes an object equal only to itself,
     * which hashCode matches by falling back to the identity hash.
     */
    public boolean equals(Object obj) {

    	if (obj == this) {
    		return true;
    	}
    	if (id == null) {
    		return false;
    	}

		if ((obj != null) && (obj instanceof DataBrowsingManager)) {
			DataBrowsingManager data = (DataBrowsingManager) obj;
			return getId().equals(data.getId());
		} else {
			return false;
		}

    }

    public int hashCode() {
    	if (id == null) {
    		return System.identityHashCode(this);
    	}
    	return getId().hashCode();
    }

	public RepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}

	public void setRepositoryInfo(RepositoryInfo repositoryInfo) {
		this.repositoryInfo = repositoryInfo;
	}


}
