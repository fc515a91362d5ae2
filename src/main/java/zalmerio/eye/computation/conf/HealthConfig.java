/*
 * Holds one health type as a type key and a display name, read from and written back to a
 * HealthConfig XML element. A missing type attribute reads as an empty string. A missing name
 * attribute takes the type, so an element with only type="risk" gets the name "risk". Both values
 * are always written back, even when empty.
 */
package zalmerio.eye.computation.conf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One health type of the dashboard: &lt;HealthConfig type="risk" name="Risk"/&gt;.
 */
public class HealthConfig {

	public static final String HEALTH_CONFIG_ELE = "HealthConfig";
	public static final String TYPE_ATT = "type";
	public static final String NAME_ATT = "name";

	protected String type = "";

	protected String name = "";

	public void setConfiguration(Element elem) {
		type = XMLUtil.getAttribute(elem, TYPE_ATT, "");
		name = XMLUtil.getAttribute(elem, NAME_ATT, type);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(HEALTH_CONFIG_ELE);
		elem.setAttribute(TYPE_ATT, type);
		elem.setAttribute(NAME_ATT, name);
		return elem;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
