/*
 * Gives result filters a way to be saved to and rebuilt from XML. getConfiguration writes a
 * ResultFilter element whose classKey attribute holds either the short type key registered in
 * typesMap or the concrete class name. createFilter reads that attribute back, turns a short key
 * into a class name, creates the object through ClassResourceManager and lets it read the rest of
 * the element through setConfiguration. Subclasses supply getType and override the configuration
 * pair to add their own attributes, while the string methods wrap the same path in text form.
 */
package zalmerio.eye.knowledge.common.filters;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;

public abstract class KnowledgeResultFilter implements Serializable {
    public static final String RESULT_FILTER_ELE = "ResultFilter";
    public static final String CLASS_KEY_ATT = "classKey";

    /**
     * Maps short type keys to fully qualified class names and is shared by every instance; a key
     * listed here is written in short form and resolved back on read.
     */
    protected static HashMap typesMap = new HashMap();

    static {
        typesMap.put("text", "zalmerio.eye.knowledge.common.filters.TextResultFilter");
    }


    public abstract String getType();

    public void setConfiguration(Element elem) {
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(RESULT_FILTER_ELE);

          // Example: a filter whose getType returns "text" is written as classKey="text", while a
          // type with no entry writes its class name, which createFilter then passes to
          // ClassResourceManager as it is.
          if( typesMap.containsKey(getType()))
            elem.setAttribute(CLASS_KEY_ATT, getType());
          else
           elem.setAttribute(CLASS_KEY_ATT, getClass().getName());

        return elem;
    }

    public String getConfigurationAsStr() {
          // Any exception while building or serialising the document gives null, as does a null
          // element.
          try {
            Document doc = XMLUtil.buildXml();
            Element e = getConfiguration(doc);
            if (e != null){

              return XMLUtil.getXml(e, true);
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns null when the element is null, has no classKey, or ClassResourceManager returns
     * null; a created object that is not a KnowledgeResultFilter fails the cast with
     * ClassCastException.
     */
    public static KnowledgeResultFilter createFilter(Element elem) {
        KnowledgeResultFilter result = null;
        if (elem != null) {
            String classKey = XMLUtil.getAttribute(elem, CLASS_KEY_ATT, null);
            if (classKey != null) {
                if (typesMap.containsKey(classKey))
                    classKey = (String) typesMap.get(classKey);
                result = (KnowledgeResultFilter) ClassResourceManager.
                    createObject(classKey);
                if (result != null)
                    result.setConfiguration(elem);
            }
        }
        return result;
    }

    /**
     * Parses the text to an element and delegates to the element overload; null, empty or
     * unparseable input gives null.
     */
    public static KnowledgeResultFilter createFilter(String str) {
        KnowledgeResultFilter result = null;
        if (str != null && str.length() != 0) {
            try {
                Element elem = XMLUtil.parseString(str);
                if (elem != null)
                    return createFilter(elem);
                else System.out.println("elem = " + elem);
            }
            catch (Exception e) {
                result = null;
            }
        }
        return result;
    }

}
