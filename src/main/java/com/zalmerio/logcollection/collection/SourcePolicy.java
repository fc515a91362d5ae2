/*
 * Base policy with no settings of its own: reading ignores the element, and writing emits only the
 * tag and a classKey naming the runtime class, so a subclass is recorded by its own name without
 * overriding.
 */
package com.zalmerio.logcollection.collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Policy applied to the sources of a collection. Read and written as a SourcePolicy element whose
 * classKey names the concrete class.
 */
public class SourcePolicy implements Cloneable {

	public static final String SOURCE_POLICY_TAG = "SourcePolicy";

	public void setConfiguration(Element elem) {
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SOURCE_POLICY_TAG);
		elem.setAttribute("classKey", getClass().getName());
		return elem;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// A shallow copy by Object.clone; a subclass with mutable fields shares them with the copy
		// unless it overrides this.
		return super.clone();
	}
}
