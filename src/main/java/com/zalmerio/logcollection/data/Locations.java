/*
 * Base for resolved locations that can write itself as a Locations element; subclasses give the
 * type and read their own settings back from an element.
 */
package com.zalmerio.logcollection.data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The concrete locations (such as files) a location info resolved to.
 */
public abstract class Locations {

	public static final String LOCATIONS_TAG = "Locations";
	public static final String TYPE_ATT = "type";

	public abstract String getType();

	public abstract void setConfiguration(Element elem);

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(LOCATIONS_TAG);
		// classKey records the concrete class name; the type attribute is left out when the
		// subclass returns null.
		elem.setAttribute("classKey", getClass().getName());
		if (getType() != null)
			elem.setAttribute(TYPE_ATT, getType());
		return elem;
	}
}
