/*
 * Records an outcome as one of two int codes, OK by default, plus an ordered list of text messages
 * that callers append to and read back as an array.
 */
package com.zalmerio.logcollection.admin;

import java.util.LinkedList;
import java.util.List;

public class CollectionUnitAdminStatus {

	public static final int STATUS_OK = 1;
	
	public static final int STATUS_ERROR = 2;
	
	/**
	 * Any other int can be set; then isOk and isError both return false.
	 */
	protected int status = STATUS_OK;
	
	protected List messages = new LinkedList();

	public CollectionUnitAdminStatus() {
		super();
	}

	public CollectionUnitAdminStatus(int status) {
		super();
		this.status = status;
	}
	
	public boolean isOk() {
		if(getStatus() == STATUS_OK) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isError() {
		if(getStatus() == STATUS_ERROR) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public void addMessage(String msg) {
		messages.add(msg);
	}
	
	public void clearMessages() {
		messages.clear();
	}
	
	/**
	 * Returns a new array in insertion order; an empty list gives a zero-length array.
	 */
	public String[] getMessages() {
		return (String[])messages.toArray(new String[messages.size()]);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	
	
}
