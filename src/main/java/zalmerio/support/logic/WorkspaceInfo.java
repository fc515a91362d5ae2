/*
 * Describes a workspace with a system state code and the data sessions it holds, keyed by session
 * id. Both renderings add the state and then each session's own output. The XML nests one
 * DataSessionInfo element per session, and the text appends one "data session" segment per
 * session.
 */
package zalmerio.support.logic;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkspaceInfo extends LogicInfo {

	private static final long serialVersionUID = -3831309287015739573L;

	public static final String WORKSPACE_INFO_TAG = "WorkspaceInfo";
	
	public static final String SYSTEM_STATE_ATT = "systemState";
	
	protected HashMap sessInfos = new HashMap();
	
	protected int systemState;
	
	public WorkspaceInfo() {
		super();
		this.type = "Workspace";
	}
	
	public WorkspaceInfo(String id, String name, String description, int systemState) {
		this();
		this.id = id;
		this.name = name;
		this.description = description;
		this.systemState = systemState;
	}
	
	/**
	 * A session whose id is already present replaces the earlier one; null is ignored.
	 */
	public void addDataSessionInfo(DataSessionInfo info) {
		if (info != null) {
			sessInfos.put(info.getId(), info);
		}
	}
	
	public HashMap getSessInfos() {
		return sessInfos;
	}
	/**
	 * Replacing the map also changes the map that addDataSessionInfo later writes into.
	 */
	public void setSessInfos(HashMap sessInfos) {
		this.sessInfos = sessInfos;
	}

	public int getSystemState() {
		return systemState;
	}

	public void setSystemState(int systemState) {
		this.systemState = systemState;
	}
	
	public Element getAsXml(Document doc) {
		Element elem = super.getAsXml(doc);
		// The raw code is written here, whereas toString maps it to a word.
		elem.setAttribute(SYSTEM_STATE_ATT, String.valueOf(systemState));
		Iterator it = sessInfos.values().iterator();
		while(it.hasNext()) {
			DataSessionInfo dataSessionInfo = (DataSessionInfo)it.next();
			Element e = dataSessionInfo.getAsXml(doc);
			if (e != null) {
	        	elem.appendChild(e);
	        }
		}
		return elem;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id: ").append(id).append(", name: ").append(name).append(", type: ").append(type);
		sb.append(", desc: ").append(description != null ? description : "NA");
		// 1 prints "Archived", 2 prints "OK" and any other value "NA"; e.g. the default 0 from the
		// no-argument constructor gives "NA".
		sb.append(", system state: ").append(systemState == 1 ? "Archived" : systemState == 2 ? "OK" : "NA");
		Iterator it = sessInfos.values().iterator();
		while(it.hasNext()) {
			DataSessionInfo dataSessionInfo = (DataSessionInfo)it.next();
			sb.append(", data session: ").append(dataSessionInfo.toString());
		}
        return sb.toString();
	}

	public String getTagName() {
		return WORKSPACE_INFO_TAG;
	}
}
