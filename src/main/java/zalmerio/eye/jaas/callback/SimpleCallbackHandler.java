package zalmerio.eye.jaas.callback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Simple CallbackHandler that handels NameCallback and PasswordCallback
 * and sends the username and password that were submited to its constructor.
 * This handler also holds the error type, that can be send to one
 * of it's JAAS modules to indicate that the login should not continue
 * due to a specific error that occured on before.
 */
public class SimpleCallbackHandler implements CallbackHandler {
	
	/**
	 * No specific error occured.
	 */
	public static final int ERROR_TYPE_NA = -1;
	
	/**
	 * Wrong user name or password.
	 * If specific realm allows, this should freeze the user's account
	 * if it happens a few times in a row.
	 */
	public static final int ERROR_TYPE_WRONG_USER_OR_PASSWORD = 1;
	
	
	/**
	 * Maximum User Sessions Exceeded, i.e
	 * user is connected to a single session and is trying
	 * to connect a second time.
	 */
	public static final int ERROR_TYPE_MAX_USER_SESSIONS_EXCEEDED = 2;
	
	
	/**
	 * User is locked, probably because of maximum allowed
	 * connection errors.
	 */
	public static final int ERROR_TYPE_USER_LOCKED_OUT = 3;
	
	/**
	 * Used user name.
	 */
	protected String username;
	
	/**
	 * Used user password.
	 */
	protected String password;
	
	/**
	 * Error type that occured.
	 */
	protected int errorType;
	
	/**
	 * Constructor, created a callback handler with
	 * the given username and password.
	 * @param username current username.
	 * @param password current password.
	 */
	public SimpleCallbackHandler(String username,String password){
		// errorType is not set here, so it starts at 0 rather than ERROR_TYPE_NA; both read as "no
		// error".
		this.username = username;
		this.password = password;
	}
	
	
	/**
	 * @see javax.security.auth.callback.CallbackHandler#handle(javax.security.auth.callback.Callback[])
	 */
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		// Callbacks are handled in order. The first unsupported one throws and stops the loop,
		// leaving the earlier callbacks already filled.
		for (int i = 0; i < callbacks.length; i++){
			handleCallback(callbacks[i]);
		}
	}

	/**
	 * Called by the {@link #handle(Callback[])} method to
	 * handle each of the passed callbacks as needed.
	 * This base class handles username and password
	 * callbacks using this object's username and password.
	 * @param callback callback to process.
	 * @throws IOException exception reading from underlying system.
	 * @throws UnsupportedCallbackException if callback cannot be handled by this handler.
	 */
	protected void handleCallback(Callback callback)
			throws IOException, UnsupportedCallbackException{
		//do nothing for TextOutputCallback
		if(callback instanceof TextOutputCallback){
			// Messages are ignored so that a module emitting text output does not make the login
			// fail.
			return;
		}
		
		//Is it user name callback?
		if(callback instanceof NameCallback){
			NameCallback nc = (NameCallback)callback;
			nc.setName(username);
		//Is it password callback?
		}else if(callback instanceof PasswordCallback){
			PasswordCallback pc = (PasswordCallback)callback;
			// The password must be non-null whenever a PasswordCallback is requested, since it is
			// converted here. The username is passed on as is, even if null.
			pc.setPassword(password.toCharArray());
		}else{//unrecognized handler
			// Any other type is rejected so the calling module can tell this handler cannot supply
			// it.
			throw new UnsupportedCallbackException(callback, "Unrecognized Callback");
		}
	}

	/**
	 * Sets the wrong user name or password error type.
	 */
	public void setWrongUserOrPassword(){
		setErrorType(ERROR_TYPE_WRONG_USER_OR_PASSWORD);
	}
	
	/**
	 * Is an error of any type occured.
	 * @return true if there is an error type set, false otherwise.
	 */
	public boolean isError(){
		// Only positive codes count as errors; ERROR_TYPE_NA (-1) and the initial 0 both return
		// false.
		if(getErrorType() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Is user name or password error occured.
	 * @return true if user name or password error occured, false otherwise.
	 */
	public boolean isWrongUserOrPassword(){
		if(getErrorType() == ERROR_TYPE_WRONG_USER_OR_PASSWORD){
			return true;
		}
		return false;
	}
	
	/**
	 * Sets the MAX user sessions exceeded error type.
	 */
	public void setMaxUserSessionsExceeded(){
		setErrorType(ERROR_TYPE_MAX_USER_SESSIONS_EXCEEDED);
	}
	
	/**
	 * Is MAX user sessions exceeded error occured.
	 * @return true if MAX user sessions exceeded error occured, false otherwise.
	 */
	public boolean isMaxUserSessionsExceeded(){
		if(getErrorType() == ERROR_TYPE_MAX_USER_SESSIONS_EXCEEDED){
			return true;
		}
		return false;
	}	
	
	
	
	/**
	 * Sets the user is locked error type.
	 */
	public void setUserLockedOut(){
		setErrorType(ERROR_TYPE_USER_LOCKED_OUT);
	}
	
	/**
	 * Is user locked error occured.
	 * @return true if user locked error occured, false otherwise.
	 */
	public boolean isUserLockedOut(){
		if(getErrorType() == ERROR_TYPE_USER_LOCKED_OUT){
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Gets the error type, can be one of this class ERROR_TYPE_ fields.
	 * @return the error type that was set, or 0 if none was set.
	 */
	public int getErrorType(){
		return errorType;
	}
	
	/**
	 * Sets error type.
	 * @param errorType one of the error constants.
	 */
	public void setErrorType(int errorType){
		// No check is made on the value, and each call replaces the previous error rather than
		// adding to it.
		this.errorType = errorType;
	}
	
	/**
	 * Returns an empty string for ERROR_TYPE_NA, 0 or any unknown code, so callers can test for an
	 * empty result.
	 */
	public static String getErrorDescription(int errorType){
		String errorDesc = "";
		if(errorType == ERROR_TYPE_WRONG_USER_OR_PASSWORD){
			errorDesc = "Invalid user name or password, please try again";
		}else if(errorType == ERROR_TYPE_MAX_USER_SESSIONS_EXCEEDED){
			errorDesc = "The user is already logged in to ZalmeRio, please check with your system administrator or try again later";
		}else if(errorType == ERROR_TYPE_USER_LOCKED_OUT){
			errorDesc = "The user is locked, please check with your system administrator or try again later";
		}
		
		return errorDesc;
	}
	
	public String getUsername(){
		return username; 
	}
}
