/*
 * A named id pattern that can be switched off, read from a DetectionId element; setConfiguration
 * is the only way its fields change.
 */
package zalmerio.logic.detect;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A kind of id the detection looks for in the records' fields: its value is a regular expression
 * (when it has a group, the group is the id found). An inactive one is not looked for.
 */
public class DetectionId {

	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String VALUE_ATT = "value";
	public static final String ACTIVE_ATT = "active";

	protected String id;

	protected String name;

	protected String value;

	protected boolean active = true;

	/**
	 * Reads a DetectionId element: id, name, value (the expression) and active (default true).
	 */
	public void setConfiguration(Element elem) {
		id = elem.getAttribute(ID_ATT);
		// The id is passed as the default, so a missing name shows as the id.
		name = XMLUtil.getAttribute(elem, NAME_ATT, id);
		// A missing value gives an empty string, not null, by DOM rules.
		value = elem.getAttribute(VALUE_ATT);
		// Active unless the attribute says otherwise.
		active = XMLUtil.getAttribute(elem, ACTIVE_ATT, true);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isActive() {
		return active;
	}
}
