/*
 * Holds an analyzer's key, its class key and its string properties, all filled from an Analyzer
 * XML element. setConfiguration reads the two key attributes and copies each AnalyzerProperty
 * under the first AnalyzerProperties element into a Properties object. getConfiguration builds no
 * element and returns null.
 */
package zalmerio.eye.analytics.conf;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class AnalyzerConfiguration implements XmlCofingFile {
	public static final String ANALYZER_KEY_ATT = "analyzerKey";
	public static final String ANALYZER_CLASS_KEY_ATT = "analyzerClassKey";
	public static final String ANALYZER_PROPERTIES_TAG = "AnalyzerProperties";
	public static final String ANALYZER_PROPERTY_TAG = "AnalyzerProperty";
	public static final String ANALYZER_PROPERTY_KEY_ATT = "key";
	public static final String ANALYZER_PROPERTY_VALUE_ATT = "value";
	
	private String analyzerKey;
	private String analyzerClassKey;
	/**
	 * Starts empty. setConfiguration adds to it, so repeated calls merge properties, while
	 * setAnalyzerProperties replaces the whole object.
	 */
	private Properties analyzerProperties = new Properties();
	
	public String getAnalyzerKey() {
		return analyzerKey;
	}

	public void setAnalyzerKey(String analyzerKey) {
		this.analyzerKey = analyzerKey;
	}

	public String getAnalyzerClassKey() {
		return analyzerClassKey;
	}

	public void setAnalyzerClassKey(String analyzerClassKey) {
		this.analyzerClassKey = analyzerClassKey;
	}

	public Properties getAnalyzerProperties() {
		return analyzerProperties;
	}
	
	/**
	 * Returns null for a key that was never set.
	 */
	public String getAnalyzerProperty(String key) {
		return analyzerProperties.getProperty(key);
	}

	public void setAnalyzerProperties(Properties analyzerProperties) {
		this.analyzerProperties = analyzerProperties;
	}
	
	public Element getConfiguration(Document doc) {
		return null;
	}
	
	/**
	 * A null element leaves every field as it was.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		// getAttribute returns an empty string for an absent attribute, so a missing attribute
		// overwrites the key with "".
		setAnalyzerKey(elem.getAttribute(ANALYZER_KEY_ATT));
		setAnalyzerClassKey(elem.getAttribute(ANALYZER_CLASS_KEY_ATT));
		NodeList nl = elem.getElementsByTagName(ANALYZER_PROPERTIES_TAG);
		if (nl != null && nl.getLength()>0) {
			Element analyzerPropertiesElement = (Element)nl.item(0);
			if (analyzerPropertiesElement != null) {
				List analyzerPropertyElements = XMLUtil.getElementsByTagName(analyzerPropertiesElement, ANALYZER_PROPERTY_TAG);
				if (analyzerPropertyElements != null && analyzerPropertyElements.size() > 0) {
					Element analyzerPropertyElement = null;
					String key = null;
					String value = null;
					for (int i=0; i<analyzerPropertyElements.size(); i++) {
						analyzerPropertyElement = (Element)analyzerPropertyElements.get(i);
						key = analyzerPropertyElement.getAttribute(ANALYZER_PROPERTY_KEY_ATT);
						value = analyzerPropertyElement.getAttribute(ANALYZER_PROPERTY_VALUE_ATT);
						// When two properties share a key, the later one wins. A property with no
						// key attribute is stored under the empty string.
						analyzerProperties.setProperty(key, value);
					}
				}
			}
		}
	}
}
