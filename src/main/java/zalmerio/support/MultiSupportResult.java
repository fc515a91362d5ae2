/*
 * Collects the results of several handlers, keyed by handler key, and tracks the worst health
 * state among them. Results can be rendered as one XML element, as newline-joined text or as
 * <br>-joined text, each in the map's iteration order.
 */
package zalmerio.support;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MultiSupportResult extends SupportResult implements Serializable {

	public static final String SUPPORT_RESULTS_TAG = "SupportResults";
	private static final long serialVersionUID = -8217359709690278923L;
	
	protected HashMap results = new HashMap();
	
	
	public void addResult(SupportResult result) {
		if (result !=null) {
			addResult(result.getKey(), result);
		}
	}
	
	public void addResult(String key, SupportResult result) {
		if (key != null) {
			results.put(key, result);
			// healthState only rises: adding results with states 0, 2 and 1 leaves it at 2, and
			// replacing a key never lowers it. A null result is stored but does not change the
			// state.
			if (result!= null && result.getHealthState() > healthState) {
				healthState = result.getHealthState();
			}
		}
	}
	
	public SupportResult getResultByKey(String key) {
		return (SupportResult)results.get(key);
	}
	
	public SupportResult[] getAllResults() {
		if (results == null) return null;
		
		List list = new LinkedList(results.values());
		return (SupportResult[])list.toArray(new SupportResult[list.size()]);
	}
	
	/**
	 * Builds a SupportResults element with one child per result whose own XML is non-null. Any
	 * exception while building yields null instead of a partial element.
	 */
	public Element getAsXML(Document doc) {
		try {
			Element elem = doc.createElement(SUPPORT_RESULTS_TAG);
			SupportResult[] rs = null;
			if ( (rs= getAllResults()) != null) {
				for (int i =0;i<rs.length;i++) {
					Element e = rs[i].getAsXML(doc);
					if (e !=null)
						elem.appendChild(e);
				}
				return elem;
			}
			else return elem;
		}
		catch (Exception e) {
			return null;
		}
	}
		

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (results == null) return null;
		Iterator it = results.values().iterator();
		boolean start = true;
		while (it.hasNext()) {
			SupportResult result = (SupportResult)it.next();
			// The separator goes before every result but the first, so results "A" and "B" give
			// "A\nB", and an empty map gives "".
			if (!start) sb.append("\n");
			sb.append(result.toString());
			if (start) start = false;
		}
		return sb.toString();
	}
	
	public String toHtml() {
		StringBuffer sb = new StringBuffer();
		if (results == null) return null;
		Iterator it = results.values().iterator();
		boolean start = true;
		while (it.hasNext()) {
			SupportResult result = (SupportResult)it.next();
			if (!start) sb.append("<br>");
			sb.append(result.toString());
			if (start) start = false;
		}
		return sb.toString();
	}

}
