/*
 * Builds authenticators for the realm carried by a SecurityInfo; its settings are read from an
 * element and written back into one.
 */
package zalmerio.eye.jaas;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the authenticators, configured from an AuthenticatorFactory element.
 */
public interface AuthenticatorFactory
{
	public void setConfiguration(Element elem);

	public void updateConfiguration(Document doc, Element elem);

	public Authenticator createLogin(SecurityInfo info) throws Exception;
}
