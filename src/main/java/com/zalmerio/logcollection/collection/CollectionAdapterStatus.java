/*
 * Tracks an adapter's outcome as an int status code, message and error-key lists, and commit and
 * alert flags. addErrorMessage both records text and switches the code.
 */
package com.zalmerio.logcollection.collection;

import java.util.LinkedList;
import java.util.List;

public class CollectionAdapterStatus
{
	protected int status = CollectionAdapter.LOADING_STATUS;
	protected List messages = new LinkedList();
	protected List errorKeys = new LinkedList();
	protected boolean commited = false;
	protected boolean alertSent = false;
	
	public CollectionAdapterStatus() {
	}
	
	public CollectionAdapterStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Returns true only while the code equals CollectionAdapter.LOADING_STATUS, which is also the
	 * initial value and what setOk sets.
	 */
	public boolean isOk()
	{
		if(getStatus() == CollectionAdapter.LOADING_STATUS)
			return true;
		
		return false;
	}
	
	/**
	 * True only for CollectionAdapter.INIT_STATUS, the code that addErrorMessage sets; other codes
	 * such as RUNNING_STATUS make both isOk and isError false.
	 */
	public boolean isError()
	{
		if(getStatus() == CollectionAdapter.INIT_STATUS)
			return true;
		
		return false;
	}
	
	public void setOk()
	{
		status = CollectionAdapter.LOADING_STATUS;
	}

	public void addErrorMessage(String msg)
	{
		status = CollectionAdapter.INIT_STATUS;
		addMessage(msg);
	}
	
	public void addMessage(String msg)
	{
		messages.add(msg);
	}
	
	public void clearMessages()
	{
		messages.clear();
	}
	
	public String[] getMessages()
	{
		// Returns a new array, so messages added later do not appear in it.
		return (String[])messages.toArray(new String[messages.size()]);
	}
	
	public void addErrorKey(String errorKey)
	{
		errorKeys.add(errorKey);
	}
	
	public void clearErrorKeys()
	{
		errorKeys.clear();
	}
	
	public String[] getErrorKeys()
	{
		return (String[])errorKeys.toArray(new String[errorKeys.size()]);
	}
	
	/*
	 * LOADING_STATUS = 1;
	 * INIT_STATUS = 2; 
	 * RUNNING_STATUS = 3;
	 *	IDLE_STATUS = 4;
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isCommited() {
		return commited;
	}

	public void setCommited(boolean commited) {
		this.commited = commited;
	}

	public boolean isAlertSent() {
		return alertSent;
	}

	public void setAlertSent(boolean alertSent) {
		this.alertSent = alertSent;
	}

}
