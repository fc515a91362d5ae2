/*
 * Settings of a security factory that can be read from an element and written back into one.
 */
package zalmerio.eye.jaas;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The configuration (read from its own XML file) of a security factory.
 */
public interface SecurityFactoryConfiguration
{
	public void setConfiguration(Element elem);

	public void updateConfiguration(Document doc, Element elem);
}
