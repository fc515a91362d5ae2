/*
 * Holds per-type settings for host measurements read from XML. Each Measurement element with a
 * type attribute becomes a HostMeasurementExecutionInfo that carries a measure flag and an
 * optional cron trigger. The map starts empty, so setConfiguration must run before the query
 * methods return anything. The queries list configured type names, optionally only those whose
 * measure flag is set.
 */
package zalmerio.eye.util.hosts.measurements;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class HostMeasurementsExecutionInfo implements Cloneable {

	public final static String CPU_MEASUREMENT_TYPE = "cpu";
	public final static String MEMORY_MEASUREMENT_TYPE = "memory";
	public final static String DISK_SPACE_MEASUREMENT_TYPE = "diskSpace";
	
	public static final String HOST_MEASUREMENT_INFO_TAG = "HostMeasurementsInfo";
	public static final String MEASUREMENT_TAG = "Measurement";
	public static final String TYPE_ATT = "type";
	public static final String MEASURE_ATT = "measure";
	
	public final static Logger log = Logger.getLogger(HostMeasurementsExecutionInfo.class);
	
	protected HashMap hostMeasurementsExecutionInfos = new HashMap();
	

	
	public HostMeasurementsExecutionInfo() {
		
	}
	
	
	/**
	 * Reads the Measurement child elements of elem; does nothing if there are none
	 */
	public void setConfiguration(Element elem) {
		List measurements = XMLUtil.getChildsElementsByTagName(elem, MEASUREMENT_TAG);
		if (measurements == null || measurements.size() == 0)
			return;
		
		Element e = null;
		String type = null;
		boolean measure = false;
		XpoCronTrigger trigger = null;
		
		for(int i=0; i < measurements.size(); i++) {
			e = (Element)measurements.get(i);
			type = XMLUtil.getAttribute(e, TYPE_ATT, null);
			// Elements without a type are skipped silently, because the type is the map key.
			if (type == null)
				continue;
			
			// create measurement
			measure = XMLUtil.getAttribute(e,MEASURE_ATT,false);
			trigger = null;
			Element triggerElem = XMLUtil.getFirstElementByTagName(e, "Trigger");
			if (triggerElem != null) {
				trigger = createTrigger(triggerElem);
			} 
			
			// Entries are keyed by type, so a later element with the same type replaces an earlier
			// one.
			addMeasurement(type,measure,trigger);
		}
		
	}
	
	protected XpoCronTrigger createTrigger(Element triggerElem) {
		XpoCronTrigger trigger = null;
		if (triggerElem != null)  {
			// Configurator.createInstance builds an object from the element. The result is cast to
			// XpoCronTrigger and configured from the same element only when it is non-null.
			trigger = (XpoCronTrigger)Configurator.createInstance(triggerElem);
			if (trigger != null)
				trigger.setConfiguration(triggerElem);
		}
		
		return trigger;
	}
	
	protected void addMeasurement(String type, boolean measure, XpoCronTrigger trigger) {
		if (type == null)
			return;
		HostMeasurementExecutionInfo info = new HostMeasurementExecutionInfo(type,measure, trigger);
		hostMeasurementsExecutionInfos.put(type,info);
	}

	
	
	
	
	public String[] getAllActiveMeasurements() {
		return getAllMeasurements(true);
	}
	
	public String[] getAllMeasurements(boolean onlyActive) {
		List list = new LinkedList();
		Map.Entry entry = null;
		String type = null;
		HostMeasurementExecutionInfo info = null;
		// The returned order follows HashMap iteration and is unspecified.
		for(Iterator it = hostMeasurementsExecutionInfos.entrySet().iterator(); it.hasNext();) {
			entry = (Map.Entry)it.next();
			type = (String)entry.getKey();
			info = (HostMeasurementExecutionInfo)entry.getValue();
			if (onlyActive && !info.isMeasure())
				continue;
			
			list.add(type);
		}
		
		return (String[])list.toArray(new String[list.size()]);
	}
	
	
	
	public boolean hasMeasurements() {
		// Inactive types count too, so a configuration whose entries all have measure set to false
		// still reports true.
		String[] allMeasurements = getAllMeasurements(false);
		if (allMeasurements != null && allMeasurements.length > 0) {
			return true;
		}
		
		return false;
	}
	
	
	public Object clone() {
		HostMeasurementsExecutionInfo info = null;
		try {
			// Object.clone copies fields shallowly, so the clone shares the same map with this
			// instance. If cloning fails, the error is logged and null is returned.
			info = (HostMeasurementsExecutionInfo)super.clone();
		} catch(CloneNotSupportedException ex) {
			log.error("Failed to clone HostMeasurementsInfo",ex);
		}
		
		return info;
	}
	
	
	
}
