/*
 * Holds a location's size and disk-percent limits. It reads them from a LocationInfoConstraints
 * element and writes them back to one. getMaxSizeInBytes turns the size limit into bytes through
 * ZalmerioUtil, using the size unit.
 */
package com.zalmerio.logcollection.locations;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Limits of a location: a maximal size (in the given size unit) and a maximal percent of the disk.
 * -1 means unset.
 */
public class LocationInfoConstraints {

	public static final String LOCATION_INFO_CONSTRAINTS_TAG = "LocationInfoConstraints";
	public static final String MAX_SIZE_ATT = "maxSize";
	public static final String SIZE_TYPE_ATT = "sizeType";
	public static final String MAX_PERCENT_ATT = "maxPercent";

	protected long maxSize = -1;
	protected int sizeType = 0;
	protected double maxPercent = -1;

	public void setConfiguration(Element elem) {
		// The defaults passed here are -1 and 0, the same values the fields start with.
		setMaxSize(XMLUtil.getAttribute(elem, MAX_SIZE_ATT, -1L));
		setSizeType(XMLUtil.getAttribute(elem, SIZE_TYPE_ATT, 0));
		String percent = XMLUtil.getAttribute(elem, MAX_PERCENT_ATT, null);
		// The percent is read as text, so an absent or empty attribute gives -1; any other
		// non-numeric text makes Double.parseDouble throw NumberFormatException.
		setMaxPercent(percent != null && percent.length() > 0 ? Double.parseDouble(percent) : -1);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(LOCATION_INFO_CONSTRAINTS_TAG);
		elem.setAttribute(MAX_SIZE_ATT, String.valueOf(maxSize));
		elem.setAttribute(SIZE_TYPE_ATT, String.valueOf(sizeType));
		// Unset values are written as "-1" and "-1.0", and setConfiguration reads both back as -1.
		elem.setAttribute(MAX_PERCENT_ATT, String.valueOf(maxPercent));
		return elem;
	}

	/**
	 * The maximal size in bytes, or 0 when no size is set.
	 */
	public long getMaxSizeInBytes() {
		// Any negative maxSize counts as unset, not only -1, and gives 0.
		if (maxSize < 0)
			return 0;
		return ZalmerioUtil.getSizeInBytes(maxSize, sizeType);
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public int getSizeType() {
		return sizeType;
	}

	public void setSizeType(int sizeType) {
		this.sizeType = sizeType;
	}

	public double getMaxPercent() {
		return maxPercent;
	}

	public void setMaxPercent(double maxPercent) {
		this.maxPercent = maxPercent;
	}
}
