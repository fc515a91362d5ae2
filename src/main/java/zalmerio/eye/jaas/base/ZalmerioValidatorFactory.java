/*
 * Leaves validator creation abstract and shows the factory by its name; everything else comes from
 * AbstractValidatorFactory.
 */
package zalmerio.eye.jaas.base;

import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;

/**
 * Base of ZalmeRio's validator factories: id, name, description and group come from the
 * configuration element, subclasses create the validator.
 */
public abstract class ZalmerioValidatorFactory extends AbstractValidatorFactory
{
	public abstract Validator createValidator(SecurityInfo info) throws Exception;

	public String toString()
	{
		return getName();
	}
}
