/*
 * Extends the adapter XML with one optional nested service configuration. setConfiguration creates
 * it from the element's classKey, or as a plain ServiceConfiguration when no classKey is present.
 * getConfiguration writes it back with the classKey of its runtime class, so loading what was
 * saved rebuilds the same subclass.
 */
package com.zalmerio.logcollection.collection.adapters;

import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Base of adapters that manage a service (such as a syslog daemon) described by a service
 * configuration, kept in the adapter's XML as a ServiceConfiguration element whose classKey
 * names its class.
 */
public abstract class ServiceAdapter extends CollectionAdapter {

	public static final String SERVICE_TYPE = "service";

	protected ServiceConfiguration serviceConfiguration;

	public void setConfiguration(Element elem) {
		// The base settings are read first; the service configuration comes from the first
		// matching child element only.
		super.setConfiguration(elem);
		Element confElem = XMLUtil.getFirstElementByTagName(elem, ServiceConfiguration.SERVICE_CONFIGURATION_TAG);
		// Without such an element the current serviceConfiguration is kept unchanged.
		if (confElem != null) {
			Object o = confElem.hasAttribute(Configurator.CLASS_KEY_ATT) ? Configurator.createInstance(confElem) : new ServiceConfiguration();
			// An instance of any other class created from the classKey is dropped, leaving the
			// field as it was.
			if (o instanceof ServiceConfiguration) {
				serviceConfiguration = (ServiceConfiguration) o;
				serviceConfiguration.setConfiguration(confElem);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Nothing is appended when the base returns no element or no service configuration is set.
		if (elem != null && serviceConfiguration != null) {
			Element e = serviceConfiguration.getConfiguration(doc);
			if (e != null) {
				e.setAttribute(Configurator.CLASS_KEY_ATT, serviceConfiguration.getClass().getName());
				elem.appendChild(e);
			}
		}
		return elem;
	}

	public String getType() {
		return SERVICE_TYPE;
	}

	public ServiceConfiguration getServiceConfiguration() {
		return serviceConfiguration;
	}

	public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
		this.serviceConfiguration = serviceConfiguration;
	}
}
