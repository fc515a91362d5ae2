/*
 * Describes one system alert and, through the non-static inner SystemAlertEmail, the mail to send
 * about it; a mail object therefore has to be created from an alert instance. Level, source and
 * message are fixed at construction, while the timestamp and the mail parts change later.
 * setAlertEmail turns the mail flag on for a non-null mail and off for null, and setSendEmail can
 * still set the flag on its own.
 */
package zalmerio.eye.system;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An alert of the system itself (configuration, license, cluster...): its level (see the
 * SystemAlertsManager levels), source, message and time, and optionally the mail that tells of it.
 */
public class SystemAlert
{
	protected int level;
	protected String source;
	protected String message;
	/**
	 * -1 until set; the alerts manager sets it to the time the alert is added
	 */
	protected long timestamp = -1;
	/**
	 * Off until setAlertEmail is given a mail or setSendEmail(true) is called.
	 */
	protected boolean sendEmail = false;
	protected SystemAlertEmail alertEmail;

	public SystemAlert(int level, String source, String message)
	{
		this.level = level;
		this.source = source;
		this.message = message;
	}

	public int getLevel()
	{
		return level;
	}

	public String getSource()
	{
		return source;
	}

	public String getMessage()
	{
		return message;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public boolean isSendEmail()
	{
		return sendEmail;
	}

	public void setSendEmail(boolean sendEmail)
	{
		this.sendEmail = sendEmail;
	}

	public SystemAlertEmail getAlertEmail()
	{
		return alertEmail;
	}

	/**
	 * Sets the mail of the alert; an alert with a mail is mailed.
	 */
	public void setAlertEmail(SystemAlertEmail alertEmail)
	{
		this.alertEmail = alertEmail;
		// The flag is derived from the mail, so passing null switches mailing off.
		this.sendEmail = alertEmail != null;
	}

	public String toString()
	{
		// A timestamp of 0 or -1 prints nothing, leaving output that starts with a space;
		// otherwise, with source cluster and message node down, the output is the time in the
		// default zone in yyyy-MM-dd HH:mm:ss form followed by " [cluster] node down".
		String time = timestamp > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp)) : "";
		return time + " [" + source + "] " + message;
	}

	/**
	 * The mail of an alert: subject, body, and who gets it (the admin address and/or the listed
	 * addresses).
	 */
	public class SystemAlertEmail
	{
		protected String subject;
		protected String body;
		/**
		 * The admin gets the mail unless this is turned off; the address list adds recipients on
		 * top of the admin.
		 */
		protected boolean sendToAdmin = true;
		protected List emailAddresses = new ArrayList();

		public String getSubject()
		{
			return subject;
		}

		public void setSubject(String subject)
		{
			this.subject = subject;
		}

		public String getBody()
		{
			return body;
		}

		public void setBody(String body)
		{
			this.body = body;
		}

		public boolean isSendToAdmin()
		{
			return sendToAdmin;
		}

		public void setSendToAdmin(boolean sendToAdmin)
		{
			this.sendToAdmin = sendToAdmin;
		}

		/**
		 * @return the addresses (Strings) that get the mail besides the admin
		 */
		public List getEmailAddresses()
		{
			return emailAddresses;
		}

		public void addEmailAddress(String address)
		{
			// Appends the address as given, with no check for null or duplicates, so the same
			// address can appear twice.
			emailAddresses.add(address);
		}
	}
}
