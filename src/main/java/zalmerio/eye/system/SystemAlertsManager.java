/*
 * Keeps one process-wide list of system alerts, logs each alert to the "systemalerts" log4j logger
 * at its level, and mails it when the alert asks for that. addAlert stamps a missing timestamp,
 * then calls handleAlert, which is synchronized and stores and logs the alert, then handleEmail,
 * which runs outside the lock. getSystemAlerts returns a snapshot, and clearAlerts prunes alerts
 * by age under the same lock.
 */
package zalmerio.eye.system;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.automation.tasks.mail.MailTask;

public class SystemAlertsManager {
	public static final String SYSTEM_ALERTS_LOGGER="systemalerts";
	
	public static final int SYSTEM_ALERT_LEVEL_INFO=0;
	public static final int SYSTEM_ALERT_LEVEL_WARN=1;
	public static final int SYSTEM_ALERT_LEVEL_ERROR=2;
	public static final int SYSTEM_ALERT_LEVEL_FATAL=3;
	
	public static final Logger systemAlertsLog = Logger.getLogger(SYSTEM_ALERTS_LOGGER);
	
	
	private static SystemAlertsManager current = null;
	
	protected List systemAlerts=new ArrayList();
	
	
	/**
	 * Default constructor
	 */
	private SystemAlertsManager() {
		
	}
	 /**
	  * Synchronized lazy creation, so concurrent first callers receive the same instance.
	  */
	 public static synchronized SystemAlertsManager getInstance(){
        if( current == null ) {
            current = new SystemAlertsManager();
        }
        return( current );
    }
	
	 /**
	  * Adds an system alert
	  * 
	  * @param level
	  * @param source
	  * @param message
	  */
	 public void addAlert(int level, String source, String message) {
		 SystemAlert alert=new SystemAlert(level, source, message);
		 addAlert(alert);
	 }
	 
	 /**
	  * Adds an system alert
	  * 
	  * @param alert
	  */
	public void addAlert(SystemAlert alert) {
		// -1 marks an unset timestamp; a timestamp set by the caller is kept.
		if (alert.getTimestamp()==-1) {
			alert.setTimestamp(System.currentTimeMillis());
		}
		handleAlert(alert);
		handleEmail(alert);
	}
	
	/**
	 * handles the alert it self
	 * 
	 * @param alert
	 */
	protected synchronized void handleAlert(SystemAlert alert) {
		
		systemAlerts.add(alert);
		// Levels outside 0 to 3 are still stored in the list but are not logged.
		switch (alert.getLevel()) {
		case SystemAlertsManager.SYSTEM_ALERT_LEVEL_INFO:
			systemAlertsLog.info(alert.toString());
			break;
		case SystemAlertsManager.SYSTEM_ALERT_LEVEL_WARN:
			systemAlertsLog.warn(alert.toString());
			break;
		case SystemAlertsManager.SYSTEM_ALERT_LEVEL_ERROR:
			systemAlertsLog.error(alert.toString());			
			break;
		case SystemAlertsManager.SYSTEM_ALERT_LEVEL_FATAL:
			systemAlertsLog.fatal(alert.toString());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Handle's the alert email if exists 
	 * 
	 * @param alert
	 */
	protected void handleEmail(SystemAlert alert) {
		if (alert==null || !alert.isSendEmail() || alert.getAlertEmail()==null) {
			return;
		}
		MailConfig mailConfig=Configuration.getInstance().getMailConfigurationManager();
		if (mailConfig==null) {
			return;
		}
		String smtpHost=mailConfig.getSmtpHost();
		// Mail is skipped when the SMTP host is empty or equals one fixed host name.
		boolean smtpHostOk=smtpHost.length()>0 && !smtpHost.equals("my.domain.com");
		if (!smtpHostOk) {
			return;
		}
		
		SystemAlert.SystemAlertEmail alertEmail=alert.getAlertEmail();
		String subject=alertEmail.getSubject();
		String body=alertEmail.getBody();
		//no relevant subject or body no mail will be sent
		if (subject==null || body==null) {
			return;
		}
		
		String adminMail=mailConfig.getAdminMail();
		boolean adminMailOk=adminMail.length()>0;
		// The admin copy depends only on a non-empty admin address and the alert's flag, and is
		// sent even when the recipient list is empty.
		if (adminMailOk && alertEmail.isSendToAdmin()) {
			MailTask.sendQuickMail(adminMail, subject, body);
		}
		
		if (alertEmail.getEmailAddresses().size()<=0) {
			return;
		}
		String to=null;
		// One separate mail is sent per address, and each list entry is cast to String.
		for (int i = 0; i < alertEmail.getEmailAddresses().size(); i++) {
			to=(String)alertEmail.getEmailAddresses().get(i);
			MailTask.sendQuickMail(to, subject, body);
		}
		
		
	}
	
	/**
	 * gets all system alerts
	 * @return
	 */
	public synchronized SystemAlert[] getSystemAlerts() {
		// The array is built under the lock, so alerts added later do not appear in it.
		return (SystemAlert[])systemAlerts.toArray(new SystemAlert[systemAlerts.size()]);
	}
	
	/**
	 * clears all system alerts
	 */
	public synchronized void clearAllAlerts() {
		// -1 makes clearAlerts drop every alert regardless of its timestamp.
		clearAlerts(-1);
	}
	
	/**
	 * clears all system alerts older than time to keep
	 * 
	 * @param timeToKeep
	 */
	public synchronized void clearAlerts(long timeToKeep) {
		SystemAlert alert=null;
		long now=System.currentTimeMillis();
		// The loop runs backwards so remove(i) does not shift entries not yet visited; e.g.
		// timeToKeep 60000 at now=1000000 removes alerts stamped before 940000.
		for (int i=systemAlerts.size()-1;i>=0; i--) {
			alert=(SystemAlert)systemAlerts.get(i);
			if (timeToKeep==-1 || alert.getTimestamp()<now-timeToKeep) {
				systemAlerts.remove(i);
			}
		}
	}
}
