/*
 * Mutable response envelope for widget data: a status code, a list of error messages, an untyped
 * data payload, a timestamp, a gadget id and a link wrapper. Status starts as STATUS_OK and is
 * kept apart from the message list, so adding messages never changes it.
 */
package zalmerio.eye.site.widgets.data.ui;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class WidgetDataResponse {
	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = 1;
	
	protected int status = STATUS_OK;
	/**
	 * Raw list created empty for each instance. addErrorMessage appends to whatever list is
	 * current, so it needs a non-null list after any setErrorMessages call.
	 */
	protected List errorMessages = new ArrayList();
	protected Object dataObject;
	protected long timestamp;
	protected String gadgetId;
	protected GridValueWrapper generalLinkWrapper;
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public List getErrorMessages() {
		return errorMessages;
	}
	public void setErrorMessages(List errorMessages) {
		this.errorMessages = errorMessages;
	}
	/**
	 * Appends without checking for duplicates or null, so the same message can appear more than
	 * once.
	 */
	public void addErrorMessage(String message){
		this.errorMessages.add(message);
	}
	public Object getDataObject() {
		return dataObject;
	}
	public void setDataObject(Object dataObject) {
		this.dataObject = dataObject;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getGadgetId() {
		return gadgetId;
	}
	public void setGadgetId(String gadgetId) {
		this.gadgetId = gadgetId;
	}
	public GridValueWrapper getGeneralLinkWrapper() {
		return generalLinkWrapper;
	}
	public void setGeneralLinkWrapper(GridValueWrapper generalLinkWrapper) {
		this.generalLinkWrapper = generalLinkWrapper;
	}
}
