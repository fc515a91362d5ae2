/*
 * Holds SSHConnectionInfo records keyed by id and exports them as one SSHConnections element
 * wrapping each record's own element, as the map's string form, or as HTML lines.
 */
package zalmerio.support.ssh;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class SSHConnectionInfoResultData implements SupportResultData {
	public SSHConnectionInfoResultData() {}
	
	public SSHConnectionInfoResultData(HashMap sshConnectionsData) {
		this.sshConnectionsData = sshConnectionsData;
	}
	
	/**
	 * Ignores null records and lets a later record replace an earlier one with the same id.
	 */
	public void addSSHConnectionInfo(SSHConnectionInfo info) {
		if (info!=null) sshConnectionsData.put(info.getId(), info);
	}
	
	public Element getAsXml(Document doc) {
		if (sshConnectionsData == null) return null;
		Element elem = doc.createElement(SSH_CONNECTIONS_DATA_TAG);
		
		String id;
		// Iteration follows HashMap key order, so the order of child elements can differ from the
		// order in which records were added.
		for (Iterator it = sshConnectionsData.keySet().iterator(); it.hasNext();) {
			id = (String) it.next();
			SSHConnectionInfo info = (SSHConnectionInfo) sshConnectionsData.get(id);
			Element e = info.getAsXml(doc);
			if (e!=null) elem.appendChild(e);
		}
		return elem;
	}
	
	public String toString() {
		// An empty string rather than null is returned here when the map is null, while getAsXml
		// and toHtml return null.
		if (sshConnectionsData == null) return "";
		return sshConnectionsData.toString();
	}
	
	public String toHtml() {
		if (sshConnectionsData == null) return null;
		StringBuffer sb = new StringBuffer();
		sb.append("SSH Connection:");
		for (Iterator it = sshConnectionsData.values().iterator(); it.hasNext();) {
			SSHConnectionInfo info = (SSHConnectionInfo) it.next();
			// The heading comes before the loop, so each connection line, the first included, is
			// prefixed with <br>.
			if (sb.length() > 0) sb.append("<br>");
			sb.append(info.toString());
		}
		return sb.toString();
	}
	
	public static final String SSH_CONNECTIONS_DATA_TAG = "SSHConnections";
	
	protected HashMap sshConnectionsData = new HashMap();
}
