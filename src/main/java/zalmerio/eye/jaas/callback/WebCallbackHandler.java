package zalmerio.eye.jaas.callback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

/**
 * Extended Simple Callback Handler,
 * which also keeps the request object and sends
 * it back to a {@link RequestCallback}
 */
public class WebCallbackHandler extends SimpleCallbackHandler {

	/**
	 * Reqeust to send back to a RequestCallback
	 */
	protected HttpServletRequest request;
	
	/**
	 * Constructor, created a callback handler with
	 * the given username, password and request.
	 * @param username current username.
	 * @param password current password.
	 * @param request current reqeust.
	 */
	public WebCallbackHandler(String username,String password,HttpServletRequest request){
		// The request is stored as given, null included, and handed to every RequestCallback.
		super(username,password);
		this.request = request;
	}
	
	/**
	 * Called by the {@link #handle(Callback[])} method to
	 * handle each of the passed callbacks as needed.
	 * This class handles username and password
	 * callbacks using this object's username and password,
	 * and also RequestCallbacks setting this object's reqeust fields. 
	 * @param callback callback to process.
	 * @throws IOException exception reading from underlying system.
	 * @throws UnsupportedCallbackException if callback cannot be handled by this handler.
	 */
	@Override
	protected void handleCallback(Callback callback)
			throws IOException, UnsupportedCallbackException{
		// RequestCallback must be checked before delegating, because the base class throws
		// UnsupportedCallbackException for any type it does not recognise.
		if(callback instanceof RequestCallback){
			RequestCallback rc = (RequestCallback)callback;
			rc.setRequest(request);
		}else{
			super.handleCallback(callback);
		}
	}

	/**
	 * Gets reqeust.
	 * @return the reqeust.
	 */
	public HttpServletRequest getRequest(){
		return request;
	}
}
