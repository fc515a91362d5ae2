/*
 * Collects workspace descriptions keyed by id, together with entities reported as missing, and
 * renders both as one Transactions XML element, a summary string or an HTML fragment. In each form
 * the workspaces come first and the missing entities follow, and HashMap iteration order decides
 * the order within each group.
 */
package zalmerio.support.logic;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class LogicInfoResultData implements SupportResultData {

	private static final long serialVersionUID = 3387141115767534760L;
	
	public static final String TRANSACTIONS_DATA_TAG = "Transactions";
	protected HashMap workspacesData = new HashMap();
	protected HashMap missingEntities = new HashMap();
	
	public LogicInfoResultData() {
		
	}
	public LogicInfoResultData(HashMap workspacesData) {
		this.workspacesData = workspacesData;
	}
	
	/**
	 * A workspace whose id is already present replaces the earlier one; null is ignored.
	 */
	public void addEorkspaceInfo(WorkspaceInfo info) {
		if (info != null) {
			workspacesData.put(info.getId(), info);
		}
	}
	
	public void addMissingEntity(LogicInfo logicInfo) {
		if (logicInfo != null) {
			// Entities are keyed by id when it is non-empty and by name otherwise, so two entities
			// with empty ids and the same name leave only the later one.
			if (logicInfo.getId() != null && logicInfo.getId().length() > 0) {
				missingEntities.put(logicInfo.getId(), logicInfo);
			} else {
				missingEntities.put(logicInfo.getName(), logicInfo);
			}
		}
	}
	
	public Element getAsXml(Document doc) {
		// The map is null only when one was supplied as null through the constructor.
		if (workspacesData == null) return null;
		Element elem = doc.createElement(TRANSACTIONS_DATA_TAG);
		Iterator it = workspacesData.keySet().iterator();
		while(it.hasNext()) {
			String id = (String)it.next();
			WorkspaceInfo info = (WorkspaceInfo)workspacesData.get(id);
			Element e = info.getAsXml(doc);
			if (e != null) {
	        	elem.appendChild(e);
	        }
		}
		addMissingElements(elem, doc, null);
		return elem;
	}
	
	/**
	 * A null type appends every missing entity; otherwise only those whose getType equals it are
	 * appended.
	 */
	private void addMissingElements(Element elem, Document doc, String type) {
		Iterator it = missingEntities.values().iterator();
		LogicInfo logicInfo = null;
		while (it.hasNext()) {
			logicInfo = (LogicInfo)it.next();
			if (type != null && !type.equals(logicInfo.getType())) {
				continue;
			}
			Element e = logicInfo.getAsXml(doc); 
			elem.appendChild(e);
		}
	}
	
	public String toString() {
		if (workspacesData == null) return null;
		StringBuffer sb = new StringBuffer();
		sb.append("available data: ").append(workspacesData.toString());
		sb.append(", unavailable data: ").append(missingEntities.toString());
		return sb.toString();
	}
	
	public String toHtml() {
		StringBuffer sb = new StringBuffer();
		if (workspacesData == null) return null;
		sb.append("Workspaces:");
		Iterator it = workspacesData.values().iterator();
		while(it.hasNext()) {
			WorkspaceInfo info = (WorkspaceInfo)it.next();
			if (sb.length() > 0) {
        		sb.append("<br>");
        	}
			sb.append(info.toString());
		}
		// A null missing-entity map makes the whole result null, discarding the workspace text
		// already built.
		if (missingEntities == null) return null;
		sb.append("<br>Missing TxExpo Entities:");
		Iterator it1 = missingEntities.values().iterator();
		while(it1.hasNext()) {
			LogicInfo info = (LogicInfo)it1.next();
			if (sb.length() > 0) {
        		sb.append("<br>");
        	}
			sb.append(info.toString());
		}
		return sb.toString();
	}
}
