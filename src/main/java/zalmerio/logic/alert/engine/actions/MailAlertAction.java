/*
 * Sends an alert by mail through a configured PostOffice, whose message and subject serve as
 * templates filled from the alert's data properties by AlertFormatter.
 */
package zalmerio.logic.alert.engine.actions;

import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.media.Media;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.logic.alert.AlertFormatter;
import zalmerio.logic.alert.LogicAlert;

public class MailAlertAction extends MediaAlertAction {
	static Logger log = Logger.getLogger(MailAlertAction.class);

	public static final String MAIL_TYPE = "Mail";
	
	protected PostOffice postOffice =  null;
	
	public MailAlertAction() {
		setType(MAIL_TYPE);
	}

	public boolean processAlert(LogicAlert alert) {
		if (postOffice==null)
			return false; // No mail defined
		
		try {
			String msg = postOffice.getMessage();
			Properties props = alert.getDataAsProperties();
			
			// The filled text overwrites the post office's own fields, so the finally block puts
			// the templates back after sending; without it the next alert would be formatted from
			// the previous alert's text.
			postOffice.setMessage(AlertFormatter.formatMessage(props, msg));
			String subj = postOffice.getSubject();
			postOffice.setSubject(AlertFormatter.formatMessage(props, subj));
			try {
				return postOffice.sendMail();
			} finally {
				postOffice.setMessage(msg);
				postOffice.setSubject(subj);
			}
		} catch (Exception e) {
			log.error("Failed to process action "+getType() +" , " + (alert==null?null: alert.getId()),e);
			return false;

		}
	}
	
	public Media getMedia() {
		return getPostOffice();
	}
	
	public void setMedia(Media med) {
		// The media must be a PostOffice; any other Media type fails with a ClassCastException.
		setPostOffice((PostOffice)med);
	}

	public PostOffice getPostOffice() {
		return postOffice;
	}

	public void setPostOffice(PostOffice postOffice) {
		this.postOffice = postOffice;
	}


	
}
