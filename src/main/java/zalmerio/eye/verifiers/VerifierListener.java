/*
 * Contract for objects told about each verifier execution. The verifier is handed over through
 * setVerifier, and the listener is saved with the XML configuration contract it extends.
 */
package zalmerio.eye.verifiers;

import zalmerio.config.XmlCofingFile;

/**
 * Listens to the events a Verifier fires after each execution (see Verifier.fireEvent). It is
 * stored as the "Listener" element of the verifier's configuration.
 */
public interface VerifierListener extends XmlCofingFile
{
	public void handleVerifierEvent(VerifierEvent event);

	/**
	 * @param handleFailure false skips the handling of a failure event
	 */
	public void handleVerifierEvent(VerifierEvent event, boolean handleFailure);

	public void setVerifier(Verifier verifier);
}
