/*
 * Gathers ZalmerioLogInfo objects in a map keyed by log id and renders the set as one logsIds XML
 * element, a map-based string, or an HTML list. Entries come in through addSystemLogInfo or as a
 * whole map from the constructor or setter.
 */
package zalmerio.support.basic;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class ZalmerioLogResultData implements SupportResultData{

	private static final long serialVersionUID = 6934374374482438132L;
	
	public static final String LOGS_IDS_TAG = "logsIds";
	
	HashMap logsData = new HashMap();
	
	
	public ZalmerioLogResultData() {
		super();
	}
	/**
	 * @param systemLogsData
	 */
	public ZalmerioLogResultData(HashMap systemLogsData) {
		super();
		this.logsData = systemLogsData;
	}
	
	public void addSystemLogInfo(ZalmerioLogInfo info) {
		// A later info with the same id replaces the earlier one; a null id is accepted as a
		// HashMap key.
		logsData.put(info.getLogId(), info);
	}
	
    public Element getAsXml(Document doc) {
        // A null map makes getAsXml, toString and toHtml all return null rather than an empty
        // result.
        if (logsData == null) return null;
        Element elem = doc.createElement(LOGS_IDS_TAG);
        Iterator it = logsData.keySet().iterator();
        while (it.hasNext()) {
        	String id = (String)it.next();
        	ZalmerioLogInfo info = (ZalmerioLogInfo)logsData.get(id);
       		Element e = info.getAsXml(doc);
       		if (e != null) elem.appendChild(e);
        }
    	return elem;
    }
    
    public String toString() {
    	if (logsData == null) return null;
    	return logsData.toString();
    	
    }

    public String toHtml() {
    	if (logsData == null) return null;
    	StringBuffer sb = new StringBuffer();
    	sb.append("Logs:");
    	Iterator it = logsData.values().iterator();
    	while (it.hasNext()) {
    		ZalmerioLogInfo info = (ZalmerioLogInfo)it.next();
    		// sb always holds the Logs: header by now, so every entry, including the first, is
    		// preceded by <br>; entry order follows the HashMap.
    		if (sb.length() > 0) sb.append("<br>");
    		sb.append(info.toString());
    	}
    	return sb.toString();
    	
    }    
    
	/**
	 * @return the logsData
	 */
	public HashMap getLogsData() {
		return logsData;
	}
	/**
	 * @param logsData the logsData to set
	 */
	public void setLogsData(HashMap logsData) {
		this.logsData = logsData;
	}
}
