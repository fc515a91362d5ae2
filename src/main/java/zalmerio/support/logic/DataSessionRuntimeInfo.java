/*
 * Describes one run of a data session by its start, end and creation times and a system state
 * code. The XML form writes all four as raw numbers on top of the base element. The text form
 * formats the times as dates with a configurable pattern and turns the state into a word.
 */
package zalmerio.support.logic;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;

public class DataSessionRuntimeInfo extends LogicInfo {

	private static final long serialVersionUID = 5646049752696943762L;
	
	public static final String DATA_SESSION_RUNTIME_INFO_TAG = "DataSessionRutimeInfo";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	public static final String CREATED_TIME_ATT = "createdTime";
	public static final String SYSTEM_STATE_ATT = "systemState";
	
	protected long startTime;
	protected long endTime;
	protected long createdTime;
	protected int systemState;
	
	
	public DataSessionRuntimeInfo() {
		super();
		this.type ="DataSessionRuntime";
	}
	
	public DataSessionRuntimeInfo(String id, long startTime, long endTime, long createdTime, String name, int systemState) {
		this();
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.createdTime = createdTime;
		this.name = name;
		this.systemState = systemState;
	}
	public Element getAsXml(Document doc) {
		Element elem = super.getAsXml(doc);
		elem.setAttribute(START_TIME_ATT, String.valueOf(startTime));
		elem.setAttribute(END_TIME_ATT, String.valueOf(endTime));
		elem.setAttribute(CREATED_TIME_ATT, String.valueOf(createdTime));
		elem.setAttribute(SYSTEM_STATE_ATT, String.valueOf(systemState));
		return elem;
	}
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id: ").append(id).append(", name: ").append(name).append(", type: ").append(type);
		// The pattern comes from the htmlInputDateFormat property, falling back to MM/dd/yyyy
		// HH:mm:ss; a new SimpleDateFormat is built on each call, so no formatter instance is
		// shared between calls.
		String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		// Times are epoch milliseconds formatted in the default time zone, so a zero value shows
		// as the epoch date.
		String startTimeStr = sdf.format(new Date(startTime));
		String endTimeStr = sdf.format(new Date(endTime));
		String createdTimeStr = sdf.format(new Date(createdTime));
		sb.append(", startTime: ").append(startTimeStr);
		sb.append(", endTime: ").append(endTimeStr);
		sb.append(", createdTime: ").append(createdTimeStr);
		// Only state 1 prints "OK"; every other value, 0 included, prints "Archived".
		sb.append(", system state: ").append(systemState != 1 ? "Archived" : "OK");
        return sb.toString();
	}

	public String getTagName() {
		return DATA_SESSION_RUNTIME_INFO_TAG;
	}
}
