/*
 * Extends DataReference with an event's line number and event ID, adding both to the reference key
 * after the superclass parameters and reading them back in the same order.
 */
package zalmerio.eye.data.log.winevent;

import java.util.StringTokenizer;

import zalmerio.eye.data.source.DataReference;

public class WinEventDataReference extends DataReference {
	/** Line number of the current event */
	protected int lineNumber;
	
	/** Event ID of current event */
	protected int eventID=-1;
	
	protected String getInstanceKey() {
		return "EventViewerDataRef";
	}
	
	public void setLineNumber(int num){
		lineNumber = num;
	}
	
	public int getLineNumber(){
		return lineNumber;
	}
	
	@Override
	protected String getKeyParameters() {
		StringBuffer result = new StringBuffer(super.getKeyParameters());
		addParameterToKey(result, String.valueOf(getLineNumber()));
		addParameterToKey(result, String.valueOf(getEventID()));
		return result.toString();
	}
	@Override
	public void initFromKey(StringTokenizer tokens) {
		super.initFromKey(tokens);
		// The line number must be present; the event ID is read only when a token remains, so
		// shorter keys leave it at -1.
		setLineNumber(Integer.parseInt(tokens.nextToken()));
		if(tokens.hasMoreTokens()){
			setEventID(Integer.parseInt(tokens.nextToken()));
		}
	}
	public int getEventID() {
		return eventID;
	}
	public void setEventID(int eventID) {
		this.eventID = eventID;
	}
	
	
	
	private static final long serialVersionUID = 3415624495070265290L;
	
	
}
