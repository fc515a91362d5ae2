package zalmerio.eye.jaas;

import javax.security.auth.callback.CallbackHandler;

/**
 * Checks a login: it asks the callback handler for what it needs (name, password, request...)
 * and tells whether the login is valid.
 */
public interface Validator
{
	/**
	 * @return true when the login given by the callback handler is valid
	 */
	public boolean validate(CallbackHandler callbackHandler);

	/**
	 * @return the result of the last validation
	 */
	public boolean isValid();
}
