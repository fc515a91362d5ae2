/*
 * Accepts a user whom the servlet container has already authenticated. It asks the callback
 * handler for the HttpServletRequest through a RequestCallback and reads the user name from that
 * request. The outcome is kept for later isValid calls.
 */
package zalmerio.eye.jaas.base;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import zalmerio.eye.jaas.callback.RequestCallback;

public class RemoteUserValidator  extends AbstractZalmerioValidator
{
	protected boolean isValidate = false;
	/**
	 * @see zalmerio.eye.jaas.Validator#validate(javax.security.auth.callback.CallbackHandler)
	 */
	public boolean validate(CallbackHandler callbackHandler)
	{
		if(callbackHandler == null)
			return false;
		// Only a RequestCallback is requested, so the handler must support that type or validation
		// fails.
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new RequestCallback();
		try
		{
			callbackHandler.handle(callbacks);
			HttpServletRequest request = ((RequestCallback)callbacks[0]).getRequest();
			username = request.getRemoteUser();
			// When the remote user is missing or empty, the name falls back to the request's
			// principal, stored in the inherited username field.
			if(username == null || username.length() == 0)
			{
				Principal principal = request.getUserPrincipal();
				if(principal != null)
				{
					username = principal.getName();
				}
			}
			// Valid only for a non-empty name. Example: remote user null and principal "bob" gives
			// true, while both missing gives false.
			isValidate = (username != null && username.length() > 0);
		}
		catch (IOException e)
		{
			return false;
		}
		catch (UnsupportedCallbackException e)
		{
			return false;
		}
		return isValidate;
	}

	/**
	 * @see zalmerio.eye.jaas.Validator#isValid()
	 */
	public boolean isValid()
	{
		return isValidate;
	}

}
