package com.zalmerio.logcollection.data.filters;

import com.zalmerio.logcollection.data.DataPacket;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Decides whether a collected packet is kept.
 */
public interface Filter {

	public boolean accept(DataPacket packet);

	public void setConfiguration(Element elem);

	public Element getConfiguration(Document doc);
}
