/*
 * Describes a kind of validator by id, name, description and group. It creates validators bound to
 * the realm in the given SecurityInfo, and its settings are read from and written to XML elements.
 */
package zalmerio.eye.jaas;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates validators, configured from a ValidatorFactory element.
 */
public interface ValidatorFactory
{
	public void setConfiguration(Element elem);

	public void updateConfiguration(Document doc, Element elem);

	public String getId();

	public String getName();

	public String getDesc();

	/**
	 * @return the group of the factory ("external" for validators of an outside login page)
	 */
	public String getGroup();

	public Validator createValidator(SecurityInfo info) throws Exception;
}
