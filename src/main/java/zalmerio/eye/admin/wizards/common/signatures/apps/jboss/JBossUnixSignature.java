/*
 * Configures a JBoss-on-Unix signature from an XML element and hands out the discovery helper
 * bound to it.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.jboss;

import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.signatures.UnixSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;

/**
 * Signature of JBoss on a Unix host; JBossUnixSignatureHelper does its discovery.
 */
public class JBossUnixSignature extends UnixSignature {

	public void setConfiguration(Element elem) {
		// The Unix base settings are read first, then the signature attributes from the same
		// element.
		super.setConfiguration(elem);
		setSignatureAttributes(elem);
	}

	public WizardSignatureHelper getWizardSignatureHelper() {
		// Builds a new helper around this signature on every call; none is kept.
		return new JBossUnixSignatureHelper(this);
	}
}
