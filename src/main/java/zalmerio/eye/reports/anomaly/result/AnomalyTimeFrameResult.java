/*
 * Holds one time frame's anomaly results: its identity and time bounds, plus a map of per-unit
 * results keyed by each unit's result key. setConfiguration loads the frame from an XML element
 * and has each unit read its own child element. getConfiguration writes the frame back with its
 * units sorted by result key. merge builds a new frame whose units are combined with the same-key
 * units of a base frame through an AnomalyResultsLogic. clone is shallow, so a clone shares this
 * map until a new map is set, as merge does.
 */
package zalmerio.eye.reports.anomaly.result;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.site.statistics.result.StatisticsTimeFrameResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class AnomalyTimeFrameResult implements Cloneable {

	public static final String ANOMALY_TIME_FRAME_RESULT_TAG = "AnomalyTimeFrameResult";
	
	public static final String TIME_FRAME_TYPE_ATT = "timeFrameType", 
		TIME_UNIT_RESULTS_TAG = "TimeUnitResults",ID_ATT = "id",
		NAME_ATT = "name", RESULT_KEY_ATT = "resultKey", START_TIME_ATT = "startTime",
		END_TIME_ATT = "endTime";

	protected String id, name, resultKey, timeFrameType;
	
	/**
	 * Values are AnomalyTimeUnitResult objects stored under their own result key, so adding a unit
	 * whose key is already present replaces the earlier unit.
	 */
	protected HashMap timeUnitResults = new HashMap();
	
	protected long startTime, endTime;
	
	public AnomalyTimeFrameResult() {
		
	}

	/**
	 * Copies only the identity and time bounds of the statistics frame; its units are not carried
	 * over, so the map starts empty. A null argument leaves every field at its default.
	 */
	public AnomalyTimeFrameResult(StatisticsTimeFrameResult tfr) {
		super();
		if (tfr != null) {
			setId(tfr.getId());
			setName(tfr.getName());
			setResultKey(tfr.getResultKey());
			setTimeFrameType(tfr.getTimeFrameType());
			setStartTime(tfr.getStartTime());
			setEndTime(tfr.getEndTime());
		}
	}

	public AnomalyTimeFrameResult(String id, String name, String resultKey,
			String timeFrameKey, long startTime, long endTime) {
		super();
		this.id = id;
		this.name = name;
		this.resultKey = resultKey;
		this.timeFrameType = timeFrameKey;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public void addAnomalyTimeUnitResult(AnomalyTimeUnitResult result) {
		// The unit is stored under result.getResultKey(), so a unit with an existing key
		// overwrites the old entry; result itself must not be null.
		timeUnitResults.put(result.getResultKey(), result);
	}
	
	public AnomalyTimeUnitResult getResultByKey(String key) {
		return(AnomalyTimeUnitResult)timeUnitResults.get(key);
	}
	
	public AnomalyTimeFrameResult merge(AnomalyTimeFrameResult baseTimeFrameResult) {
		return this.merge(baseTimeFrameResult, null);
	}
	
	public AnomalyTimeFrameResult merge(AnomalyTimeFrameResult baseTimeFrameResult, AnomalyResultsLogic logic) {

		// The copy is shallow, so it is given its own timeUnitResults map. Puts below go to that
		// map, leaving this object's results untouched while its key set is iterated.
		AnomalyTimeFrameResult anomalyTimeFrameResult = (AnomalyTimeFrameResult) this.clone();
		// The map constructor copies the entries, so the merged frame starts with every unit of
		// this frame before the loop replaces the merged ones.
		anomalyTimeFrameResult.setTimeUnitResults(new HashMap(timeUnitResults));
		
		// Only this frame's keys are visited, so units that exist only in the base frame never
		// appear in the result; units with no base counterpart stay the same objects that this
		// frame holds.
		Iterator it = timeUnitResults.keySet().iterator();
		while(it.hasNext()) {
			String key = (String)it.next();
			AnomalyTimeUnitResult atur = this.getResultByKey(key);
			AnomalyTimeUnitResult base = baseTimeFrameResult.getResultByKey(key);
			if (base != null)
				atur = atur.merge(base, logic);
			// Overwrites the entry copied into the new map under this unit's result key.
			anomalyTimeFrameResult.addAnomalyTimeUnitResult(atur);
		}

		return anomalyTimeFrameResult;
		
	}

	/**
	 * Missing string attributes become null and missing times become 0. Units already in the map
	 * are kept, and a loaded unit with the same key replaces the old one. Configurator creates
	 * each unit object from its element, and the unit then fills itself from that same element.
	 */
	public void setConfiguration(Element elem) {

		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setTimeFrameType(XMLUtil.getAttribute(elem, TIME_FRAME_TYPE_ATT, null));
		setResultKey(XMLUtil.getAttribute(elem, RESULT_KEY_ATT, null));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0l));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0l));

		Element timeUnitsElement = XMLUtil.getFirstElementByTagName(elem,
				TIME_UNIT_RESULTS_TAG);
		List list = XMLUtil.getChildsElementsByTagName(timeUnitsElement,
				AnomalyTimeUnitResult.ANOMALY_TIME_UNIT_RESULT_TAG);

		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			AnomalyTimeUnitResult tur = (AnomalyTimeUnitResult) Configurator
					.createInstance(e);
			tur.setConfiguration(e);
			this.addAnomalyTimeUnitResult(tur);
		}
	}
	
	/**
	 * Writes only the frame's own attributes. Null strings are omitted, and both times are always
	 * written as decimal strings.
	 */
	public Element getBasicConfiguration(Document doc) {
		
		Element elem = doc.createElement(getTagName());

		if (id != null)
			elem.setAttribute(ID_ATT, id);

		if (name != null)
			elem.setAttribute(NAME_ATT, name);
		
		if (timeFrameType != null)
			elem.setAttribute(TIME_FRAME_TYPE_ATT, timeFrameType);
		
		if (resultKey != null)
			elem.setAttribute(RESULT_KEY_ATT, resultKey);

		elem.setAttribute(START_TIME_ATT, String.valueOf(this.getStartTime()));
		elem.setAttribute(END_TIME_ATT, String.valueOf(this.getEndTime()));

		return elem;

	}
	
	public Element getConfiguration(Document doc) {
		
		// A frame with no units produces no element at all, not even its attributes, so callers
		// must handle a null return.
		if (timeUnitResults == null || timeUnitResults.size() == 0)
			return null;

		Element elem = this.getBasicConfiguration(doc);

		Element timeUnitsElement = doc.createElement(TIME_UNIT_RESULTS_TAG);

		// The values are copied into a list because Collections.sort needs a List; sorting by
		// result key makes the output order independent of HashMap order.
		List list = new LinkedList(this.timeUnitResults.values());
		Collections.sort(list, AnomalyTimeUnitResult.anomalyTURComp);

		for (int i = 0; i < list.size(); i++) {
			AnomalyTimeUnitResult tur = (AnomalyTimeUnitResult) list.get(i);
			if (tur != null) {
				Element e = tur.getConfiguration(doc);
				if (e != null)
					timeUnitsElement.appendChild(e);
			}
		}

		elem.appendChild(timeUnitsElement);

		return elem;
	}
	
	/**
	 * super.clone cannot throw here because the class implements Cloneable. The copy still refers
	 * to the same timeUnitResults map.
	 */
	public Object clone() {
		AnomalyTimeFrameResult result = null;
		try  {
			result = (AnomalyTimeFrameResult) super.clone();
		}
		catch(Exception e) {
		}
		return result;
 
	}
	
	/**
	 * Subclasses can override this to change the element name that getBasicConfiguration creates.
	 */
	protected String getTagName() {
		return ANOMALY_TIME_FRAME_RESULT_TAG;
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

	public String getTimeFrameType() {
		return timeFrameType;
	}

	public void setTimeFrameType(String timeFrameKey) {
		this.timeFrameType = timeFrameKey;
	}
	

	public String getResultKey() {
		return resultKey;
	}

	public void setResultKey(String resultKey) {
		this.resultKey = resultKey;
	}

	public HashMap getTimeUnitResults() {
		return timeUnitResults;
	}

	/**
	 * Stores the given map itself, not a copy.
	 */
	public void setTimeUnitResults(HashMap timeUnitResults) {
		this.timeUnitResults = timeUnitResults;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

}
