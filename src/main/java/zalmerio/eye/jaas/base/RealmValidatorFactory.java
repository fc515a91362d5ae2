/*
 * Hands validator creation to the Realm carried by the SecurityInfo, returning a new validator
 * from that realm, or null when the info has no realm.
 */
package zalmerio.eye.jaas.base;

import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;

public class RealmValidatorFactory extends ZalmerioValidatorFactory
{


	/**
	 * @see zalmerio.eye.jaas.ValidatorFactory#createValidator(zalmerio.eye.jaas.SecurityInfo)
	 */
	public Validator createValidator(SecurityInfo info) throws Exception
	{
		Realm realm = info.getRealm();		
		if (realm != null)
		{
			return realm.createValidator();
		}
		return null;
	}

}
