/*
 * Looks up users, groups and policies by name, stores users, and may provide a validator for
 * logins against them.
 */
package zalmerio.eye.jaas;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;

/**
 * Where users, groups and policies come from.
 */
public interface Realm
{
	/**
	 * Lookup by name alone, without the login's callback context that the other overload receives.
	 */
	public ZalmerioUser getUser(String name);

	/**
	 * Gets the user, the callback handler giving the login's context (request, etc.).
	 */
	public ZalmerioUser getUser(String name, CallbackHandler callbackHandler) throws Exception;

	public ZalmerioGroup getGroup(String name);

	public ZalmerioPolicy getPolicy(String name);

	/**
	 * Adds (or replaces) the user in the realm's store.
	 */
	public void addUser(ZalmerioUser user);

	/**
	 * @return a validator of this realm's users, or null when the realm validates none
	 */
	public Validator createValidator();
}
