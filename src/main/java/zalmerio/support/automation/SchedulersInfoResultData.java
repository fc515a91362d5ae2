/*
 * Collects SchedulerInfo entries into two maps keyed by scheduler name, a main set and an optional
 * set. It also keeps two flags recording whether a scheduler file and a system scheduler file
 * exist, and renders everything as XML, text or HTML. Entries arrive one at a time through
 * addSchedulerInfo and addOptSchedulerInfo, or as whole maps through the constructor. getAsXml
 * nests each entry's own element under a Schedulers element, with optional entries under an
 * OptSchedulers child. Both maps are HashMaps, so output follows hash order, not insertion order.
 */
package zalmerio.support.automation;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class SchedulersInfoResultData implements SupportResultData {
	public static final String SCHEDULERS_DATA_TAG = "Schedulers";
	public static final String OPT_SCHEDULERS_DATA_TAG = "OptSchedulers";
	public static final String SCHEDULER_FILE_EXISTS_TAG = "schedulerFileExists";
	public static final String SYSTEM_SCHEDULER_FILE_EXISTS_TAG = "systemSchedulerFileExists";
	private static final long serialVersionUID = 1147663816829896552L;
	
	/**
	 * Maps name to SchedulerInfo. The constructor can set it to null, which getAsXml, toString and
	 * toHtml each check before use.
	 */
	protected HashMap schedulersData = new HashMap();
	protected HashMap optSchedulersData = new HashMap();
	protected boolean schedulerFileExists;
	protected boolean systemSchedulerFileExists;
	
	public SchedulersInfoResultData() {
		
	}
	/**
	 * @param schedulersData
	 * @param optSchedulersData
	 */
	public SchedulersInfoResultData(HashMap schedulersData, HashMap optSchedulersData) {
		this.schedulersData = schedulersData;
		this.optSchedulersData = optSchedulersData;
	}
	
	/**
	 * Ignores a null entry or one without a name, and a second entry with the same name replaces
	 * the first. The main map must be non-null here, or put throws NullPointerException.
	 */
	public void addSchedulerInfo(SchedulerInfo info) {
		if (info == null || info.getName() == null) {
			return;
		}
		schedulersData.put(info.getName(), info);
	}
	
	public void addOptSchedulerInfo(SchedulerInfo info) {
		if (info == null || info.getName() == null) {
			return;
		}
		optSchedulersData.put(info.getName(), info);
	}
	
	/**
	 * Returns null only when both maps are null, or when the main map is null and the optional one
	 * is empty. A non-null main map always gives a Schedulers element carrying both flag
	 * attributes, even with no entries. When only optional entries exist, OptSchedulers becomes
	 * the root and carries no flag attributes.
	 */
	public Element getAsXml(Document doc) {
		if (schedulersData == null && optSchedulersData == null) {
			return null;
		}
		Element elem = null;
		if (schedulersData != null) {
			elem = doc.createElement(SCHEDULERS_DATA_TAG);
			elem.setAttribute(SCHEDULER_FILE_EXISTS_TAG, String.valueOf(schedulerFileExists));
			elem.setAttribute(SYSTEM_SCHEDULER_FILE_EXISTS_TAG, String.valueOf(systemSchedulerFileExists));
			Iterator it = schedulersData.keySet().iterator();
			while(it.hasNext()) {
				String id = (String)it.next();
				SchedulerInfo info = (SchedulerInfo)schedulersData.get(id);
				Element e = info.getAsXml(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}
		// An empty optional map adds no OptSchedulers child, unlike the main map, which always
		// produces an element.
		if (optSchedulersData != null && !optSchedulersData.isEmpty()) {
			Element optSchedulersElem = doc.createElement(OPT_SCHEDULERS_DATA_TAG);
			Iterator it = optSchedulersData.keySet().iterator();
			while(it.hasNext()) {
				String id = (String)it.next();
				SchedulerInfo info = (SchedulerInfo)optSchedulersData.get(id);
				Element e = info.getAsXml(doc);
				if (e != null) {
					optSchedulersElem.appendChild(e);
				}
			}
			if (elem != null) {
				elem.appendChild(optSchedulersElem);
			}
			else {
				elem = optSchedulersElem;
			}
		}
		return elem;
	}
	/**
	 * Returns null when the main map is null, even if optional entries exist. The map strings are
	 * appended straight after the flags with no separator, e.g. "..., system scheduler file
	 * exists: false{a=id: ...}".
	 */
	public String toString() {
		if (schedulersData == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("scheduler file exists: " + this.schedulerFileExists);
		sb.append(", system scheduler file exists: " + this.systemSchedulerFileExists);
		sb.append(this.schedulersData.toString());
		if (optSchedulersData != null && !optSchedulersData.isEmpty()) {
			sb.append(optSchedulersData.toString());
		}
		return sb.toString();
	}
	/**
	 * @return the schedulerFileExists
	 */
	public boolean isSchedulerFileExists() {
		return schedulerFileExists;
	}
	/**
	 * @param schedulerFileExists the schedulerFileExists to set
	 */
	public void setSchedulerFileExists(boolean schedulerFileExists) {
		this.schedulerFileExists = schedulerFileExists;
	}
	/**
	 * @return the systemSchedulerFileExists
	 */
	public boolean isSystemSchedulerFileExists() {
		return systemSchedulerFileExists;
	}
	/**
	 * @param systemSchedulerFileExists the systemSchedulerFileExists to set
	 */
	public void setSystemSchedulerFileExists(boolean systemSchedulerFileExists) {
		this.systemSchedulerFileExists = systemSchedulerFileExists;
	}
	
	/**
	 * Because "Schedulers:" is appended first, the length check is always true, so every entry is
	 * preceded by <br>. One entry, for example, gives "Schedulers:<br>id: ...". The flags come
	 * last here, whereas toString puts them first.
	 */
	public String toHtml() {
		if (this.schedulersData == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("Schedulers:");
		Iterator it = schedulersData.values().iterator();
		while(it.hasNext()) {
			SchedulerInfo info = (SchedulerInfo)it.next();
			if (sb.length() > 0) {
				sb.append("<br>");
			}
			sb.append(info.toString());
		}
		if (optSchedulersData != null && !optSchedulersData.isEmpty()) {
			sb.append("<br>Optional Schedulers:");
			it = optSchedulersData.values().iterator();
			while(it.hasNext()) {
				SchedulerInfo info = (SchedulerInfo)it.next();
				if (sb.length() > 0) {
					sb.append("<br>");
				}
				sb.append(info.toString());
			}
		}

		sb.append("<br>scheduler file exists: " + this.schedulerFileExists + "<br>");
		sb.append("system scheduler file exists: " + this.systemSchedulerFileExists);
		return sb.toString();
	}
	
}
