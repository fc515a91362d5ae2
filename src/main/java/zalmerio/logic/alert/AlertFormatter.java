/*
 * Fills alert message templates: the tag constants name the placeholders, and formatMessage
 * substitutes each property value for its key in the message. LogicAlert.getDataAsProperties
 * supplies such properties keyed by these tags, including loaded template texts and a creation
 * time formatted with dateFormat.
 */
package zalmerio.logic.alert;

import java.util.Iterator;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.util.ZalmerioUtil;

public class AlertFormatter{
	
	
	public static final String ALERT_CREATED = "[ALERT_CREATED]";

	public static final String ALERT_CREATED_TIMESTAMP = "[ALERT_CREATED_TIMESTAMP]";
	
	public static final String TRANSACTION_NAME = "[TRAN_NAME]";
	
	public static final String TRANSACTION_APPLICATION_NAME = "[APP_NAME]";

	public static final String TRANSACTION_ID = "[TRAN_ID]";

	public static final String TRANSACTION_PARADIGM_ID = "[TRAN_PARADIGM_ID]";
	
	public static final String TRANSACTION_CREATED = "[TRAN_CREATED]";

	public static final String TRANSACTION_CREATED_TIMESTAMP = "[TRAN_CREATED_TIMESTAMP]";
	
	public static final String EDGE_NAME = "[EDGE_NAME]";

	public static final String EDGE_ID = "[EDGE_ID]";
	
	public static final String EDGE_PARADIGM_ID = "[EDGE_PARADIGM_ID]";
	
	public static final String LIFECYCLE_TIME = "[LIFECYCLE_TIME]";

	public static final String ERROR_INFO = "[ERROR_INFO]";

	public static final String ALERT_TYPE = "[ALERT_TYPE]";

	public static final String HOST = "[HOST]";

	
	/**
	 * Read once when the class loads, so later configuration changes do not reach it; the default
	 * pattern is MM/dd/yyyy HH:mm:ss.
	 */
	public static final String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
	
	/**
	 * A null message gives "". Each key is passed to ZalmerioUtil.replaceAll together with its
	 * value, working on the previous pass's result. A tag that arrives inside a substituted value
	 * is therefore handled only if its own key comes later in the property set's iteration order.
	 */
	public static String formatMessage(Properties prop,String message){
		
		if(message == null){
			return "";
		}
		
		String result = message;
		
		for (Iterator iter =  prop.keySet().iterator(); iter.hasNext(); ) {

			String key = (String) iter.next();
			String value = prop.getProperty(key);
	    	result = ZalmerioUtil.replaceAll(result,key,value);

		}
		
		return result;
	}
	

}
