/*
 * Gives the XML builders a shared logger, setup and output methods that do nothing until a
 * subclass overrides them, and an id generator.
 */
package zalmerio.logic.brain.admin.xml;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the builders that read a part of the brain configuration from XML (an element given, or
 * the file named by the xmlFile attribute of their configuration element).
 */
public class XMLConfigurationBuilder {

	public static final String XML_FILE_ATT = "xmlFile";

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * The counter is shared by every builder in the process and is guarded by the class lock in
	 * generateId.
	 */
	protected static long idCounter = 0;

	public XMLConfigurationBuilder() {
	}

	public void setConfiguration(Element elem) {
	}

	public Element getConfiguration(Document doc) {
		return null;
	}

	/**
	 * @return a new id, unique in this run, for example "routineParadigm_1284038842000_3"
	 */
	public String generateId(String prefix) {
		long count;
		// The counter is raised under the class lock so that two threads never get the same count.
		// This keeps ids unique even when the millisecond time is equal.
		synchronized (XMLConfigurationBuilder.class) {
			count = ++idCounter;
		}
		return prefix + "_" + System.currentTimeMillis() + "_" + count;
	}
}
