/*
 * Binds an Apache-on-Windows signature to its helper; configuration is inherited from
 * WindowsSignature, as nothing here overrides setConfiguration.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.apache;

import zalmerio.eye.admin.wizards.common.signatures.WindowsSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;

/**
 * Signature of Apache on a Windows host; ApacheWindowsSignatureHelper does its discovery.
 */
public class ApacheWindowsSignature extends WindowsSignature {


	public WizardSignatureHelper getWizardSignatureHelper() {
		// Each call returns a new helper holding this signature.
		return new ApacheWindowsSignatureHelper(this);
	}
}
