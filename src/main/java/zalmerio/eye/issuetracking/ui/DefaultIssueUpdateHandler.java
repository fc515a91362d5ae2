/*
 * Creates an issue through a tracker's client. addIssue runs the updateData hook, edits the
 * client's current form elements, sends a "createIssue" action with any attachments, and stores
 * the returned result. Text and attachments are set before the call and cleared afterwards in a
 * finally block, which also deletes the attachment files from disk, so each set is used for one
 * call. Of the flag fields, only addDataToDescription changes what is sent here.
 */
package zalmerio.eye.issuetracking.ui;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.issuetracking.IssueTracking;
import zalmerio.eye.issuetracking.IssueTrackingClient;
import zalmerio.eye.issuetracking.util.IssueTrackingAttachment;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionRequest;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionResult;

public class DefaultIssueUpdateHandler {

	protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * Read once when the class loads, from the issue.tracking.defaultMaxRowsToCopy property, with
	 * 100 when it is not set.
	 */
	protected static final int MAX_RECORDS_SIZE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("issue.tracking.defaultMaxRowsToCopy", 100);

	protected String text = null;
	protected List attachments = null;
	
	protected boolean addDataAsAttachments = false;
	protected String addDataAsAttachmentsMessage = "Attach data zip file to bug";

	protected boolean addDataToDescription = false;
	protected String addDataToDescriptionMessage = "Add records text to end of bug description";

	protected IssueTrackingClientActionResult result = null;
	
	protected boolean atachmentsEnabled = false;
	protected boolean descriptionDataEnabled = false;
	
	protected String descriptionTemplate = null;

	public void addIssue(IssueTracking tracker) {

		try {
			// Does nothing here; overriding classes can fill text and attachments at this point,
			// before the client is read.
			updateData();
			
			// With no client, nothing is sent, but the finally block still clears the text and
			// deletes the attachment files.
			IssueTrackingClient client = tracker.getClient();
	
			if (client != null) {
				
				//first - update client fields
				updateIssueClient(client);
				
				//then add the issue
				addClientIssue(client);
			}
				
		} finally {
			clear();
		}
	}
	
	protected void addClientIssue(IssueTrackingClient client) {

		IssueTrackingClientActionRequest actionRequest = new IssueTrackingClientActionRequest();
		actionRequest.setActionType("createIssue");
		
		if (attachments != null) {
			actionRequest.setAttachments(attachments);
		}
		
		// A null result leaves any earlier result in place, so getResult can return the outcome of
		// a previous call.
		IssueTrackingClientActionResult result =  client.doAction(actionRequest);
		
		if (result != null) {
			setResult(result);
		}
	}
	
	protected void setResult(IssueTrackingClientActionResult result) {
		this.result = result;
	}
	
	public IssueTrackingClientActionResult getResult() {
		return result;
	}
	

	protected void updateData() {
	}

	protected void updateIssueClient(IssueTrackingClient client) {
		if (client == null) {
			return;
		}
		
		List list = client.getCurrentActionElements();
		
		if (list != null) {
			updateIssueTrackingList(list);
		}
			
	}
	
	protected void updateIssueTrackingList(List elements) {

		// Text is appended only when it is set and the description option is on; every element
		// keyed "description", in any letter case, gets it.
		if (text != null && isAddDataToDescription()) {
			
			for (int i = 0; i < elements.size(); i++) {
				
				IssueTrackingUIElement element = (IssueTrackingUIElement) elements.get(i);

				if (element.getKey() != null && element.getKey().equalsIgnoreCase("description")) {
					
					String desc = element.getValue();
					if (desc == null) {
						desc = "";
					}
					// Each backslash is doubled and every dollar sign is dropped before the text
					// is appended after a newline, so a\b$1 is added as a\\b1.
					String txt = text.replaceAll("\\\\", "\\\\\\\\") ;
					txt = txt.replaceAll("\\$", "");
					
					desc += ("\n" + txt);
					element.setValue(desc);
				}
			}			
			
		}
	}
	
	
	protected void clear() {
		text = null;
		clearAttachments();
	}
	
	protected void clearAttachments() {
		
		if (attachments != null) {
			
			for (int i = 0; i < attachments.size(); i++) {
				IssueTrackingAttachment attachment = (IssueTrackingAttachment) attachments.get(i);
				
				// Each attachment's file is deleted at its full path, so the caller hands these
				// files over to the handler. Afterwards the list reference is dropped, but the
				// list itself is not emptied.
				File f = new File(attachment.getFullPath());
				
				if (f.exists()) {
					f.delete();
				}
			}
			
		}
		attachments = null;
	}
	

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public List getAttachments() {
		return attachments;
	}

	public void setAttachments(List attachments) {
		this.attachments = attachments;
	}
	
	public boolean isAddDataAsAttachments() {
		return addDataAsAttachments;
	}
	
	public void setAddDataAsAttachments(boolean addDataAsAttachments) {
		this.addDataAsAttachments = addDataAsAttachments;
	}
	
	public String getAddDataAsAttachmentsMessage() {
		return addDataAsAttachmentsMessage;
	}
	
	public boolean isAtachmentsEnabled() {
		return atachmentsEnabled;
	}
	
	public void setAtachmentsEnabled(boolean atachmentsEnabled) {
		this.atachmentsEnabled = atachmentsEnabled;
	}
	
	public boolean isAddDataToDescription() {
		return addDataToDescription;
	}
	
	public void setAddDataToDescription(boolean addDataToDescription) {
		this.addDataToDescription = addDataToDescription;
	}
	
	public String getAddDataToDescriptionMessage() {
		return addDataToDescriptionMessage;
	}

	public boolean isDescriptionDataEnabled() {
		return descriptionDataEnabled;
	}
	
	public void setDescriptionDataEnabled(boolean descriptionDataEnabled) {
		this.descriptionDataEnabled = descriptionDataEnabled;
	}
	
	public String getDescriptionTemplate() {
		return descriptionTemplate;
	}
	
	public void setDescriptionTemplate(String descriptionTemplate) {
		this.descriptionTemplate = descriptionTemplate;
	}
	
}
