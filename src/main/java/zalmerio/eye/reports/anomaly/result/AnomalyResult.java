/*
 * Holds one anomaly result for an id, name and time frame type, made up of AnomalyTimeFrameResult
 * entries keyed by their result key. getConfiguration builds the element and its attributes
 * through getBasicConfiguration, then appends the time frame children sorted by start time.
 * Subclasses change the class key and tag through updateElementWithClassKey and getTagName.
 * setConfiguration reads the attributes and children back. merge combines this result with a base
 * result key by key, passing each matching pair to AnomalyTimeFrameResult.merge.
 */
package zalmerio.eye.reports.anomaly.result;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.util.XMLUtil;

/**
 * XML configuration sample:
 * <AnomalyResult 
 * 		classKey=""
 * 		id=""
 * 		name=""
 * 		timeFrameType=""
 * >
 * 		<AnomalyTimeFrameResult ...>
 * 		</AnomalyTimeFrameResult> 
 * </AnomalyResult>
 * 
 */
public class AnomalyResult implements Cloneable {
	public static final String ANOMALY_RESULT_TAG = "AnomalyResult";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String TIME_FRAME_TYPE_ATT = "timeFrameType";
	
	protected String id;
	protected String name;
	protected String timeFrameType;
 
	/**
	 * Keyed by each entry's result key, so a second entry with the same key replaces the first.
	 */
	protected HashMap timeFrameResults = new HashMap();
	protected AnomalyResults parent;
	protected final AnomalyTimeFramesComparator timeFramesComp = new AnomalyTimeFramesComparator();

	public void addAnomalyTimeFrameResult(AnomalyTimeFrameResult timeFrameResult) {
		timeFrameResults.put(timeFrameResult.getResultKey(), timeFrameResult);
	}

	public AnomalyTimeFrameResult getTimeFrameResultByKey(String timeFrameTypeKey) {
		return (AnomalyTimeFrameResult) timeFrameResults.get(timeFrameTypeKey);
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = getBasicConfiguration(doc);
		
		// The values are copied into a list because the map has no order; sorting the list leaves
		// the map untouched.
		List timeFrameResultsList = new LinkedList(timeFrameResults.values());
		Collections.sort(timeFrameResultsList, timeFramesComp);
		
		// The map size is used as the bound, which equals the list size because the list was just
		// built from the map's values.
		for(int i = 0; i < timeFrameResults.size(); i++) {
			AnomalyTimeFrameResult timeFrameResult = (AnomalyTimeFrameResult) timeFrameResultsList.get(i);
			Element e = timeFrameResult.getConfiguration(doc);
			if(e != null) elem.appendChild(e);
		}
		return elem;
	}
	
	public Element getBasicConfiguration(Document doc) {
		Element elem = doc.createElement(getTagName());
		// Each subclass override supplies its own classKey value; for example, AnomalyDimResults
		// writes its own class name here.
		updateElementWithClassKey(elem); 
		if(id != null) elem.setAttribute(ID_ATT, id);
		if(name != null) elem.setAttribute(NAME_ATT, name);
		if(timeFrameType != null) elem.setAttribute(TIME_FRAME_TYPE_ATT, timeFrameType);
		return elem;
	}
	
	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey",	"zalmerio.eye.reports.anomaly.result.AnomalyResult");
	}

	public void setConfiguration(Element elem) {
		// Missing attributes come back as null, so reading an element without an id clears any id
		// set earlier.
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setTimeFrameType(XMLUtil.getAttribute(elem, TIME_FRAME_TYPE_ATT, null));
		
		// The existing entries are not cleared, so time frames whose keys do not appear in this
		// element stay in the map.
		List list = XMLUtil.getChildsElementsByTagName(elem, "AnomalyTimeFrameResult");
		for(int i = 0; (list != null) && (i < list.size()); i++) {
			Element e = (Element) list.get(i);
			AnomalyTimeFrameResult result = new AnomalyTimeFrameResult();
			result.setConfiguration(e);
			addAnomalyTimeFrameResult(result);
		}
	}

	public AnomalyResult merge(AnomalyResult baseResult) {
		// Passes a null logic on to the per-time-frame merges.
		return merge(baseResult, null);
	}
	
	public AnomalyResult merge(AnomalyResult baseResult, AnomalyResultsLogic logic) {
		// super.clone copies only field references, so the base clone gets its own copy of the
		// map; adding merged entries then leaves the base's map unchanged.
		AnomalyResult anomalyResult = (AnomalyResult) baseResult.clone();
		anomalyResult.setTimeFrameResults(new HashMap(baseResult.getTimeFrameResults()));
		
		// Example: if this has keys A and B and the base has B and C, the result has A from this
		// result, B merged, and C from the base.
		Iterator it = timeFrameResults.keySet().iterator();
		while(it.hasNext()) {
			String key = (String) it.next();
			AnomalyTimeFrameResult atfr = getTimeFrameResultByKey(key);
			AnomalyTimeFrameResult base = baseResult.getTimeFrameResultByKey(key);
			
			if(base != null) {
				atfr = atfr.merge(base, logic);
			}
			anomalyResult.addAnomalyTimeFrameResult(atfr);
		}
		return anomalyResult;
	}

	public Object clone() {
		AnomalyResult result = null;
		try {
			// A failure to clone leaves result null, and that null is returned.
			result = (AnomalyResult) super.clone();
		} catch(Exception ex) {
		}
		return result;
	}
	
	protected String getTagName() {
		return ANOMALY_RESULT_TAG;
	}
	
	class AnomalyTimeFramesComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			if((o1 == null) && (o2 == null)) return 0;
			// Null entries sort before any non-null entry.
			if(o1 == null) return -1;
			if(o2 == null) return 1;
			
			AnomalyTimeFrameResult tfr1 = (AnomalyTimeFrameResult) o1;
			AnomalyTimeFrameResult tfr2 = (AnomalyTimeFrameResult) o2;

			// Entries are ordered by ascending start time. Equal start times compare as equal, and
			// because Collections.sort is stable, they keep the map's iteration order.
			if(tfr1.getStartTime() < tfr2.getStartTime()) return -1;
			if(tfr1.getStartTime() > tfr2.getStartTime()) return 1;
			return 0;
		}
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public AnomalyResults getParent() {
		return parent;
	}
	public void setParent(AnomalyResults parent) {
		this.parent = parent;
	}

	public HashMap getTimeFrameResults() {
		return timeFrameResults;
	}

	/**
	 * The given map itself is stored, so later changes made through either reference are seen by
	 * both.
	 */
	public void setTimeFrameResults(HashMap timeFrameResults) {
		this.timeFrameResults = timeFrameResults;
	}

	public String getTimeFrameType() {
		return timeFrameType;
	}

	public void setTimeFrameType(String timeFrameType) {
		this.timeFrameType = timeFrameType;
	}
}
