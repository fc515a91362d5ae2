/*
 * Holds one admin request: an action code, two flags about collected data, the caller's user
 * context, and a status object that starts as an OK status with no messages.
 */
package com.zalmerio.logcollection.admin;

import zalmerio.eye.site.UserContext;

public class CollectionUnitAdminRequest {

	/**
	 * Action code; the default constructor leaves it at 0.
	 */
	protected int action;

	/**
	 * Both data flags start false, so neither removal nor move is requested unless set.
	 */
	protected boolean removeCollectedData = false;

	protected boolean moveCollectedData = false;

	protected UserContext userContext;

	/**
	 * Created per request, so each request starts with its own STATUS_OK status and an empty
	 * message list.
	 */
	protected CollectionUnitAdminStatus status = new CollectionUnitAdminStatus();

	public CollectionUnitAdminRequest() {
		super();
	}

	public CollectionUnitAdminRequest(int action) {
		this.action = action;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public boolean isRemoveCollectedData() {
		return removeCollectedData;
	}

	public void setRemoveCollectedData(boolean removeCollectedData) {
		this.removeCollectedData = removeCollectedData;
	}

	public boolean isMoveCollectedData() {
		return moveCollectedData;
	}

	public void setMoveCollectedData(boolean moveCollectedData) {
		this.moveCollectedData = moveCollectedData;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}


	public CollectionUnitAdminStatus getStatus() {
		return status;
	}

	public void setStatus(CollectionUnitAdminStatus status) {
		this.status = status;
	}


	
}
