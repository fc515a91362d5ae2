/*
 * Groups HTTPSessionInfo records by id and turns them into a single HTTPSessions DOM element, a
 * map string, or HTML lines separated by line breaks.
 */
package zalmerio.support.sessions;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class HTTPSessionInfoResultData implements SupportResultData {
	public HTTPSessionInfoResultData() {}
	
	public HTTPSessionInfoResultData(HashMap httpSessionsData) {
		this.httpSessionsData = httpSessionsData;
	}
	
	/**
	 * Skips null, and an entry whose id is already present overwrites the stored one.
	 */
	public void addHTTPSessionInfo(HTTPSessionInfo info) {
		if (info!=null) httpSessionsData.put(info.getId(), info);
	}
	
	public Element getAsXml(Document doc) {
		// With a null map this returns null, toString returns an empty string, and toHtml returns
		// null.
		if (httpSessionsData == null) return null;
		Element elem = doc.createElement(HTTP_SESSIONS_DATA_TAG);
		
		String id;
		for (Iterator it = httpSessionsData.keySet().iterator(); it.hasNext();) {
			id = (String) it.next();
			HTTPSessionInfo info = (HTTPSessionInfo) httpSessionsData.get(id);
			// Each record builds its own child element, and a null result is skipped rather than
			// appended.
			Element e = info.getAsXml(doc);
			if (e!=null) elem.appendChild(e);
		}
		return elem;
	}
	
	public String toString() {
		if (httpSessionsData == null) return "";
		return httpSessionsData.toString();
	}
	
	public String toHtml() {
		if (httpSessionsData == null) return null;
		StringBuffer sb = new StringBuffer();
		sb.append("HTTP Session:");
		for (Iterator it = httpSessionsData.values().iterator(); it.hasNext();) {
			HTTPSessionInfo info = (HTTPSessionInfo) it.next();
			// The buffer already holds the heading, so <br> precedes each session's text, giving
			// "HTTP Session:<br>...<br>...".
			if (sb.length() > 0) sb.append("<br>");
			sb.append(info.toString());
		}
		return sb.toString();
	}
	
	private static final long serialVersionUID = -7141779131406823742L;
	
	public static final String HTTP_SESSIONS_DATA_TAG = "HTTPSessions";
	
	protected HashMap httpSessionsData = new HashMap();
}
