/*
 * Abstract base for token filters configured from XML elements: setConfiguration copies the id,
 * name and classKey attributes into fields exposed by the getters, and getConfiguration writes
 * nothing back. Subclasses extend setConfiguration and call this version first, as the pattern
 * filter does.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;

/**
 * Base class for token filters configured from XML
 */
public abstract class ZalmerioTokenFilter extends TokenFilter  implements XmlCofingFile {
    public static final String ATT_ID = "id";
    public static final String ATT_NAME = "name";
    public static final String ATT_DESC = "description";
    public static final String ATT_CLASS = "classKey";
    
    protected String name = null;
    protected String id = null;
    protected String classKey = null;
  
  public ZalmerioTokenFilter() {
    // Leaves the wrapped stream null, so such an instance has no input to read until one is
    // provided.
    super(null);
  }
  
    public ZalmerioTokenFilter(TokenStream in) {
        super(in);
    }

    public Element getConfiguration(Document doc) {
        return null;
    }

    /**
     * A null element leaves all three fields unchanged; otherwise each is overwritten with the
     * attribute as read.
     */
    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }
        setId(elem.getAttribute(ATT_ID));
        setName(elem.getAttribute(ATT_NAME));
        setClassKey(elem.getAttribute(ATT_CLASS));
    }

    public String getClassKey() {
        return classKey;
    }

    public void setClassKey(String classKey) {
        this.classKey = classKey;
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
}
