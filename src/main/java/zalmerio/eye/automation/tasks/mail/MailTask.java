/*
 * Sends an e-mail from one account to another, either as a plain or HTML message or, when a log
 * verifier is attached, with an exported file of matched log records. setConfiguration and
 * getConfiguration map the fields to and from XML attributes. execute registers the task, picks a
 * send path by verifier type, and unregisters in a finally block. Both paths resolve sender and
 * recipient through getMailAcountFromId. The verifier path also moves the verifier's data
 * reference forward or back depending on the failed flag, and disposes the log browsing manager it
 * opened.
 */
package zalmerio.eye.automation.tasks.mail;

import java.io.File;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.LogVerifierResult;
import zalmerio.eye.verifiers.VerifierListener;
import zalmerio.eye.verifiers.VerifierTasksListener;

public class MailTask extends XpoTask {
	static Logger log = Logger.getLogger(MailTask.class);
	static Logger evtlog = Logger.getLogger("events"); 
	/**
	 * Format codes compared against dataFormat: executeWithVerifier matches them ignoring case,
	 * but isTransformData matches exactly, so "csv" still gets an attachment yet no final
	 * execution.
	 */
	final String XML = "XML";
	final String CSV = "CSV";
	final String TAB = "TAB";
	final String PLAIN = "PLAIN";
	final String NONE = "NONE";
	public static final String SYSTEM_ADDRESS_ID = "systemAddress";
	
	

	public static final String ATT_MAIL_ACC_TO_ID = "MailAccountToId";	
	public static final String ATT_MAIL_ACC_FROM_ID = "MailAccountFromId";
	public static final String ATT_DATA_FORMAT = "DataFormat";	
	public static final String ATT_MAIL_SUBJECT = "MailSubject";
	public static final String ATT_MAIL_BODY = "MailBody";	
	
	public static final String TYPE_MAIL = "email";
	
	public static final String ATT_SEND_EVENT_SUMMARY = "sendEventSummary";
	/**
	 * Task data property keys whose values, when present, replace the expanded subject, body and
	 * URL on the plain send path.
	 */
	public static final String TASK_DATA_SUBJECT_KEY = "[Subject]";
	public static final String TASK_DATA_BODY_KEY = "[Body]";
	public static final String TASK_DATA_URL_KEY = "[URL]";
	
	/**
	 * maximum number of events to attach
	 */
	public static final long MAX_NUMBER_OF_EVENTS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("mail.maxEventsToAttach", 10000);
		
	public String fromId = "";
	public String toId = "";
	public String subject = "";
	public String body = "";
	public String dataFormat = "";
	
	public String url;
	
	/**
	 * When true, updateBody adds the all-columns placeholder to the body the first time task data
	 * is set.
	 */
	protected boolean sendEventSummary = false;
	
		
	public MailTask()
	{
		super();
		setType(TYPE_MAIL);
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		//it is probably better to verify that the mail addresses are valid before saving them in the config
		setToId(elem.getAttribute(ATT_MAIL_ACC_TO_ID));
		setFromId(elem.getAttribute(ATT_MAIL_ACC_FROM_ID));
		setSubject(elem.getAttribute(ATT_MAIL_SUBJECT));
		setBody(elem.getAttribute(ATT_MAIL_BODY));
		// DOM getAttribute returns an empty string for a missing attribute; mapping that to NONE
		// means no attachment is built.
		String df = elem.getAttribute(ATT_DATA_FORMAT); 		
		if(df == null || df.length() == 0) df = NONE;
		setDataFormat(df);
		setSendEventSummary(XMLUtil.getAttribute(elem, ATT_SEND_EVENT_SUMMARY, false));
	}
	
	public Element getConfiguration(Document doc)
	{
				Element elem = super.getConfiguration(doc);
				elem.setAttribute("classKey", MailTask.class.getName());

				
				elem.setAttribute(ATT_MAIL_ACC_TO_ID, getToId());
				elem.setAttribute(ATT_MAIL_ACC_FROM_ID, getFromId());
				// A null subject or body leaves its attribute out, and setConfiguration later
				// reads it back as an empty string.
				if(getSubject() != null) elem.setAttribute(ATT_MAIL_SUBJECT, getSubject());
				if(getBody() != null) elem.setAttribute(ATT_MAIL_BODY, getBody());
				elem.setAttribute(ATT_DATA_FORMAT, getDataFormat());
				elem.setAttribute(ATT_SEND_EVENT_SUMMARY, String.valueOf(sendEventSummary));				
				
				return elem;
	}
	
	public void execute() {
		
		if(isDisabled()) return;

		// A task that cannot register returns without unregistering, so each unRegister call pairs
		// with a successful register.
		boolean canRun = register();
		if(!canRun) {
			log.error("Cannot execute task "+this.getName());
			return;			
		}

		try{
			// Only a LogVerifier selects the attachment path; no verifier or any other verifier
			// type sends a plain mail.
			if(getVerifier() != null && getVerifier() instanceof LogVerifier){			
				executeWithVerifier();
			}else {
				executeWithoutVerifier();			
			}	
		}finally {
			unRegister();
		}
	}
	
	/**
	 * Null gives null, the system address id is swapped for the configured system address, and the
	 * result is then classified: an id with "@" after its first character becomes a new account
	 * holding only that address, anything else is looked up in the address book.
	 */
	public MailAccount getMailAcountFromId(AddressBook adBook, String id) {
		MailAccount result = null;
		if(id == null) return null;
		
		if(id.equals(SYSTEM_ADDRESS_ID)) { 
			id = Configuration.getInstance().getMailConfigurationManager().getSystemMailAddress();
		}
		
		// "@" at position 0 or absent counts as a contact id, not an address.
		if(id.indexOf("@") > 0) { 
			//this is email
			result = new  MailAccount();
			result.setMailAddress(id);
		} else {
			//this is contact id
			result = (MailAccount)adBook.getAccountById(id);
		}
		
		return result;
	}

	
	public void executeWithoutVerifier(){
		AddressBook adBook = AddressBook.getInstance();
		MailAccount from = getMailAcountFromId(adBook, getFromId());
		MailAccount to = getMailAcountFromId(adBook, getToId());
		// If the system sender resolves to nothing, the recipient doubles as the sender.
		if(from == null && SYSTEM_ADDRESS_ID.equals(getFromId())) { 
			from = to;
		}
		
		if(from == null || to == null) {
			log.error("Unable to send mail: Mail Account 'To' or 'From' are null");
			return;
		}
		
		// Subject and body templates are expanded from task data first; whole values under the
		// task data keys then replace them.
		String dataSubject = replaceStringfromTaskData(getSubject());
		String dataBody = replaceStringfromTaskData(getBody());
		String dataUrl= getUrl();
		
		//check if have task data		
		TaskData data = getTaskData();
		if(data != null){			
			Properties props = data.getTaskDataProperties();
			if(props != null){
				dataSubject = props.getProperty(TASK_DATA_SUBJECT_KEY, dataSubject); 
				dataBody = props.getProperty(TASK_DATA_BODY_KEY, dataBody);
				dataUrl = props.getProperty(TASK_DATA_URL_KEY, getUrl());
			}
		}
		
		try {
						
			// A non-empty URL, from the field or the task data, selects the HTML send; otherwise
			// the body goes as plain mail.
			if(dataUrl != null && dataUrl.length() != 0) {
				status.addStatus("Sending Mail To - " + to.getFirstName());
				PostOffice.sendHtml(from, to, dataSubject, dataBody, dataUrl);
			} else {
				status.addStatus("Sending Mail To - " + to.getFirstName());
				PostOffice.sendMail(from,to,dataSubject,dataBody);
			}

			evtlog.info("[email] Email sent: From="+from.getMailAddress()+" To="+to.getMailAddress()+" Subject="+dataSubject);
			status.addStatus("[email] Email sent: From="+from.getMailAddress()+" To="+to.getMailAddress()+" Subject="+dataSubject);
		} catch (Exception e) {
			// Send errors are only logged here; unlike the verifier path, the task is not marked
			// failed.
			log.error("Unable to send mail",e);
		}
		
	}
	
	public void executeWithVerifier(){
		LogVerifier verifier = (LogVerifier)getVerifier();
		LogVerifierResult verResult = (LogVerifierResult)getVerifierResult();

		LogBrowsingManager lbm = null;
		String logId = verifier.getLogId();
		
		String filterId = verifier.getLogFilterId();
		
		String dataRef = verResult.getLogDataRef();
		
		Vector attach = new Vector();
		
		try{
			lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
		}catch(Exception e){
			log.error("Unable to load the log browsing manager",e);
			setFailed(true);			
		}
			
		// With no manager, whether lookup threw or returned null, the verifier's data reference is
		// rolled back to its previous value and no mail is sent.
		if(lbm == null) {
			verifier.setDataRef(verifier.getPrevDataRef());
			return;
		}
		
		String filterName = null;
		//apply the right filter
		if(filterId != null)
		{
			//this will happen only for filter collection (not single filter)
			if(filterId.indexOf(",") != -1){
				String [] filterIds = filterId.split(",");
				LinkedList filtersList = new LinkedList();
				for(int i = 0; i < filterIds.length; i++){
					filtersList.add(filterIds[i]);				
				}
				FilterCollection fc = FilterManager.createMultiFilter(lbm.getName(), lbm, filtersList);					
				if(fc != null){
					lbm.getFilterManager().addFilterCollection(fc);
					filterName = fc.getName();
				}
			}else{
				lbm.getFilterManager().setActiveFilterId(filterId);
				filterName = lbm.getFilterManager().getFilterCollectionById(filterId).getName();
			}
		}

	
		TaskData data = getTaskData();
		boolean singleEventExecution = false;  
		if(data != null){			
			Properties props = data.getTaskDataProperties();
			if(props != null){
				// Only the exact string "true" enables single-event mode, which skips building the
				// attachment but still sends the mail.
				String singleEventExecutionStr = props.getProperty("[SINGLE_EVENT_EXECUTION]");
				singleEventExecution = singleEventExecutionStr != null && singleEventExecutionStr.equals("true");
			}
		}
		
		if(!singleEventExecution){
			//make sure we have attachments
			if(!dataFormat.equals(NONE) && verResult.getNumberOfRecords() > 0) {			
				
				Transformer trans = null;
				if(dataFormat.equalsIgnoreCase(this.XML)) {					
					trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_XML);
				}
				else if(dataFormat.equalsIgnoreCase(this.CSV)) {				
					trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_CSV);
				}
					
				else if(dataFormat.equalsIgnoreCase(this.TAB)) {
					trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_TAB);
				}
				else if(dataFormat.equalsIgnoreCase(this.PLAIN)) {
					trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_FILE);
				}
									
				if(trans == null) {
					log.error("Unable to create transformer from type - "+this.dataFormat);
				}else{
					trans.setMaxEventsToTransform(MAX_NUMBER_OF_EVENTS);
				}
															
				DataReference ref = null;
				// A stored data reference key positions the source at the last found record;
				// without one export starts from the beginning.
				if(dataRef != null && dataRef.length() > 0) {
					//go to the last found record
					ref = DataReference.createInstanceFromKey(dataRef);				
				}
				
				try{
					if(ref != null) {
						lbm.getDefaultLinearDataBuilder().getLinearDataSource().goToByRef(ref);
					}else {
						lbm.getDefaultLinearDataBuilder().getLinearDataSource().goStart();
					}
				}catch(Exception e){
					log.error("Unable to go to data ref ",e);
					//set as failure
					setFailed(true);									
				}
								
				//export the data
				ExportFlow flow = new ExportFlow();
				flow.setLogBrowsingManager(lbm);
				flow.setTransformer(trans);							
				
				File zipFile = null;
																								
				try{
					zipFile = flow.execute(false);
				}catch(Exception e){
					log.error("Unable to create transformer from type - "+this.dataFormat);
					//set as failure
					setFailed(true);
				}
																									
				// With no zip file the attachment vector stays empty, and the mail below is still
				// sent.
				if(zipFile != null){
					attach.add(zipFile);	
				}
																						
			} 											
		}
		
		AddressBook adBook = AddressBook.getInstance();
		MailAccount from = getMailAcountFromId(adBook, getFromId());
		MailAccount to = getMailAcountFromId(adBook, getToId());
		
		if(from == null && SYSTEM_ADDRESS_ID.equals(getFromId())) { 
			from = to;
		}
		
		// Recipients are resolved after the export; this early return disposes the manager but
		// sets no failed flag, so the data reference bookkeeping below is skipped.
		if(from == null || to == null) {
			log.error("Unable to send mail: Mail Account 'To' (id="+getToId()+") or 'From' (id="+getFromId()+") are null, subject is "+getSubject());
			try {
				lbm.dispose();
			}catch (Exception e) {			
			}
			return;
		}
		
		try {
			String dataSubject = replaceStringfromTaskData(getSubject());
			String dataBody = replaceStringfromTaskData(getBody());
			// E.g. subject "Alert", verifier "Errors", log "app" and filter "f1" give "Alert
			// [Monitor - Errors] [Log - app] [Filter - f1]".
			String mailSubject = dataSubject + " [Monitor - " + verifier.getName() + "] [Log - "+lbm.getName() + "]";
			
			if(filterName != null){
				mailSubject += " [Filter - " + filterName +"]";
			}
			
			// This repeats the attachment condition without the single-event check, so in
			// single-event mode it can send with an empty attachment vector.
			if(verResult.getNumberOfRecords() > 0 && dataFormat != null && !dataFormat.equals(NONE)) {														
				PostOffice.sendWithAttachments(from,to,mailSubject,dataBody, attach);								
			}else {
				mailSubject = dataSubject + " [Monitor - " + verifier.getName() + "] [Log - "+lbm.getName() + "]";
				if(filterName != null){
					mailSubject += " [Filter - " + filterName +"]";
				}				
				PostOffice.sendMail(from,to,mailSubject,dataBody);
			}		
			evtlog.info("[email] Email sent: From="+from.getMailAddress()+" To="+to.getMailAddress()+" Subject="+dataSubject);
		} catch (Exception e) {
			log.error("Unable to send mail",e);
			//set as failed 
			setFailed(true);
			
		}		
		
		// Only the first listener is consulted, and only a VerifierTasksListener receives the
		// execution flags.
		VerifierListener listener = (VerifierListener)verifier.getListeners().get(0);
		VerifierTasksListener tasksListener = null;
		if(listener instanceof VerifierTasksListener){
			tasksListener = (VerifierTasksListener)listener;
		}
		
		//save the data ref - if got error - 
		//restore the verifier's previous data ref because the task failed to send all of its mails
		if(isFailed()){
			verifier.setDataRef(verifier.getPrevDataRef());
			
			if(tasksListener != null){
				if(verResult.isFailure()){
					tasksListener.setFailedToExeFailureTasks(true);
				}else if(!verResult.isFailure()){
					tasksListener.setFailedToExeSuccessTasks(true);
				}
			}
								
		} else {
			verifier.setPrevDataRef(verifier.getDataRef());
	
			if(tasksListener != null){
				if(verResult.isFailure()){
					tasksListener.setFailedToExeFailureTasks(false);
				}else if(!verResult.isFailure()){
					tasksListener.setFailedToExeSuccessTasks(false);				
				}
			}			
			
		}
	
		//dispose the LogBrowsingManager
		try{
			// Dispose errors are ignored so they cannot change the outcome already recorded.
			lbm.dispose();
		}catch(Exception e){			
		}
	}
	
	public String getToId() {
		return toId;
	}

	

	public void setToId(String toId) {
		this.toId = toId;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	
	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String format) {
		this.dataFormat = format;
	}
	
	

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isSendEventSummary() {
		return sendEventSummary;
	}

	public void setSendEventSummary(boolean sendEventSummary) {
		this.sendEventSummary = sendEventSummary;
	}

	/**
	 * Keeps the placeholder from being appended again when task data is set more than once.
	 */
	protected boolean bodyUpdated = false;
	/**
	 * Placeholders in subject and body are replaced when the mail is sent, so the fields keep
	 * their templates. The URL is always reset from task data, to null when the key is missing.
	 */
	public void setTaskData(TaskData taskData) {
		super.setTaskData(taskData);
		
		if(taskData == null) {
			return;
		}
		
		this.body = updateBody();
		
		Properties prop = taskData.getTaskDataProperties();
		if(prop != null){
			this.url = prop.getProperty(TASK_DATA_URL_KEY);
		}
	}
	
	/**
	 * With summaries on, body "Hi" becomes "Hi\n[LOG_ALL_RECORD_COLUMNS]", an empty or null body
	 * becomes just the placeholder, and a body already holding it is unchanged; the flag is set in
	 * every one of these cases.
	 */
	protected String updateBody(){
		if(isSendEventSummary() && !bodyUpdated){
			String mailBody = body;
			if(mailBody == null || mailBody.length() == 0){
				mailBody = "[LOG_ALL_RECORD_COLUMNS]";
			}else{
				if(mailBody.indexOf("[LOG_ALL_RECORD_COLUMNS]") == -1){
					mailBody += "\n[LOG_ALL_RECORD_COLUMNS]";
				}
			}
			bodyUpdated = true;
			return mailBody;
		}else{
			return body;
		}
	}
	
	/**
	 * Rewrites sender and recipient ids through the pack's account id mapping; ids with no mapping
	 * entry are kept as they are.
	 */
	public void updateTasksIds(PackingUnitIdsMaps idsMap){
		if(idsMap == null){
			return;
		}
		
		String fromId = getFromId();
		String newFromId = (String)idsMap.getAccountsIdsMapping().get(fromId);
		
		if(newFromId != null){
			setFromId(newFromId);
		}
		
		
		String toId = getToId();
		String newToId = (String)idsMap.getAccountsIdsMapping().get(toId);
		
		if(newToId != null){
			setToId(newToId);
		}
	}

	/**
	 * A null subject is reported as an empty string.
	 */
	public String getShortSummary() {
		return getSubject() != null? getSubject() : "";
	}

	/**
	 * Uses the resolved recipient's address, falling back to the base summary when the recipient
	 * cannot be resolved.
	 */
	public String getLongSummary() {
		AddressBook adBook = AddressBook.getInstance();
		MailAccount to = getMailAcountFromId(adBook, getToId());
		if(to != null) {			
			return "To: "+ to.getMailAddress()+", Subject: "+getShortSummary();
		}else {
			return super.getLongSummary();
		}
		
	}

	public String getDisplayType() {		
		return "Email";
	}	
	
	/**
	 * Final execution applies only to the exact codes XML, CSV and TAB; PLAIN and NONE are
	 * excluded.
	 */
	public boolean hasFinalExecution() {
		return isTransformData();
	}

	public boolean isTransformData() {
		if(this.dataFormat != null && (this.dataFormat.equals(XML) || dataFormat.equals(CSV) || dataFormat.equals(TAB))) return true;
		return false;
	}
	
	/**
	 * send a mail with a given subject and body from the system address
	 * 
	 * @param to
	 * @param subject
	 * @param body
	 */
	public static void sendQuickMail(String to, String subject, String body){
		// Delegates with the system address id, which getMailAcountFromId resolves to the
		// configured system address.
		sendQuickMail(SYSTEM_ADDRESS_ID, to, subject, body);				
	}
	
	/**
	 * send a mail with a given subject and body with the given account
	 * 
	 * @param from
	 * @param to
	 * @param subject
	 * @param body
	 */
	public static void sendQuickMail(String from, String to, String subject, String body){
		
		try{
			// Builds a throwaway task and runs it through execute; any Throwable is logged without
			// its stack trace.
			MailTask task = new MailTask();
			// The id comes from the current millisecond, so two quick mails in the same
			// millisecond share an id.
			task.setId(String.valueOf(System.currentTimeMillis()));
			task.setFromId(from);
			task.setToId(to);				
			task.setSubject(subject);
			task.setBody(body);
			
			task.execute();
		}catch(Throwable t){
			log.error("Failed sendQuickMail from " + from + " to " + to);
		}				
	}
}
