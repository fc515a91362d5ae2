package zalmerio.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The security of the product, configured from the SecurityConfig section of Zalmerio.xml.
 */
public interface SecurityConfigurator
{
	public void setConfiguration(Element elem);

	public void updateConfiguration(Document doc, Element elem);
}
