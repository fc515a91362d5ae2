package com.zalmerio.logcollection.collection;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * 
 * The CollectionFlowStatus contains the result of a {@link CollectionFlow} run.
 * It indicates if the CollectionFlow was executed without any problem or not.
 */
public class CollectionFlowStatus {
	/**
	 * Status codes: 1 is OK and 2 is error. Any other value makes both isOk() and isError() false.
	 */
	public static final String COLLECTION_FLOW_STATUS_TAG = "CollectionFlowStatus";
	public static final String STATUS_ATT	= "status";
	public static final String MESSAGES_TAG	= "Messages";
	public static final String MESSAGE_TAG	= "Message";
	
	
	/**
	 * 1 : executed with no error, 2 : there was an error in the run
	 */
	protected int status = 1;
	/**
	 * Error keys are stored as strings; hasErrorKey turns its int into a string first.
	 */
	protected List errorKeys = new LinkedList();
	protected List messages = new LinkedList();
	/**
	 * Indicates if an alert was sent or not (for example when there is a problem with a file)
	 */
	protected boolean alertSent = false; 
	
	/**
	 * Default CollectionFlowStatus constructor.
	 * The created CollectionFlowStatus will be OK.
	 */
	public CollectionFlowStatus() {
		
	}
	
	/**
	 * Constructs a CollectionFlowStatus with the specified status. 
	 * @param status Either 1 (ok) or 2 (error)
	 */
	public CollectionFlowStatus(int status) {
		this.status = status;
	}
	
	/**
	 * @return True if the CollectionFlow was executed with no problem, false if there was a problem.
	 */
	public boolean isOk () {
		if (getStatus() == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return True if there was an error in the execution of the CollectionFlow
	 */
	public boolean isError () {
		if (getStatus() == 2) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Adds a message in the CollectionFlowStatus. The messages give more details
	 * on the last run.
	 */
	public void addMessage (String msg) {
		messages.add(msg);
	} 
	
	/**
	 * Clears the messages of this CollectionFlowStatus
	 */
	public void clearMessages () {
		messages.clear();
	} 
	
	/**
	 * @return The messages of this CollectionFlowStatus
	 */
	public String[] getMessages () {
		// Returns a new array, so changing it does not change the stored messages.
		return (String[])messages.toArray(new String[messages.size()]);
	} 
	
	/**
	 * Adds an error key to this CollectionFlowStatus
	 */
	public void addErrorKey (String errorKey) {
		errorKeys.add(errorKey);
	}
		
	/**
	 * Clears the error keys of this CollectionFlowStatus
	 */
	public void clearErrorKeys () {
		errorKeys.clear();
	} 
	
	/**
	 * @return The error keys of this CollectionFlowStatus
	 */
	public String[] getErrorKeys () {
		return (String[]) errorKeys.toArray(new String[errorKeys.size()]);
	} 
	

	/**
	  	Updates the configuration of this  CollectionFlowStatus<br>
	  	@param elem <br>
	     	 &lt;CollectionFlowStatus status="1"><br>
	     	 	&lt;Messages><br>
		         	 &lt;Message>Error Message&lt;/Message><br>
		    	&lt;/Messages><br>
	   		&lt;/CollectionFlowStatus><br>
	   		<br>
			- status : defines the status of the CollectionFlow (1=ok, 2=error)<br>
			- Messages : describes the messages of the CollectionFlow<br>
			- Message : the current message<br>
	 */
	public void setConfiguration(Element elem) {
		// A missing status attribute gives 0, which is neither OK nor error.
		this.setStatus(XMLUtil.getAttribute(elem, STATUS_ATT, 0));
		// Messages are replaced only when a Messages element exists; otherwise the current
		// messages are kept. Error keys and the alert flag are not read here, and getConfiguration
		// does not write them.
		Element msgsElem = XMLUtil.getElementByTagName(elem, MESSAGES_TAG);
		if (msgsElem!=null) {
			List list = XMLUtil.getChildsElementsByTagName(msgsElem, MESSAGE_TAG);
			List msgList = new LinkedList();
			if (list != null) {
				for (int i=0; i<list.size(); i++) {
					Element e = (Element)list.get(i);
					if (e!= null) {
						String msg = XMLUtil.getElementData(e);
						if (msg != null) {
							msgList.add(msg);
						}
					}
				}
			} 
			// Replaces the list rather than appending to it.
			this.messages = msgList;
		}
		
	}
	
	/**
	 * @param doc The XML Document on which the configuration is created
	 * @return The {@link CollectionFlowStatus} configuration
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(COLLECTION_FLOW_STATUS_TAG);
		
		elem.setAttribute(STATUS_ATT, String.valueOf(status));
		// messages is never null in the shown code, so an empty Messages element is still written.
		if (this.messages != null) {
			Element msgsElem = doc.createElement(MESSAGES_TAG);
			for (int i=0; i<messages.size(); i++) {
				String msg = (String)messages.get(i);
				Element e = doc.createElement(MESSAGE_TAG);
				XMLUtil.setElementValue(e, msg);
				msgsElem.appendChild(e);
			}
			elem.appendChild(msgsElem);
		}
		
		return elem;
	}

	/**
	 * @return true if the CollectionFlowStatus has the specified error key, false else.
	 */
	public boolean hasErrorKey(int error) {
		// For example, hasErrorKey(2) matches a key added as "2" but not " 2".
		return errorKeys.contains(String.valueOf(error));
	}
	
	
	
////////////////////////////////////////////////////////////////////
//////////////  GET / SET /ADD  - Methods /////////////////////////
////////////////////////////////////////////////////////////////

	
	/**
	 * Get the CollectionFlowStatus status.
	 * Either OK (1) or ERROR (2).
	 * @return The Status
	 */
	public int getStatus() {
		return status;
	}
	
	
	/**
	 * Set the CollectionFlowStatus status
	 * @param status Either 1 (ok) or 2 (error)
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	
	/**
	 * Notifies if an alert was sent or not (for example when there is a problem with a file)
	 * @return True if an alert was sent, false else.
	 */
	public boolean isAlertSent() {
		return alertSent;
	}
	
	
	/**
	 * Indicates that an alert was sent or not (for example when there is a problem with a file)
	 * @param alertSent True if an alert was sent, false else.
	 */
	public void setAlertSent(boolean alertSent) {
		this.alertSent = alertSent;
	}
	
}
