/*
 * Looks up message text by key in a Properties table and, when arguments are given, fills them
 * into the text with MessageFormat. The table comes from a constructor, a configuration string,
 * Property child elements or setProperties. getConfiguration writes the table back as Property
 * children after whatever the superclass writes.
 */
package zalmerio.eye.data.util.transformers.mapping;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class DefaultMessageMapping extends Configurator implements ZalmerioMessageMapping {
	public static final String PROPERTY_TAG = "Property";
	public static final String KEY_ATT = "key";
	public static final String VALUE_ATT = "value";
	
	protected Properties prop;
	protected HashMap formats = new HashMap();
	
	public DefaultMessageMapping() {
	}	
	
	public DefaultMessageMapping(Properties prop) {
		setProperties(prop);
	}

	public String getTagName() {
		return ZalmerioMessageMapping.MESSAGE_MAPPING_TAG;
	}

	public void setConfiguration(String config) {
		prop = ZalmerioUtil.getPropertiesFromString(config);
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setPropertiesConfiguration(elem);
	}
	
	/**
	 * Builds a fresh table from the Property children and replaces the current one wholesale, so
	 * earlier entries are dropped. A key repeated in two children keeps the later value.
	 */
	protected void setPropertiesConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, PROPERTY_TAG);
		Properties map = new Properties();;
		for(int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			map.setProperty(e.getAttribute(KEY_ATT), e.getAttribute(VALUE_ATT));
		}
		setProperties(map);
	}
	
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		appendPropertiesConfiguration(doc, e);
		return e;
	}
	
	/**
	 * Entries are appended in the table's key iteration order, which need not match the order they
	 * were read in.
	 */
	protected void appendPropertiesConfiguration(Document doc, Element e) {
		Properties map = getProperties();
		Iterator iter = map.keySet().iterator();
		while(iter.hasNext()) {
			String key = (String)iter.next();
			String value = map.getProperty(key);
			Element propertyElem = doc.createElement(PROPERTY_TAG);
			propertyElem.setAttribute(KEY_ATT, key);
			propertyElem.setAttribute(VALUE_ATT, value);
			e.appendChild(propertyElem);
		}
	}
	
	/**
	 * With a non-empty argument array the stored text is used as a MessageFormat pattern, so key
	 * greet with text Hi {0} and args [Ann] gives Hi Ann. With null or zero args the text is
	 * returned as stored, with braces and quotes untouched. An unknown key gives null either way.
	 */
	public String getMessage(String key, Object[] data) {
		String message = null;
		if(data != null && data.length > 0) {
			String pattern = getMessageFormat(key);
			if(pattern != null) {
				message = MessageFormat.format(pattern, data);
			}
		}
		else {
			message = getProperty(key);
		}
		return message;
	}
	
	protected String getProperty(String key) {
		return prop == null ? null : prop.getProperty(key);
	}

	protected String getMessageFormat(String key) {
		return getProperty(key);
	}



	public Properties getProperties() {
		return prop;
	}

	public void setProperties(Properties prop) {
		this.prop = prop;
	}

}
