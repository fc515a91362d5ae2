/*
 * Builds license warnings and queues them as system alerts with an email part. A single shared
 * instance reads license validity, days left, permanence and the allowed and current log counts on
 * each check, then picks at most one message. Its two pieces of state, the capacity flag and the
 * map of days already alerted, keep the same warning from being queued again on later checks.
 */
package zalmerio.eye.alerts;

import java.util.Calendar;
import java.util.HashMap;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.system.SystemAlert;
import zalmerio.eye.system.SystemAlertsManager;
import zalmerio.eye.util.ZalmerioUtil;

public class LicenseAlert {

	/**
	 * Days-left values that trigger an expiration warning; with 9 days left no warning is sent,
	 * with 10 one is.
	 */
	protected final static String ALERT_DAYS_INTERVALS = "0,1,2,3,4,5,6,7,10,20";
	
	protected final static String LICENSE_VALIDATION_ALERT_HEADER = "ZalmeRio license not valid";
	protected final static String LICENSE_VALIDATION_ALERT_MSG = "Your ZalmeRio license has expired.\nPlease contact ZalmeRio support in order to update it.";
	
	protected final static String LICENSE_ALERT_HEADER = "ZalmeRio license alert";
	protected final static String LICENSE_EXPIRATION_ALERT_MSG = "Your ZalmeRio license will expire in [DAYS] days.\nPlease contact ZalmeRio support in order to update it.";
	protected final static String LICENSE_LOGS_CAPACIY_ALERT_MSG = "There are currently [CURRENT_LOGS] logs defined in your system.\nThe maximum number of logs allowed by your license is [MAX_LOGS].\nPlease contact ZalmeRio support in order to update it.";
	
	protected static final double LOGS_CAPACITY_ALERT_THRESHOLD = 0.8;  //20 percent before max logs
	
	protected boolean capacityAlertSent = false;
	/**
	 * Keys are days of the month already used for an expiration warning; entries are never
	 * removed, so they last as long as the instance.
	 */
	protected HashMap expirationAlersSent = new HashMap();
	
	private static LicenseAlert current = null;
	
	/**
	 * Synchronized lazy creation, so concurrent first calls still share one instance and its
	 * sent-alert state.
	 */
	public synchronized static LicenseAlert getInstance() {
		if (current == null)
			current = new LicenseAlert();
		
		return current;
	}
	
	private LicenseAlert() {
		
	}
	
	
	/**
	 * Cases are checked in priority order and only the first that applies produces a message: an
	 * invalid license, then a non-permanent license on a listed day count, then log capacity.
	 */
	public void checkLicense() {
		String subject = null;
		String body  = null;
		ZalmerioManagment xman = SiteManagment.getInstance().getZalmerioManagment();
		
		double allowedNumberOfLogs = xman.getAllowedNumberOfLogs();
		double currentNumberOfLogs = SiteManagment.getAdminInstance().getNumberOfLogs();
		int daysLeft = ZalmerioLicenseManager.getInstance().getDaysLeft();
		boolean licenseValid = xman.isLicenseValid();
		boolean isPermanent = ZalmerioLicenseManager.getInstance().isPermanentLicense();
		
		
		if(!licenseValid) {
			 subject = LICENSE_VALIDATION_ALERT_HEADER;
			 body = LICENSE_VALIDATION_ALERT_MSG;
		}
		else if(!isPermanent && sendExpirationAlert(daysLeft)) {
			 subject = LICENSE_ALERT_HEADER;
			 body = LICENSE_EXPIRATION_ALERT_MSG;
			 body = ZalmerioUtil.replaceAll(body, "[DAYS]", String.valueOf(daysLeft));
		}
		else if(((currentNumberOfLogs/allowedNumberOfLogs)) >= LOGS_CAPACITY_ALERT_THRESHOLD && !capacityAlertSent) {
			  subject = LICENSE_ALERT_HEADER;
  			  body = LICENSE_LOGS_CAPACIY_ALERT_MSG;
  			  body = ZalmerioUtil.replaceAll(body, "[CURRENT_LOGS]", String.valueOf((int)currentNumberOfLogs));
  			  body = ZalmerioUtil.replaceAll(body, "[MAX_LOGS]", String.valueOf((int)allowedNumberOfLogs));
  			  // Set once and never reset here, so the capacity warning is queued only once per
  			  // instance.
  			  capacityAlertSent = true;
		}
		
		
		// Both stay null when no case matched, so no alert is queued.
		if(subject != null && body != null) {
			SystemAlert alert = new SystemAlert(2, "CONFIGURATION", body);
			// SystemAlertEmail is an inner class, so it is created through the alert instance it
			// belongs to.
			SystemAlert.SystemAlertEmail alertEmail = alert.new SystemAlertEmail();
			alertEmail.setSubject(subject);
			alertEmail.setBody(body);
			alert.setAlertEmail(alertEmail);
			SystemAlertsManager.getInstance().addAlert(alert);
		}
	}

	/**
	 * Returns true only when daysLeft equals a listed interval and no expiration warning was yet
	 * recorded for today's day of month; recording happens here, so a true result is consumed.
	 */
	protected boolean sendExpirationAlert(int daysLeft) {
		String[] daysIntervalArr = ALERT_DAYS_INTERVALS.split(",");
		
		if(daysIntervalArr != null) {
			for (int i = 0; i < daysIntervalArr.length; i++) {
				int dayInterval = Integer.parseInt(daysIntervalArr[i]);
				if(dayInterval == daysLeft) {
					Calendar cal = Calendar.getInstance();
					int dom = cal.get(Calendar.DAY_OF_MONTH);
					Integer domObj = new Integer(dom);
					if(expirationAlersSent.containsKey(domObj))
						return false;
					else {
						expirationAlersSent.put(domObj,domObj);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
}
