/*
 * Reads and writes an action that prints a message, with a flag telling it to use the log.
 */
package zalmerio.logic.brain.admin.xml.actions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.SystemOutAlertAction;

/**
 * An action that prints the alert message (message template, and useLog to write it to the log).
 */
public class XMLSystemOutActionBuilder extends XMLActionBuilder {

	public static final String MESSAGE_ATT = "message";
	public static final String USE_LOG_ATT = "useLog";

	public AlertAction createAction(Element elem) {
		SystemOutAlertAction action = new SystemOutAlertAction();
		setActionInfo(elem, action);
		action.setMessage(XMLUtil.getAttribute(elem, MESSAGE_ATT, ""));
		// useLog is false when the attribute is absent.
		action.setUseLog(XMLUtil.getAttribute(elem, USE_LOG_ATT, false));
		return action;
	}

	public Element getElementForAction(Document doc, SystemOutAlertAction action) {
		Element elem = super.getElementForAction(doc, action);
		if (elem != null) {
			// A null message is written as an empty string, the same value a missing attribute
			// reads as.
			elem.setAttribute(MESSAGE_ATT, action.getMessage() == null ? "" : action.getMessage());
			elem.setAttribute(USE_LOG_ATT, String.valueOf(action.isUseLog()));
		}
		return elem;
	}
}
