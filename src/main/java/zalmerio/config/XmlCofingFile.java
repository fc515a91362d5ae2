package zalmerio.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A configuration object that is loaded from, and stored back to, an XML element
 */
public interface XmlCofingFile {

	/**
	 * Load the configuration from the given element
	 */
	public void setConfiguration(Element elem);

	/**
	 * Build the element that stores the current configuration in the given document
	 */
	public Element getConfiguration(Document doc);
}
