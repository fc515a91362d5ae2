/*
 * Default wizard builder that hands all step handling to a WizardControler. setConfiguration
 * creates a fresh controller from the builder element. getConfiguration writes a WizardBuilder
 * element naming the runtime class, then lets the controller add its properties and steps.
 */
package zalmerio.eye.admin.wizards.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The usual wizard builder: the wizard's steps come from the WizardViewControl elements of its
 * WizardBuilder element, in order.
 */
public class DefaultWizardBuilder implements WizardBuilder {

	protected WizardControler controler;
	protected WizardInfo wizardInfo;

	public void setConfiguration(Element elem, WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
		// Each call replaces the controller, so steps from an earlier configuration are dropped,
		// not merged.
		controler = new WizardControler();
		controler.setConfiguration(elem, wizardInfo);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(WizardInfo.WIZARD_BUILDER_ELE);
		// getClass() records the actual subclass name when one is used.
		elem.setAttribute("class", getClass().getName());
		if (controler != null) {
			controler.addConfiguration(doc, elem);
		}
		return elem;
	}

	public WizardControler getControler() {
		return controler;
	}

	public void setControler(WizardControler controler) {
		this.controler = controler;
	}

	public WizardInfo getWizardInfo() {
		return wizardInfo;
	}
}
