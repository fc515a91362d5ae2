/*
 * Holds an ordered list of filters built from configuration. accept runs the filters in that order
 * and rejects a packet at the first filter that refuses it. getConfiguration writes each filter's
 * element back under one FilterManager element.
 */
package com.zalmerio.logcollection.data.filters;

import com.zalmerio.logcollection.data.DataPacket;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * The filters of a collection policy, read from a FilterManager element whose Filter children
 * name their class by classKey. A packet is kept when every filter accepts it.
 */
public class FilterManager {

	public static final String FILTER_MANAGER_TAG = "FilterManager";
	public static final String FILTER_TAG = "Filter";

	/**
	 * Raw list of Filter objects; setConfiguration replaces the whole list rather than adding to
	 * it.
	 */
	protected List filters = new LinkedList();

	public void addFilter(Filter filter) {
		if (filter != null)
			filters.add(filter);
	}

	public List getFilters() {
		return filters;
	}

	public boolean accept(DataPacket packet) {
		// An empty list accepts every packet, and filters after the first refusal are never asked.
		for (int i = 0; i < filters.size(); i++) {
			if (!((Filter) filters.get(i)).accept(packet))
				return false;
		}
		return true;
	}

	public void setConfiguration(Element elem) {
		filters = new LinkedList();
		List list = XMLUtil.getChildsElementsByTagName(elem, FILTER_TAG);
		for (int i = 0; list != null && i < list.size(); i++) {
			Element e = (Element) list.get(i);
			Object o = Configurator.createInstance(e);
			// An element whose created object is null or not a Filter is skipped without any
			// error.
			if (o instanceof Filter) {
				((Filter) o).setConfiguration(e);
				addFilter((Filter) o);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(FILTER_MANAGER_TAG);
		for (int i = 0; i < filters.size(); i++) {
			Element e = ((Filter) filters.get(i)).getConfiguration(doc);
			if (e != null)
				elem.appendChild(e);
		}
		return elem;
	}
}
