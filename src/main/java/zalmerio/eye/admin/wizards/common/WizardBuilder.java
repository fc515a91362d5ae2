/*
 * Contract for objects that read a wizard's step setup from an element and write it back into a
 * given document.
 */
package zalmerio.eye.admin.wizards.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a wizard's steps from the WizardBuilder element of its wizard.xml (whose "class"
 * attribute names the builder).
 */
public interface WizardBuilder {

	public void setConfiguration(Element elem, WizardInfo wizardInfo);

	public Element getConfiguration(Document doc);
}
