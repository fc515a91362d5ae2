/*
 * Describes a data session for the support report: its retention hours, a count of its runtimes
 * and, optionally, its latest runtime. The exists flag from the base class decides the output. An
 * existing session writes these values and nests the last runtime's element. A missing one carries
 * only the base fields, plus exists="false" in XML or "DOES NOT EXIST" in text.
 */
package zalmerio.support.logic;

import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataSessionInfo extends LogicInfo {
	
	private static final long serialVersionUID = -7636414922674853194L;

	public static final String DATA_SESSION_INFO_TAG = "DataSessionInfo";
	
	public static final String HOURS_TO_KEEP_ATT = "hoursToKeep";
	public static final String TOTAL_SESSION_RUNTIMES_ATT = "totalSessionRuntimes";
	
	/**
	 * Ids held only through the getter and setter; neither rendering here reads them.
	 */
	protected HashSet transInfoIds = new HashSet();
	
	protected long hoursToKeep;
	protected int numSessionRuntimes;

	protected DataSessionRuntimeInfo lastSessionRuntime;
	
	public DataSessionInfo() {
		super();
		// The type is fixed here; toString prints it, and LogicInfoResultData's missing-entity
		// filter compares against it.
		this.type = "DataSession";
	}
	
	/**
	 * Sets the base fields directly, after the no-argument constructor has set the type to
	 * "DataSession".
	 */
	public DataSessionInfo(String id, String name, String description, long hoursToKeep, boolean exists) {
		this();
		this.id = id;
		this.name = name;
		this.description = description;
		this.hoursToKeep = hoursToKeep;
		this.exists = exists;
	}

	public long getHoursToKeep() {
		return hoursToKeep;
	}
	
	public void setHoursToKeep(long hoursToKeep) {
		this.hoursToKeep = hoursToKeep;
	}
	
	public HashSet getTransInfoIds() {
		return transInfoIds;
	}
	
	public void setTransInfoIds(HashSet transInfoIds) {
		this.transInfoIds = transInfoIds;
	}
	
	public DataSessionRuntimeInfo getLastSessionRuntime() {
		return lastSessionRuntime;
	}
	public void setLastSessionRuntime(DataSessionRuntimeInfo lastSessionRuntime) {
		this.lastSessionRuntime = lastSessionRuntime;
	}
	
	public int getNumSessionRuntimes() {
		return numSessionRuntimes;
	}
	
	public void setNumSessionRuntimes(int numSessionRuntimes) {
		this.numSessionRuntimes = numSessionRuntimes;
	}
	
	public Element getAsXml(Document doc) {
		Element elem = super.getAsXml(doc);
		if (exists) {
			// Numbers are written as decimal strings, e.g. hoursToKeep 48 gives hoursToKeep="48".
			elem.setAttribute(HOURS_TO_KEEP_ATT, String.valueOf(hoursToKeep));
			elem.setAttribute(TOTAL_SESSION_RUNTIMES_ATT, String.valueOf(numSessionRuntimes));
			if (lastSessionRuntime != null) {
				Element e = lastSessionRuntime.getAsXml(doc);
				if (e != null) {
					elem.appendChild(e);
				}
				
			}
		} else {
			elem.setAttribute("exists", "false");
		}
		return elem;
	}
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id: ").append(id).append(", name: ").append(name).append(", type: ").append(type);
		if (exists) {
			// A null description prints as "NA".
			sb.append(", desc: ").append(description != null ? description : "NA");
			sb.append(", hours to keep: ").append(hoursToKeep);
			sb.append(", total session runtimes: ").append(numSessionRuntimes);
			if (lastSessionRuntime != null) {
				sb.append(", last session runtime: ").append(lastSessionRuntime.toString());
			}
		} else {
			sb.append(" DOES NOT EXIST");
		}
        return sb.toString();
	}

	public String getTagName() {
		return DATA_SESSION_INFO_TAG;
	}
}
