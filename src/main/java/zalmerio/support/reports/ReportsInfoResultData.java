/*
 * Collects ReportInfo records in a map keyed by id and renders them as one Tasks XML element, as
 * the map's string form, or as an HTML fragment.
 */
package zalmerio.support.reports;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class ReportsInfoResultData implements SupportResultData {
	public ReportsInfoResultData() {}
	
	public ReportsInfoResultData(HashMap reportsData) {
		this.reportsData = reportsData;
	}
	
	/**
	 * A null record is ignored, and a second record with the same id replaces the first.
	 */
	public void addReportInfo(ReportInfo info) {
		if (info!=null) reportsData.put(info.getId(), info);
	}
	
	public Element getAsXml(Document doc) {
		// Returns null rather than an empty element when the map is null, and child order follows
		// HashMap iteration, which is not fixed.
		if (reportsData == null) return null;
		Element elem = doc.createElement(TASKS_DATA_TAG);
		
		String id;
		for (Iterator it = reportsData.keySet().iterator(); it.hasNext();) {
			id = (String) it.next();
			ReportInfo info = (ReportInfo) reportsData.get(id);
			Element e = info.getAsXml(doc);
			if (e!=null) elem.appendChild(e);
		}
		return elem;
	}
	
	public String toString() {
		if (reportsData == null) return null;
		return reportsData.toString();
	}
	
	public String toHtml() {
		if (reportsData == null) return null;
		StringBuffer sb = new StringBuffer();
		sb.append("Reports:");
		for (Iterator it = reportsData.values().iterator(); it.hasNext();) {
			ReportInfo info = (ReportInfo) it.next();
			// The heading is already in the buffer, so this check is always true and every entry,
			// the first included, gets a <br>, as in "Reports:<br>id: r1, name: ...".
			if (sb.length() > 0) sb.append("<br>");
			sb.append(info.toString());
		}
		return sb.toString();
	}
	
	public static final String TASKS_DATA_TAG = "Tasks";
	public static final String TASK_FILE_EXISTS_TAG = "taskFileExists";
	public static final String SYSTEM_TASK_FILE_EXISTS_TAG = "systemTaskFileExists";
	
	protected HashMap reportsData = new HashMap();
	
	private static final long serialVersionUID = -1868397938095640336L;
}
