/*
 * Binds a Weblogic-on-Windows signature to its helper; configuration is inherited from
 * WindowsSignature, as nothing here overrides setConfiguration.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.weblogic;

import zalmerio.eye.admin.wizards.common.signatures.WindowsSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;

/**
 * Signature of Weblogic on a Windows host; WeblogicWindowsSignatureHelper does its discovery.
 */
public class WeblogicWindowsSignature extends WindowsSignature {


	public WizardSignatureHelper getWizardSignatureHelper() {
		// Each call returns a new helper holding this signature.
		return new WeblogicWindowsSignatureHelper(this);
	}
}
