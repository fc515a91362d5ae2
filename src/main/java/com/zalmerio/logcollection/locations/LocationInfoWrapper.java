/*
 * Pairs a LocationInfo with its resolved Locations and an action string, and reads and writes all
 * three as one LocationInfoWrapper element. Each child element is first turned into an object by
 * Configurator.createInstance and then configured from that same element. Subclasses give the type
 * and define how two wrappers merge.
 */
package com.zalmerio.logcollection.locations;

import com.zalmerio.logcollection.data.Locations;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Container of a location info and the locations it resolved to, kept per type in collection
 * results and storage requests.
 */
public abstract class LocationInfoWrapper {

	public static final String LOCATION_INFO_WRAPPER_TAG = "LocationInfoWrapper";
	public static final String ACTION_ATT = "action";

	protected LocationInfo locationInfo;
	protected Locations locations;
	protected String action;

	public abstract String getType();

	public abstract void merge(LocationInfoWrapper wrapper);

	public LocationInfo getLocationInfo() {
		return locationInfo;
	}

	public void setLocationInfo(LocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

	public Locations getLocations() {
		return locations;
	}

	public void setLocations(Locations locations) {
		this.locations = locations;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setConfiguration(Element elem) {
		// A missing action attribute leaves action null, and getConfiguration then writes no
		// action attribute.
		setAction(XMLUtil.getAttribute(elem, ACTION_ATT, null));
		// Only the first child of each kind is used. When a child is missing, the matching field
		// keeps its earlier value, because nothing resets it.
		Element infoElem = XMLUtil.getFirstElementByTagName(elem, LocationInfo.LOCATION_INFO_TAG);
		if (infoElem != null) {
			// The cast throws ClassCastException when the created object is not a LocationInfo; a
			// null result leaves the earlier locationInfo in place.
			LocationInfo info = (LocationInfo) Configurator.createInstance(infoElem);
			if (info != null) {
				info.setConfiguration(infoElem);
				setLocationInfo(info);
			}
		}
		Element locsElem = XMLUtil.getFirstElementByTagName(elem, Locations.LOCATIONS_TAG);
		if (locsElem != null) {
			Locations locs = (Locations) Configurator.createInstance(locsElem);
			if (locs != null) {
				locs.setConfiguration(locsElem);
				setLocations(locs);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(LOCATION_INFO_WRAPPER_TAG);
		// classKey records this wrapper's concrete class name next to its children.
		elem.setAttribute("classKey", getClass().getName());
		if (action != null)
			elem.setAttribute(ACTION_ATT, action);
		LocationInfo info = getLocationInfo();
		if (info != null) {
			Element e = info.getConfiguration(doc);
			if (e != null)
				elem.appendChild(e);
		}
		Locations locs = getLocations();
		if (locs != null) {
			Element e = locs.getConfiguration(doc);
			if (e != null)
				elem.appendChild(e);
		}
		return elem;
	}
}
