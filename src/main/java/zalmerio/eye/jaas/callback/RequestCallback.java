/*
 * A callback that the handler fills with the HTTP request of the login, so a validator can inspect
 * that request.
 */
package zalmerio.eye.jaas.callback;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

/**
 * Asks the callback handler for the HTTP request of the login.
 */
public class RequestCallback implements Callback
{
	protected HttpServletRequest request;

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public void setRequest(HttpServletRequest request)
	{
		this.request = request;
	}
}
