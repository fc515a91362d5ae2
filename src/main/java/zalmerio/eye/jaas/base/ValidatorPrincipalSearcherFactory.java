package zalmerio.eye.jaas.base;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.security.UserSecurity;

/**
 * @desc default PrincipalSearcher factory. create PrincipalSearcher from
 *       validator if available in session.
 * 
 */
public class ValidatorPrincipalSearcherFactory extends ZalmerioPrincipalSearcherFactory
{
	public PrincipalSearcher createPrincipalSearcher(CallbackHandler callbackHandler)
	{
		if (callbackHandler == null)
		{
			return null;
		}
		// A searcher comes only from the session user's validator, and only when that is an
		// AbstractZalmerioValidator. No user, another validator type or any failure gives null, and
		// failures are only logged.
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new UserCallback();
		try
		{
			callbackHandler.handle(callbacks);
			UserSecurity user = ((UserCallback) callbacks[0]).getUser();
			if (user != null)
			{
				Validator validator = user.getValidator();
				if (validator != null
						&& validator instanceof AbstractZalmerioValidator)
				{
					return ((AbstractZalmerioValidator) validator)
							.createPrincipalSearcher();
				}

			}
		}
		catch (Exception e)
		{
			log.error("Failed to get verifier from session");
		}

		return null;
	}
}
