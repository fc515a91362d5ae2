/*
 * Collects dimension anomaly results together with a StatisticsContextInfo for each context. The
 * XML output extends the parent's basic element with one child per context info, and
 * setConfiguration rebuilds that map from ContextInfo children after the parent has read its own
 * part. On disk each member result goes to its own file, named from this collection's id and the
 * result's time frame type. loadFromFile finds those files again by the id prefix and adds a fresh
 * AnomalyDimResult for each one.
 */
package zalmerio.eye.reports.anomaly.result;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.result.StatisticsContextInfo;
import zalmerio.eye.util.XMLUtil;

public class AnomalyDimResults extends AnomalyResults {
	
	/**
	 * Keyed by each info's context, so a second info with the same context replaces the first.
	 */
	protected HashMap contextInfos = new HashMap();
	
	public Element getBasicConfiguration(Document doc) {
		Element elem = super.getBasicConfiguration(doc);
		
		// HashMap iteration order is unspecified, so the order of the context info children in the
		// XML is not fixed.
		Iterator it = contextInfos.values().iterator();
		while(it.hasNext()) {
			StatisticsContextInfo info = (StatisticsContextInfo) it.next();
			Element e = info.getConfiguration(doc);
			if(e != null) elem.appendChild(e);
		}
		return elem;
	}
	
	@Override
	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey",	"zalmerio.eye.reports.anomaly.result.AnomalyDimResults");
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		List list = XMLUtil.getChildsElementsByTagName(elem, "ContextInfo");
		// Cleared before reading so that a reloaded configuration keeps no contexts from an
		// earlier one.
		this.contextInfos.clear();
		for(int i = 0; (list != null) && (i < list.size()); i++) {
			Element e = (Element) list.get(i);
			StatisticsContextInfo info = new StatisticsContextInfo();
			info.setConfiguration(e);
			addContextInfo(info);
		}
	}

	// ##################################
	// File, Base and Backup staff
	// ##################################
	
	public void writeToFile(File dir) {
		 // The cast assumes every member is an AnomalyDimResult; any other member type throws
		 // ClassCastException here.
		 Iterator it = members.values().iterator();
		 while(it.hasNext()) {
			 AnomalyDimResult result = (AnomalyDimResult) it.next();
			 writeResultToFile(dir, result);
		 }
	}
	
	public void writeResultToFile(File dir, AnomalyDimResult result) {
		// For example, id "cpu" and time frame type "day" give the file cpu-day.stt inside dir.
		File file = new File(dir, getId() + "-" + result.getTimeFrameType() + ".stt" );
		result.writeToFile(file);
	}
	
	public void loadFromFile(final File dir, final String id) {
		// Accepts any name starting with id followed by "-", so the files written for every time
		// frame type are found. listFiles returns null if dir cannot be listed, and the loop treats
		// that as no files.
		File files[] = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(id + "-");
			}
		});
		
		for(int i = 0; (files != null) && (i < files.length); i++) {
			// Files removed after the listing was taken are skipped rather than loaded.
			if(!files[i].exists()) continue;
			
			AnomalyDimResult result = new AnomalyDimResult();
			result.loadFromFile(files[i]);
			
			addAnomalyResult(result);
		}
	}
	
	public void addContextInfo(StatisticsContextInfo info) {
		this.contextInfos.put(info.getContext(), info);
	}
	
	public StatisticsContextInfo getContextInfo(String context) {
		return (StatisticsContextInfo) this.contextInfos.get(context);
	}
	
	public HashMap getContextInfos() {
		return contextInfos;
	}

	public void setContextInfos(HashMap contextInfos) {
		this.contextInfos = contextInfos;
	}
}
