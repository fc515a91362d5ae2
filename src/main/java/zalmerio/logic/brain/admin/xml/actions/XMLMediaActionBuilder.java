/*
 * Reads and writes an action that sends its alert through a PostOffice media.
 */
package zalmerio.logic.brain.admin.xml.actions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.MailAlertAction;
import zalmerio.logic.alert.engine.actions.MediaAlertAction;

/**
 * An action that sends the alert through a media; the mail media is written as a child element.
 */
public class XMLMediaActionBuilder extends XMLActionBuilder {

	public static final String MEDIA_ELE = "Media";

	public AlertAction createAction(Element elem) {
		// A missing type defaults to the mail type. Any type that doesn't yield a media action is
		// replaced by a mail action, so the later cast to MediaAlertAction holds.
		AlertAction action = AlertAction.createAction(XMLUtil.getAttribute(elem, TYPE_ATT, MailAlertAction.MAIL_TYPE));
		if (!(action instanceof MediaAlertAction)) {
			action = new MailAlertAction();
		}
		setActionInfo(elem, action);
		Element mediaElem = XMLUtil.getFirstElementByTagName(elem, MEDIA_ELE);
		if (mediaElem != null) {
			// The first child element of Media configures the post office. A Media element with no
			// child element is used itself.
			Element child = XMLUtil.getFirstElementByTagName(mediaElem, "*");
			PostOffice postOffice = new PostOffice();
			postOffice.setConfiguration(child != null ? child : mediaElem);
			((MediaAlertAction) action).setMedia(postOffice);
		}
		return action;
	}

	public Element getElementForAction(Document doc, MediaAlertAction action) {
		Element elem = super.getElementForAction(doc, action);
		// Only a PostOffice media is written; with any other media the element gets no Media
		// child.
		if (elem != null && action.getMedia() instanceof PostOffice) {
			// The new elements come from the action element's own document, which is new when doc
			// was null, so they can be appended to it.
			Element mediaElem = elem.getOwnerDocument().createElement(MEDIA_ELE);
			Element conf = ((PostOffice) action.getMedia()).getConfiguration(elem.getOwnerDocument());
			if (conf != null) {
				mediaElem.appendChild(conf);
			}
			elem.appendChild(mediaElem);
		}
		return elem;
	}
}
