/*
 * Serializable message whose routing and status fields all live as entries in one Properties
 * table: session id, message id, handler key, result type, and the error with its cause. A
 * separate payload and optional attached files travel alongside. Each new message gets an id built
 * from a java.rmi.server.UID.
 */
package zalmerio.common.messaging;

import java.io.File;
import java.io.Serializable;
import java.rmi.server.UID;
import java.util.Properties;
import java.util.regex.Pattern;

public class ZalmeRioMessage implements Serializable {
	private static final long serialVersionUID = -6849794470222667710L;

	protected static final Pattern UID_REPLACER = Pattern.compile(":");
	
	protected static final String SES_ID = "sessionId";
	protected static final String MSG_ID = "messageId";
	
	protected static final String ERROR_KEY = "error";
	protected static final String CAUSE_KEY = "cause";
	protected static final String HANDLER_KEY = "handlerKey";
	protected static final String RESULT_TYPE_KEY = "resultType";

	public static final String SERIALIZE_RESULT_TYPE = "serialize";
	public static final String XML_RESULT_TYPE = "xml";
	public static final String HTML_RESULT_TYPE = "html";

	
	protected Properties prop = null;
	protected Object data = null;
	
	protected File[] attachedFiles = null;
	
	
	public ZalmeRioMessage(){
		prop = new Properties();
		setMessageId(createUniqueId());
	}
	
	public Properties getProperties(){
		return prop;
	}
	
	/**
	 * Properties is a Hashtable, so a null key or value throws a NullPointerException. The same
	 * holds for every setter below, including setError and setCause.
	 */
	public void setProperty(String key, String value){
		prop.setProperty(key,value);
	}
	
	/**
	 * Uses get rather than getProperty, so non-string entries such as the stored cause are
	 * returned as well.
	 */
	public Object getProperty(Object key){
		return prop.get(key);
	}
	
	/**
	 * Also returns the default when the stored value is not a String.
	 */
	public String getPropertyStr(String key, String defaultValue){
		return prop.getProperty(key, defaultValue);
	}
	
	public void setSessionId(String sessionId){
		prop.setProperty(SES_ID, sessionId);
	}

	public String getSessionId(){
		return prop.getProperty(SES_ID);
	}
	
	
	/**
	 * Accepting only Serializable payloads lets the data, though held as Object, be serialized
	 * along with the message.
	 */
	public void setData(Serializable data) { this.data = data; }
	
	public Object getData() { return data; }
	
	public void setMessageId(String id){ prop.setProperty(MSG_ID, id); }
	
	public String getMessageId()	{ return prop.getProperty(MSG_ID); }

	
	protected String createUniqueId(){
		// The UID text contains colons, and UID_REPLACER turns each one into an underscore.
		String result = new UID().toString();
		return UID_REPLACER.matcher(result).replaceAll("_");
	}
	
	public void setHandlerKey(String key){
		prop.setProperty(HANDLER_KEY, key);
	}
	
	public String getHandlerKey(){
		return prop.getProperty(HANDLER_KEY);
	}
	
	public void setResultType(String key){
		prop.setProperty(RESULT_TYPE_KEY, key);
	}
	
	public String getResultType(){
		return prop.getProperty(RESULT_TYPE_KEY);
	}
	
	public void setError(String error){
		prop.setProperty(ERROR_KEY, error);
	}
	
	public String getError(){
		return prop.getProperty(ERROR_KEY);
	}

	public void setCause(Throwable cause){
		prop.put(CAUSE_KEY, cause);
	}
	
	public Throwable getCause(){
		return (Throwable)prop.get(CAUSE_KEY);
	}

	public void setError(String error, Throwable cause){
		setError(error);
		setCause(cause);
	}
	
	/**
	 * Tests only for the error key; a cause stored without error text does not count.
	 */
	public boolean containsError(){
		return prop.containsKey(ERROR_KEY);
	}
	

	public File[] getAttachedFiles() {
		return attachedFiles;
	}

	public void setAttachedFiles(File[] attachedFiles) {
		this.attachedFiles = attachedFiles;
	}

}
