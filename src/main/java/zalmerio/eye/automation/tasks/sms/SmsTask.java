/*
 * Sends a configured SMS message through an account looked up by id in the AddressBook, as a task
 * of type "sms". Its account id and message come from element attributes, on top of the base
 * XpoTask configuration, and are written back with a classKey naming this class. execute skips
 * disabled tasks and logs any failure instead of throwing it. updateTasks rewrites the account id
 * through a PackingUnitIdsMaps mapping.
 */
package zalmerio.eye.automation.tasks.sms;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.sms.SmsAccount;
import zalmerio.eye.media.sms.SmsMedia;
import zalmerio.eye.pack.PackingUnitIdsMaps;

public class SmsTask extends XpoTask {
	
	/**
	 * Logs under the XpoTask category, not one of its own.
	 */
	Logger log = Logger.getLogger(XpoTask.class);
	static Logger evtlog = Logger.getLogger("events");
	
	public final String ATT_SMS_ACC_ID = "smsAccountId";
	public final String ATT_SMS_MSG = "smsMessage";
	
	public final static String TYPE_SMS = "sms";
	
	protected String smsAccountId = null;
	protected String smsMessage = null;
	
	public SmsTask(){
		
	}
	
	public String getSmsAccountId() {
		return smsAccountId;
	}

	public void setSmsAccountId(String _smsAccountId) {
		this.smsAccountId = _smsAccountId;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// DOM getAttribute returns an empty string, not null, for a missing attribute.
		setSmsAccountId(elem.getAttribute(ATT_SMS_ACC_ID));
		setSmsMessage(elem.getAttribute(ATT_SMS_MSG));
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.sms.SmsTask");
		elem.setAttribute(ATT_SMS_ACC_ID,getSmsAccountId());
		elem.setAttribute(ATT_SMS_MSG, getSmsMessage());
		return elem;
	}
	
	public String getType(){
		return TYPE_SMS;
	}
	
	public void execute(){
		if (isDisabled())
			return;
		
		try {
			
			AddressBook book = AddressBook.getInstance();
			// Throws ClassCastException if the account found is not an SmsAccount; the catch below
			// logs that as a send failure.
			SmsAccount acc = (SmsAccount)book.getAccountById(getSmsAccountId());
			
			
			if(log.isDebugEnabled())
				log.debug("sending sms to number: "+acc);
			SmsMedia.sendSmsMessage(acc, getSmsMessage());
			
			// Recorded on the separate "events" logger only after sendSmsMessage returns without
			// throwing.
			evtlog.info("[sms] SMS sent: Number="+acc.getNumber()+" Message="+getSmsMessage());
		} catch (Exception e) {
			log.error("failed to send SMS",e);
		}
		
	}

	public String getSmsMessage() {
		return smsMessage;
	}

	public void setSmsMessage(String smsMessage) {
		this.smsMessage = smsMessage;
	}

	/**
	 * An id with no entry in the accounts mapping is left unchanged.
	 */
	public void updateTasks(PackingUnitIdsMaps idsMap) {
		if (idsMap == null || smsAccountId == null)
			return ;
		
		if (idsMap.getAccountsIdsMapping().containsKey(smsAccountId)){
			smsAccountId = (String)idsMap.getAccountsIdsMapping().get(smsAccountId);
		}
	}

	
	
}
