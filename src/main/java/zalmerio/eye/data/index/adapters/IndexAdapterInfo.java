/*
 * Holds one adapter's description read from an IndexAdapter XML element and turns it into a live
 * adapter. setConfiguration parses the id, name, description, class key and group and keeps the
 * element. createIndexAdapter then instantiates classKey through ClassResourceManager and hands
 * that same element to the new adapter's setConfiguration. Unless setConfiguration has run with an
 * element first, the element passed on is null.
 */
package zalmerio.eye.data.index.adapters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;

public class IndexAdapterInfo implements XmlCofingFile ,Cloneable {
	  public static final String INDEX_ADAPTER_TAG = "IndexAdapter";
	  public static final String ATT_ID = "id" ;
	  public static final String ATT_NAME = "name" ;
	  public static final String ATT_DESC = "description" ;
	  public static final String ATT_CLASS = "classKey" ;
	  public static final String ATT_GROUP = "group" ;
	  protected String name = null ;
	  protected String id = null ;
	  protected String description = null;
	  protected String type = null;
	  protected String classKey = null ;
	  protected int group ;
	  protected Element indexElem ;

	  public IndexAdapter createIndexAdapter(){
		  String cl = classKey ;
		  Object obj = ClassResourceManager.createObject(cl) ;
		  if(obj==null)return null ;
		  // If classKey names a class that is not an IndexAdapter, this cast throws
		  // ClassCastException.
		  IndexAdapter result = (IndexAdapter)obj ;
		  result.setConfiguration(indexElem);
		  return result ;
	  }
	  
	  public Element getConfiguration(Document document){
		  // Ignores the document and returns the stored element, which stays null until
		  // setConfiguration receives a non-null one.
		  return indexElem ;
	  } 
	  
	  public void setConfiguration(Element elem){
	    if(elem==null)return ;		  
	    setId(elem.getAttribute(ATT_ID));
	    setName(elem.getAttribute(ATT_NAME));
	    setDescription(elem.getAttribute(ATT_DESC));
	    setClassKey(elem.getAttribute(ATT_CLASS));
	    // A group of "12" gives 12; a missing or non-numeric value such as "abc" makes parseInt
	    // throw, and the group falls back to -1.
	    try{
	    	 setGroup(Integer.parseInt(elem.getAttribute(ATT_GROUP)));
		}catch(Exception e){
			 setGroup(-1);
		}
	    indexElem = elem ;
	  }
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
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
	public String getClassKey() {
		return classKey;
	}
	public void setClassKey(String classKey) {
		this.classKey = classKey;
	}
	public int getGroup() {
		return group;
	}
	public void setGroup(int group) {
		this.group = group;
	}
	
    /**
     * Shallow copy: the clone shares the same indexElem, so changes to that element show in both.
     * The catch cannot be reached because the class implements Cloneable.
     */
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch(CloneNotSupportedException e) {
        } 
        return o;
    }
 
}
