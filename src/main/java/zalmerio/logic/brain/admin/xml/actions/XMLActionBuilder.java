/*
 * Maps an AlertAction to its XML element and back. createAction asks AlertAction for an instance
 * of the element's type, then fills the shared fields through setActionInfo, which subclasses
 * reuse after making their own action. getElementForAction writes the same fields back. It also
 * records this builder's class as builderKey, so the reader can pick the same builder later.
 */
package zalmerio.logic.brain.admin.xml.actions;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;

/**
 * Reads and writes an AlertAction element: the builder class (builderKey), the action type, id,
 * name and description. Subclasses add what their kind of action holds.
 */
public class XMLActionBuilder {

	public static final String ACTION_ELE = "AlertAction";
	public static final String BUILDER_KEY_ATT = "builderKey";
	public static final String TYPE_ATT = "type";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	public static final String SYSTEM_STATE_ATT = "systemState";

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * @return the action of the element's type, or null for an unknown type
	 */
	public AlertAction createAction(Element elem) {
		AlertAction action = AlertAction.createAction(elem.getAttribute(TYPE_ATT));
		if (action == null) {
			log.error("Unknown alert action type " + elem.getAttribute(TYPE_ATT));
			return null;
		}
		setActionInfo(elem, action);
		return action;
	}

	protected void setActionInfo(Element elem, AlertAction action) {
		String id = elem.getAttribute(ID_ATT);
		// An empty id leaves whatever id the new action already has.
		if (id.length() > 0) {
			action.setId(id);
		}
		action.setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		action.setDescription(XMLUtil.getAttribute(elem, DESCRIPTION_ATT, ""));
		// A missing systemState reads as 0, and a missing name or description reads as an empty
		// string.
		action.setSystemState(XMLUtil.getAttribute(elem, SYSTEM_STATE_ATT, 0));
	}

	/**
	 * @param doc the owner document; null makes a new one
	 */
	public Element getElementForAction(Document doc, AlertAction action) {
		try {
			if (doc == null) {
				doc = XMLUtil.buildXml();
			}
			Element elem = doc.createElement(ACTION_ELE);
			// The runtime class is written, so elements written by a subclass name that subclass
			// and are read back by it.
			elem.setAttribute(BUILDER_KEY_ATT, getClass().getName());
			if (action.getType() != null) {
				elem.setAttribute(TYPE_ATT, action.getType());
			}
			if (action.getId() != null) {
				elem.setAttribute(ID_ATT, action.getId());
			}
			if (action.getName() != null) {
				elem.setAttribute(NAME_ATT, action.getName());
			}
			if (action.getDescription() != null) {
				elem.setAttribute(DESCRIPTION_ATT, action.getDescription());
			}
			// systemState is always written, even when it is 0, unlike the optional attributes
			// above.
			elem.setAttribute(SYSTEM_STATE_ATT, String.valueOf(action.getSystemState()));
			return elem;
		} catch (Exception e) {
			log.error("Failed to write action " + action, e);
			return null;
		}
	}
}
