/*
 * Binds a Tomcat-on-Windows signature to its helper; configuration is inherited from
 * WindowsSignature, as nothing here overrides setConfiguration.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.tomcat;

import zalmerio.eye.admin.wizards.common.signatures.WindowsSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;

/**
 * Signature of Tomcat on a Windows host; TomcatWindowsSignatureHelper does its discovery.
 */
public class TomcatWindowsSignature extends WindowsSignature {


	public WizardSignatureHelper getWizardSignatureHelper() {
		// Each call returns a new helper holding this signature.
		return new TomcatWindowsSignatureHelper(this);
	}
}
