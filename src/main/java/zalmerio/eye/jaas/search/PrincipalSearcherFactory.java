/*
 * Contract for factories that read and write their settings in an XML element, expose an id, name
 * and description, and build a PrincipalSearcher for one login, which may be none.
 */
package zalmerio.eye.jaas.search;

import javax.security.auth.callback.CallbackHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates principal searchers, configured from a PrincipalSearcherFactory element.
 */
public interface PrincipalSearcherFactory
{
	public void setConfiguration(Element elem);

	public void updateConfiguration(Document doc, Element elem);

	public String getId();

	public String getName();

	public String getDesc();

	/**
	 * @return a searcher, or null when none can be made for this login
	 */
	public PrincipalSearcher createPrincipalSearcher(CallbackHandler callbackHandler);
}
