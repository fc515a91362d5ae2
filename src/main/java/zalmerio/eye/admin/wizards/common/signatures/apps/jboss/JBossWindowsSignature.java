/*
 * Binds a JBoss-on-Windows signature to its helper; configuration is inherited from
 * WindowsSignature, as nothing here overrides setConfiguration.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.jboss;

import zalmerio.eye.admin.wizards.common.signatures.WindowsSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;

/**
 * Signature of JBoss on a Windows host; JBossWindowsSignatureHelper does its discovery.
 */
public class JBossWindowsSignature extends WindowsSignature {


	public WizardSignatureHelper getWizardSignatureHelper() {
		// Each call returns a new helper holding this signature.
		return new JBossWindowsSignatureHelper(this);
	}
}
