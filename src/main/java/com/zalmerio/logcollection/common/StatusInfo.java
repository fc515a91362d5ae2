/*
 * Holds a status text and the time it was last set; setStatus stamps the time, so getTime tells
 * when the status last changed.
 */
package com.zalmerio.logcollection.common;

/**
 * Text status of a running collection part, such as "start collecting x".
 */
public class StatusInfo {

	protected String status;
	protected long time;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
		this.time = System.currentTimeMillis();
	}

	public long getTime() {
		return time;
	}
}
