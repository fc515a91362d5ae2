/*
 * Performs a login from the credentials a callback handler supplies and returns the principal, or
 * null on failure; logout undoes it.
 */
package zalmerio.eye.jaas;

import javax.security.auth.callback.CallbackHandler;

/**
 * Logs a user in.
 */
public interface Authenticator
{
	/**
	 * @return the principal of the authenticated user, or null when the login failed
	 */
	public SecurityPrincipal authenticate(CallbackHandler callbackHandler) throws Exception;

	public void logout() throws Exception;
}
