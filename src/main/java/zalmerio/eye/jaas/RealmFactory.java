/*
 * Creates a realm from settings that are read from XML elements and written back to them.
 */
package zalmerio.eye.jaas;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the realm, configured from a RealmFactory element.
 */
public interface RealmFactory
{
	public void setConfiguration(Element elem);

	public void updateConfiguration(Document doc, Element elem);

	public Realm createRealm() throws Exception;
}
