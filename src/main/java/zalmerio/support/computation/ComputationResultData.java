/*
 * Keeps two maps of ComputationInfo, one keyed by log id and one keyed by host, and renders both
 * as XML or HTML. getAsXml nests a logsIds element holding the log entries inside a hosts element
 * that also holds the host entries. getLogIds and getHosts return ids in display order: logs are
 * ranked by dashboard flag, then by having data, then by case-insensitive log name, while hosts
 * are ranked by case-insensitive host name.
 */
package zalmerio.support.computation;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class ComputationResultData implements SupportResultData{

	private static final long serialVersionUID = 6934374374482438132L;
	
	public static final String LOGS_IDS_TAG = "logsIds";
	public static final String HOSTS_TAG = "hosts";
	
	HashMap logsData = new HashMap();
	HashMap hostsData = new HashMap();
	
	

	public ComputationResultData() {
		super();
	}
	/**
	 * @param logsData
	 * @param hostsData
	 */
	public ComputationResultData(HashMap logsData, HashMap hostsData) {
		super();
		this.logsData = logsData;
		this.hostsData = hostsData;
	}
	
	
	public void addComputationInfo(ComputationInfo info) {
		// Keyed by the info's own log id, so a repeated id replaces the earlier entry; host
		// entries go through addComputationHostInfo instead.
		logsData.put(info.getLogId(), info);
	}
	
	public void addComputationHostInfo(ComputationInfo info) {
		hostsData.put(info.getHost(), info);
	}
	
    public Element getAsXml(Document doc) {
        // Returns null only when both maps are null; a single null map just leaves its part empty.
        if (logsData == null && hostsData == null) return null;
        Element elem = doc.createElement(LOGS_IDS_TAG);
        if (logsData != null) {
	        Iterator it = logsData.keySet().iterator();
	        while (it.hasNext()) {
	        	String id = (String)it.next();
	        	ComputationInfo info = (ComputationInfo)logsData.get(id);
	       		Element e = info.getAsXml(doc);
	       		if (e != null) elem.appendChild(e);
	        }
        }
        // The log element becomes the first child of a new hosts element, with the host entries
        // following it as siblings; the caller receives the hosts element.
        Element logsElem = elem;
        elem = doc.createElement(HOSTS_TAG);
        elem.appendChild(logsElem);
        if (hostsData != null) {
	        Iterator it = hostsData.keySet().iterator();
	        while (it.hasNext()) {
	        	String id = (String)it.next();
	        	ComputationInfo info = (ComputationInfo)hostsData.get(id);
	       		Element e = info.getAsXml(doc);
	       		if (e != null) elem.appendChild(e);
	        }
        }
    	return elem;
    }
    
    public String toString() {
    	// Only the log map is reflected here; host entries are left out.
    	if (logsData == null) return null;
    	return logsData.toString();
    	
    }

    public String toHtml() {
    	if (logsData == null && hostsData == null) return null;
    	StringBuffer sb = new StringBuffer();
    	if (logsData != null) {
	    	sb.append("Logs:");
	    	Iterator it = logsData.values().iterator();
	    	while (it.hasNext()) {
	    		ComputationInfo info = (ComputationInfo)it.next();
	    		if (sb.length() > 0) sb.append("<br>");
	    		sb.append(info.toString());
	    	}
    	}
    	if (hostsData != null) {
	    	// Every entry gets a <br> prefix because a header is already in sb by then, while the
	    	// headers themselves get none.
	    	sb.append("Hosts:");
	    	Iterator it = hostsData.values().iterator();
	    	while (it.hasNext()) {
	    		ComputationInfo info = (ComputationInfo)it.next();
	    		if (sb.length() > 0) sb.append("<br>");
	    		sb.append(info.toString());
	    	}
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
	
	/**
	 * Builds a list of the info objects, sorts it, then maps each back to its logId, so the order
	 * comes from the entries rather than from the raw keys.
	 */
	public String[] getLogIds() {
		if (logsData == null) return null;
 		List list = new LinkedList();
 		Iterator it = logsData.keySet().iterator();
	    while (it.hasNext()) {
	    	String id = (String)it.next();
	    	ComputationInfo info = (ComputationInfo)logsData.get(id);
	    	list.add(info);
	    }
	    
		 Collections.sort(list, new Comparator() {
	    	public int compare(Object o1, Object o2) {
	    		
	    		ComputationInfo info1 = (ComputationInfo)o1;
	    		ComputationInfo info2 = (ComputationInfo)o2;
	    		
	    		// Entries shown in the dashboard come first, so a disabled log sorts after an
	    		// enabled one whatever their names.
	    		if (info1.isUseInDashboard() != info2.isUseInDashboard()){
	    			if (info1.isUseInDashboard()) return -1;
	    			return 1;
	    		}
	    		
	    		// Among equal dashboard flags, entries with a positive min or max date come before
	    		// empty ones.
	    		if (info1.hasData() != info2.hasData()){
	    			if (info1.hasData()) return -1;
	    			return 1;
	    		}
	    		
				 String name1 = ((info1 != null)?info1.getLogName():null);
				 String name2 = ((info2 != null)?info2.getLogName():null);
				 // Reference equality catches two nulls and the same string object; equal but
				 // distinct strings fall through to the lowercase comparison, which also returns
				 // 0. A null name sorts first.
				 if ( name1 == name2)
					 return 0;
				 if ( name1 == null)
					 return -1;
				 if ( name2 == null)
					 return 1;
				 return name1.toLowerCase().compareTo(name2.toLowerCase());
	    	};
	    });
		List result = new LinkedList();
		for (int i = 0; i< list.size(); i++){
			result.add(((ComputationInfo)list.get(i)).getLogId());
		}
		// An empty map yields an empty array, while a null map yields null.
		return (String[])result.toArray(new String[result.size()]);
	}
	/**
	 * @return the hostsData
	 */
	public HashMap getHostsData() {
		return hostsData;
	}
	/**
	 * @param hostsData the hostsData to set
	 */
	public void setHostsData(HashMap hostsData) {
		this.hostsData = hostsData;
	}
	
	/**
	 * Same shape as getLogIds, but sorted only by lowercase host name, with null hosts first.
	 */
	public String[] getHosts() {
		if (hostsData == null) return null;
 		List list = new LinkedList();
 		Iterator it = hostsData.keySet().iterator();
	    while (it.hasNext()) {
	    	String id = (String)it.next();
	    	ComputationInfo info = (ComputationInfo)hostsData.get(id);
	    	list.add(info);
	    }
	    
		 Collections.sort(list, new Comparator() {
	    	public int compare(Object o1, Object o2) {
				 String name1 = ((o1 != null)?((ComputationInfo)o1).getHost():null);
				 String name2 = ((o2 != null)?((ComputationInfo)o2).getHost():null);
				 if ( name1 == name2)
					 return 0;
				 if ( name1 == null)
					 return -1;
				 if ( name2 == null)
					 return 1;
				 return name1.toLowerCase().compareTo(name2.toLowerCase());
	    	};
	    });
		List result = new LinkedList();
		for (int i = 0; i< list.size(); i++){
			result.add(((ComputationInfo)list.get(i)).getHost());
		}
		return (String[])result.toArray(new String[result.size()]);
	}
}
