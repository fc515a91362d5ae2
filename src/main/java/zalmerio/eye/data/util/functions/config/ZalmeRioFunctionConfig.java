/*
 * Reads and writes the attributes of a function element, and leaves to each subclass the value of
 * its type attribute and how its instance is created. setConfiguration reads key, class and
 * description; getConfiguration writes them back together with getType(), so reading an element
 * and writing it again keeps the same attributes, except that an empty description is left out.
 */
package zalmerio.eye.data.util.functions.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * The definition of an expression function: a <code>Function</code> element of a functions file
 * (conf/functions/system or user) with the function key (its name in expressions), its class and
 * a description.
 */
public abstract class ZalmeRioFunctionConfig extends Configurator {
	public static final String FUNCTION_TAG = "Function";
	public static final String KEY_ATT = "key";
	public static final String CLASS_ATT = "class";
	public static final String TYPE_ATT = "type";
	public static final String DESCRIPTION_ATT = "description";

	protected String key;
	protected String className;
	protected String description = "";

	public String getTagName() {
		return FUNCTION_TAG;
	}

	/**
	 * @return the value of the type attribute ("simple" or "agg")
	 */
	public abstract String getType();

	public void setConfiguration(Element elem) {
		// The base configuration is read first, then the function's own attributes; key and class
		// stay null when they are missing.
		super.setConfiguration(elem);
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, null));
		setClassName(XMLUtil.getAttribute(elem, CLASS_ATT, null));
		setDescription(XMLUtil.getAttribute(elem, DESCRIPTION_ATT, ""));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(getTagName());
		// The type attribute is never read back in setConfiguration; it comes from the subclass,
		// so the choice of config class decides it.
		elem.setAttribute(TYPE_ATT, getType());
		if (key != null)
			elem.setAttribute(KEY_ATT, key);
		if (className != null)
			elem.setAttribute(CLASS_ATT, className);
		if (description != null && description.length() > 0)
			elem.setAttribute(DESCRIPTION_ATT, description);
		return elem;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
