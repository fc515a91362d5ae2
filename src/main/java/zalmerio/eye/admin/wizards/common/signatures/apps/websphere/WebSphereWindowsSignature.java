/*
 * Binds a WebSphere-on-Windows signature to its helper; configuration is inherited from
 * WindowsSignature, as nothing here overrides setConfiguration.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.websphere;

import zalmerio.eye.admin.wizards.common.signatures.WindowsSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;

/**
 * Signature of WebSphere on a Windows host; WebSphereWindowsSignatureHelper does its discovery.
 */
public class WebSphereWindowsSignature extends WindowsSignature {


	public WizardSignatureHelper getWizardSignatureHelper() {
		// Each call returns a new helper holding this signature.
		return new WebSphereWindowsSignatureHelper(this);
	}
}
