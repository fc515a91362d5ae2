package zalmerio.eye.data.util.similarity.admin.filters;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;

/**
 * Class that represents a filter that can be used to structure results
 * A filter is defined by the type that defines its class. And furthermore it can be described 
 * by an XML configuration.  
 */

public abstract class SimilarityResultsBucketFilter implements Serializable {
	public final static String RESULT_FILTER_ELE="ResultFilter";
	public final static String CLASS_KEY_ATT="classKey";
	
	protected static HashMap typesMap=new HashMap();
	static {
		typesMap.put("text", "zalmerio.eye.data.util.similarity.admin.filters.SimilarityTextResultFilter");
	}
	
	public abstract String getType();
	
	/**
	 * Does nothing by default. Subclasses override it to read their own settings from the element.
	 */
	public void setConfiguration(Element elem) {
	}
	
	public Element getConfiguration(Document doc) {
		Element elem=null;
		
		elem=doc.createElement(RESULT_FILTER_ELE);
		
		// Writes the short key when getType() is registered and the full class name otherwise.
		// createFilter accepts both forms, so a written configuration reads back to the same
		// class.
		if (typesMap.containsKey(getType())) {
			elem.setAttribute(CLASS_KEY_ATT, getType());
		} else {
			elem.setAttribute(CLASS_KEY_ATT, getClass().getName());
		}
		
		return elem;
	}
	
	/**
	 * Any failure while building or serializing gives null instead of an exception.
	 */
	public String getConfigurationAsStr () {
		try {
			Document doc=XMLUtil.buildXml();
			Element e=getConfiguration(doc);
			
			if (e!=null) {
				return XMLUtil.getXml(e, true);
			}
		} catch (Exception e) {
			
		}
		
		return null;
	}
		
	/**
	 * Create a filter using an xml element
	 */
	public static SimilarityResultsBucketFilter createFilter(Element elem) {
		SimilarityResultsBucketFilter result=null;
		
		if (elem!=null) {
			String classKey=XMLUtil.getAttribute(elem, CLASS_KEY_ATT, null);
			if (classKey!=null) {
				// A registered short key is turned into its class name. Any other value is used as
				// a class name directly.
				if (typesMap.containsKey(classKey)) {
					classKey=(String)typesMap.get(classKey);
				} 
				
				result=(SimilarityResultsBucketFilter)ClassResourceManager.createObject(classKey);
				if (result!=null) {
					// Configuration is applied only after construction, so the subclass sees its
					// attributes on a fully built object.
					result.setConfiguration(elem);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Create a filter parsing the string that represents the xml configuration for a given filter
	 */
	public static SimilarityResultsBucketFilter createFilter(String str) {
		SimilarityResultsBucketFilter result=null;
		
		// Null or empty input gives null without parsing.
		if (str==null || str.length()==0) {
			return null;
		}
		
		try {
			Element elem=XMLUtil.parseString(str);
			
			if (elem!=null) {
				result=createFilter(elem);
			} else {
				System.out.println("elem = "+elem);
			}
		} catch (Exception e) {
		}
		
		return result;
	}
	
}
