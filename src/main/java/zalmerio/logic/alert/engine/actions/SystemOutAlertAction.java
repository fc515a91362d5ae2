/*
 * Alert action that fills a message template with the alert's data properties and writes the
 * result either to the class logger at error level or to standard output, as useLog selects.
 */
package zalmerio.logic.alert.engine.actions;

import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.logic.alert.AlertFormatter;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.engine.AlertAction;

public class SystemOutAlertAction extends AlertAction {
	public static final String SYSTEM_OUT_TYPE = "sysout";	 
	protected static Logger log = Logger.getLogger(SystemOutAlertAction.class); 

	protected String message = "";	
	protected boolean useLog = false;
	
	
	public SystemOutAlertAction() {
		setType(SYSTEM_OUT_TYPE);
	}
	

	public boolean processAlert(LogicAlert alert) {
		Properties props = alert.getDataAsProperties();
			
		String msg =  AlertFormatter.formatMessage(props, message);
			if (useLog){
				log.error(msg);
			}else{
				System.out.println(msg);
			}
	
		// Returns true whenever formatting and writing finish without throwing, so the processing
		// unit never keeps an alert because of this action.
		return true;
	}


	public String getMessage() {
		return message;
	}


	public void setMessage(String message) {
		this.message = message;
	}


	public boolean isUseLog() {
		return useLog;
	}


	public void setUseLog(boolean useLog) {
		this.useLog = useLog;
	}

}
