/*
 * Combines several validator factories into one. setConfiguration builds the child factories from
 * nested ValidatorFactory elements, and updateConfiguration writes them back in the same form.
 * createValidator asks each child outside the "external" group for a validator and wraps the
 * results in one MultiValdiator. That MultiValdiator carries the validFromAll flag read from the
 * configuration.
 */
package zalmerio.eye.jaas.base;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.ValidatorFactory;
import zalmerio.eye.util.XMLUtil;

public class MultiValdiatorsFactory extends ZalmerioValidatorFactory
{

	protected static Logger log = Logger
			.getLogger(MultiValdiatorsFactory.class);

	protected static final String VALID_FROM_ALL_ATT = "validFromAll";
	protected static final String DEFAULT_MULTI_ID_ATT = "multi";

	/**
	 * Starts as an empty array, so createValidator yields an empty MultiValdiator before any
	 * configuration; setConfiguration and setValidatorsFactory replace the whole array.
	 */
	protected ValidatorFactory[] validatorsFactory = new ValidatorFactory[0];
	/**
	 * Copied into every MultiValdiator this factory creates; read from the validFromAll attribute,
	 * false when that attribute is absent.
	 */
	protected boolean validFromAll = false;

	/**
	 * @see zalmerio.eye.jaas.ValidatorFactory#createValidator(zalmerio.eye.jaas.SecurityInfo)
	 */
	public Validator createValidator(SecurityInfo info) throws Exception
	{
		MultiValdiator multiValidator = new MultiValdiator();
		ArrayList validators = new ArrayList();
		// Children are asked in array order and a null result is dropped, so the combined
		// validator can hold fewer entries than there are factories. Example: factories [a, b, c]
		// where b is external and c returns null give a MultiValdiator holding only a's validator.
		for (int i = 0; i < validatorsFactory.length; i++)
		{
			String group = validatorsFactory[i].getGroup();
			// validators of the external group are not part of the combined validation
			if (group == null || !group.equals("external"))
			{
				// An exception from a child propagates out of createValidator, so no combined
				// validator is returned at all.
				Validator validator = validatorsFactory[i]
						.createValidator(info);
				if (validator != null)
				{
					validators.add(validator);
				}
			}
		}
		multiValidator.setValidators((Validator[]) validators
				.toArray(new Validator[validators.size()]));
		multiValidator.setValidFromAll(isValidFromAll());
		return multiValidator;
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// Each child element is instantiated from its class attribute and configured with its own
		// element. A class that fails to load is logged and skipped, so the remaining children
		// still load.
		List l = XMLUtil.getChildsElementsByTagName(elem, "ValidatorFactory");
		ArrayList list = new ArrayList();
		for (int i = 0; i < l.size(); i++)
		{
			Element e = (Element) l.get(i);
			if (e == null)
			{
				continue;
			}
			try
			{
				ValidatorFactory validatorFactory = (ValidatorFactory) ClassResourceManager
						.createObject(e.getAttribute("class"));
				if (validatorFactory != null)
				{
					validatorFactory.setConfiguration(e);
					list.add(validatorFactory);
				}
			}
			catch (Exception exc)
			{
				log.error(
						"Failed to load validator"
								+ e.getAttribute("class"), exc);
			}
		}
		// Replaces any earlier children with exactly the ones loaded in this call.
		validatorsFactory = (ValidatorFactory[]) list
				.toArray(new ValidatorFactory[list.size()]);
		setValidFromAll(XMLUtil.getAttribute(elem, VALID_FROM_ALL_ATT, false));
		// An empty or missing id falls back to "multi", so the combined factory always ends up
		// with an id after configuration.
		if (id == null || id.length() == 0)
		{
			id = DEFAULT_MULTI_ID_ATT;
		}
	}

	public void updateConfiguration(Document doc, Element elem)
	{
		super.updateConfiguration(doc, elem);
		if (validatorsFactory != null)
		{
			// Each child is written with its runtime class name, so reading the element back
			// through setConfiguration recreates the same factory types in the same order.
			for (int i = 0; i < validatorsFactory.length; i++)
			{
				Element e = doc.createElement("ValidatorFactory");
				e.setAttribute("class", validatorsFactory[i].getClass()
						.getName());
				validatorsFactory[i].updateConfiguration(doc, e);
				elem.appendChild(e);
			}
		}
		// Stored as "true" or "false", the form setConfiguration reads back.
		elem.setAttribute(VALID_FROM_ALL_ATT, String.valueOf(isValidFromAll()));
	}

	public ValidatorFactory[] getValidatorsFactory()
	{
		return validatorsFactory;
	}

	public void setValidatorsFactory(ValidatorFactory[] validatorsFactory)
	{
		this.validatorsFactory = validatorsFactory;
	}

	/**
	 * @return the validFromAll
	 */
	public boolean isValidFromAll()
	{
		return validFromAll;
	}

	/**
	 * @param validFromAll
	 *            the validFromAll to set
	 */
	public void setValidFromAll(boolean validFromAll)
	{
		this.validFromAll = validFromAll;
	}

}
