/*
 * Contract for turning a key and optional arguments into message text, configured from a string or
 * an XML element and saved back to XML.
 */
package zalmerio.eye.data.util.transformers.mapping;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ZalmerioMessageMapping {
	public static final String MESSAGE_MAPPING_TAG = "MessageMapping";
	
	public String getMessage(String key, Object[] data);	
	
	public void setConfiguration(String config);
	public void setConfiguration(Element elem);
	public Element getConfiguration(Document doc);
}
