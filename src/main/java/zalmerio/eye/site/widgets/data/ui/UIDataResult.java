/*
 * Serializable holder for one widget data result's timing values, cache flags, error details and a
 * general link wrapper. It only stores values: the sole logic is isError, which treats a non-empty
 * error message as the failure signal. Timestamps and running time are plain longs, and the result
 * timestamp starts at the creation time in epoch milliseconds.
 */
package zalmerio.eye.site.widgets.data.ui;

import java.io.Serializable;

import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class UIDataResult implements Serializable{
	private static final long serialVersionUID = -6169924821710942387L;
	protected long requestTimestamp;
	/**
	 * Set when the object is constructed, so a result that is never stamped by a caller still
	 * reports when it was built.
	 */
	protected long resultTimestamp = System.currentTimeMillis();
	protected long runningTime;
	/**
	 * Defaults for a new result: its result timestamp is marked for updating, it is eligible for
	 * saving to cache, and it is not marked as coming from the cache; callers change these through
	 * the setters.
	 */
	protected boolean needToUpdateResultTimestamp = true; 
	protected boolean saveToCache = true;
	protected boolean useCachedResult = false;
	
	/**
	 * All three error fields start null. Only errorMessage decides isError, so a title or query
	 * set without a message does not mark the result as failed.
	 */
	protected String errorTitle = null;
	protected String errorMessage = null;
	protected String errorQuery = null;
	protected GridValueWrapper generalLinkWrapper;
	
	public long getRequestTimestamp() {
		return requestTimestamp;
	}
	public void setRequestTimestamp(long requestTimestamp) {
		this.requestTimestamp = requestTimestamp;
	}
	public long getResultTimestamp() {
		return resultTimestamp;
	}
	public void setResultTimestamp(long resultTimestamp) {
		this.resultTimestamp = resultTimestamp;
	}
	public boolean isNeedToUpdateResultTimestamp() {
		return needToUpdateResultTimestamp;
	}
	public void setNeedToUpdateResultTimestamp(boolean needToUpdateResultTimestamp) {
		this.needToUpdateResultTimestamp = needToUpdateResultTimestamp;
	}
	public long getRunningTime() {
		return runningTime;
	}
	public void setRunningTime(long runningTime) {
		this.runningTime = runningTime;
	}
	public String getErrorTitle() {
		return errorTitle;
	}
	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getErrorQuery() {
		return errorQuery;
	}
	public void setErrorQuery(String errorQuery) {
		this.errorQuery = errorQuery;
	}
	/**
	 * True only for a non-null message with at least one character; an empty string counts as no
	 * error.
	 */
	public boolean isError() {
		if(errorMessage!=null && errorMessage.length()>0)
			return true;
		else
			return false;
	}
	public GridValueWrapper getGeneralLinkWrapper() {
		return generalLinkWrapper;
	}
	public void setGeneralLinkWrapper(GridValueWrapper generalLinkWrapper) {
		this.generalLinkWrapper = generalLinkWrapper;
	}
	public boolean isSaveToCache() {
		return saveToCache;
	}
	public void setSaveToCache(boolean saveToCache) {
		this.saveToCache = saveToCache;
	}
	public boolean isUseCachedResult() {
		return useCachedResult;
	}
	public void setUseCachedResult(boolean useCachedResult) {
		this.useCachedResult = useCachedResult;
	}
}
