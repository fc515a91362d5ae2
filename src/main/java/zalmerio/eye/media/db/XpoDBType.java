/*
 * Holds the id and display name of one database type, read from and written to a DBType XML
 * element. Instances order by name, ignoring case, with a type named "other" placed ahead of the
 * rest. A null or non-XpoDBType argument sorts before this one.
 */
package zalmerio.eye.media.db;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XpoDBType implements Comparable{

    public static final String DB_TYPE_TAG      = "DBType";
    public static final String ATT_ID           = "id";
    public static final String ATT_NAME         = "name";
    
    protected String id;
    protected String name;
    
    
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
    
    /**
     * A missing attribute is read back as an empty string by the DOM getAttribute.
     */
    public void setConfiguration(Element elem) {
        if (elem == null)
            return;
        setId(elem.getAttribute(ATT_ID));
        setName(elem.getAttribute(ATT_NAME));
    }

    public Element getConfiguration(Document doc){
        Element elem = doc.createElement(DB_TYPE_TAG);
        elem.setAttribute(ATT_ID, getId());
        elem.setAttribute(ATT_NAME, getName());
        return elem;
    }
    
    /**
     * The "other" checks come before the name comparison, so "other" sorts first regardless of the
     * other type's name.
     */
    public int compareTo(Object o) {
        if(o == null){
            return 1;
        }
        if(!(o instanceof XpoDBType)){
            return 1;
        }
        if(getName().equalsIgnoreCase("other")){
            return -1;
        }
        
        XpoDBType other = (XpoDBType)o;
        if(other.getName().toLowerCase().equals("other")){
            return 1;
        }
        return getName().toLowerCase().compareTo(other.getName().toLowerCase());
    }

}
