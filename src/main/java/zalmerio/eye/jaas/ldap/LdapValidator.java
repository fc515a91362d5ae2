/*
 * Checks a user name and password against the directory through an LdapMedia built from ldapConf,
 * which must be set first. validate asks the callback handler for both values, connects, and logs
 * in. On success it records username and associatedGroups in fields inherited from
 * AbstractZalmerioValidator. The connection is closed on every path once it has been created.
 * createPrincipalSearcher returns an LdapMedia over the same configuration, or null without one.
 */
package zalmerio.eye.jaas.ldap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.apache.log4j.Logger;

import zalmerio.eye.jaas.base.AbstractZalmerioValidator;
import zalmerio.eye.jaas.callback.SimpleCallbackHandler;
import zalmerio.eye.jaas.search.PrincipalSearcher;

/**
 * Validates a user name and password by logging in to the LDAP server of the ldap configuration.
 * The user's groups are the ones the directory lists for the user (groupsAttribute), or the one
 * found in the user's DN (groupIdPattern).
 */
public class LdapValidator extends AbstractZalmerioValidator
{
	protected static Logger log = Logger.getLogger(LdapValidator.class);

	protected LdapConfiguration ldapConf;

	public boolean validate(CallbackHandler callbackHandler)
	{
		// The flag is reset first, so every early return leaves the validator not validated, even
		// after an earlier successful call.
		isValidate = false;
		if (callbackHandler == null || ldapConf == null)
			return false;
		Callback[] callbacks = { new NameCallback("Username: "), new PasswordCallback("Password: ", false) };
		String name;
		String password;
		try
		{
			callbackHandler.handle(callbacks);
			name = ((NameCallback) callbacks[0]).getName();
			char[] pw = ((PasswordCallback) callbacks[1]).getPassword();
			// A null password array stays null, and the check below then rejects it.
			password = pw == null ? null : new String(pw);
		}
		catch (Exception e)
		{
			log.error("Failed to get user name and password", e);
			return false;
		}
		// an empty password would be an anonymous bind, which proves nothing
		if (name != null && name.length() > 0 && password != null && password.length() > 0)
		{
			LdapMedia media = new LdapMedia(ldapConf);
			try
			{
				media.connect();
				isValidate = media.login(name, password, false);
				if (isValidate)
				{
					username = name;
					String[] groups = media.getGroupsIds();
					// When the directory lists no groups, the single group id is used instead. If
					// that is null too, associatedGroups becomes null.
					if (groups == null || groups.length == 0)
					{
						String groupId = media.getGroupId();
						groups = groupId == null ? null : new String[] { groupId };
					}
					associatedGroups = groups;
				}
			}
			finally
			{
				media.close();
			}
		}
		// A failure is reported only to a SimpleCallbackHandler. This covers a rejected login and
		// also an empty name or password that never reached the directory.
		if (!isValidate && callbackHandler instanceof SimpleCallbackHandler)
			((SimpleCallbackHandler) callbackHandler).setWrongUserOrPassword();
		return isValidate;
	}

	/**
	 * Searches the same directory.
	 */
	public PrincipalSearcher createPrincipalSearcher()
	{
		return ldapConf == null ? null : new LdapMedia(ldapConf);
	}

	public LdapConfiguration getLdapConf()
	{
		return ldapConf;
	}

	public void setLdapConf(LdapConfiguration ldapConf)
	{
		this.ldapConf = ldapConf;
	}
}
