/*
 * Holds a collection policy, made of a collectAllData flag and an optional FilterManager, and
 * converts it to and from XML. setConfiguration reads the flag with false as the fallback and
 * builds a FilterManager from a child element. getConfiguration writes the flag and appends the
 * filter element when one exists.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.data.filters.FilterManager;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class CollectionPolicy {
	
	public static final String COLLECTION_POLICY_TAG="CollectionPolicy";
	public static final String COLLECT_ALL_DATA_ATT="collectAllData";
	
	protected boolean collectAllData=false;
	protected FilterManager filterMgr;
	
	public CollectionPolicy() {
		
	}
	
	
	
	public void setConfiguration(Element elem) {
		this.setCollectAllData(XMLUtil.getAttribute(elem, COLLECT_ALL_DATA_ATT,false));
		
		// Only the first FilterManager child is used. If there is none, any filterMgr set earlier
		// is kept rather than cleared.
		List l = XMLUtil.getChildsElementsByTagName(elem, "FilterManager");
		if (l != null && l.size()>0) {
			filterMgr = new FilterManager();
			filterMgr.setConfiguration((Element)l.get(0));
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem=doc.createElement(COLLECTION_POLICY_TAG);
		// String.valueOf always writes "true" or "false", which setConfiguration reads back as a
		// boolean.
		elem.setAttribute(COLLECT_ALL_DATA_ATT, String.valueOf(this.isCollectAllData()));
		if (filterMgr!=null) {
			Element e =filterMgr.getConfiguration(doc);
			if (e!=null) {
				elem.appendChild(e);
			}
		}
		return elem;
	}
	
	
	public boolean isCollectAllData() {
		return collectAllData;
	}
	
	public void setCollectAllData(boolean collectAllData) {
		this.collectAllData = collectAllData;
	}
	
}
