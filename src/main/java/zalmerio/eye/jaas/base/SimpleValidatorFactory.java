/*
 * Creates a validator by instantiating a configured class name, producing a new object on each
 * call, or null when no class is configured.
 */
package zalmerio.eye.jaas.base;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;

public class SimpleValidatorFactory extends ZalmerioValidatorFactory
{

	protected static final String VALIDATOR_CLASS_ATT = "validatorClass";

	protected String validatorClass;

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		validatorClass = elem.getAttribute(VALIDATOR_CLASS_ATT);
		// A blank or whitespace-only attribute becomes null, so createValidator returns null
		// instead of trying to load an empty class name.
		if(validatorClass != null && validatorClass.trim().length() == 0)
			validatorClass = null;
	}
	
	public void updateConfiguration(Document doc, Element elem)
	{
		super.updateConfiguration(doc, elem);
		if(validatorClass != null)
		{			
			elem.setAttribute(VALIDATOR_CLASS_ATT, validatorClass);
		}
		else
		{
			// No class is written as an empty attribute, which setConfiguration reads back as
			// null, keeping the round trip stable.
			elem.setAttribute(VALIDATOR_CLASS_ATT, "");
		}
	}

	/**
	 * @see zalmerio.eye.jaas.ValidatorFactory#createValidator(zalmerio.eye.jaas.SecurityInfo)
	 */
	public Validator createValidator(SecurityInfo info) throws Exception
	{
		if (validatorClass != null)
		{
			return (Validator) ClassResourceManager
					.createObject(validatorClass);
		}
		return null;
	}	
}
