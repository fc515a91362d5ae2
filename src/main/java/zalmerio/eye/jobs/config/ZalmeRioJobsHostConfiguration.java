/*
 * One per-host limit entry, read from and written to a JobsHostConfig element. setConfiguration
 * goes through the setters, so overridden setters see every value. getConfiguration builds a new
 * element from the current fields.
 */
package zalmerio.eye.jobs.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * How many jobs may run at once on one host (a host name, a host type or "default"). System
 * entries come with the product and are not saved with the user's configuration.
 */
public class ZalmeRioJobsHostConfiguration implements XmlCofingFile
{
	public static final String JOBS_HOST_CONFIG_ELE = "JobsHostConfig";
	public static final String HOST_ATT = "host";
	public static final String MAX_JOBS_ATT = "maxJobs";
	public static final String SYSTEM_ATT = "system";

	protected String host;
	/**
	 * -1 is the starting value, and it is also used when the element has no maxJobs attribute.
	 */
	protected int maxJobs = -1;
	protected boolean system = false;

	public void setConfiguration(Element elem)
	{
		setHost(XMLUtil.getAttribute(elem, HOST_ATT, null));
		setMaxJobs(XMLUtil.getAttribute(elem, MAX_JOBS_ATT, -1));
		setSystem(XMLUtil.getAttribute(elem, SYSTEM_ATT, false));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(JOBS_HOST_CONFIG_ELE);
		// A null host writes no host attribute, and reading one back without it yields null.
		// system is written only when true, and a missing attribute reads as false, so non-system
		// entries come back unchanged.
		if (host != null)
			elem.setAttribute(HOST_ATT, host);
		elem.setAttribute(MAX_JOBS_ATT, String.valueOf(maxJobs));
		if (system)
			elem.setAttribute(SYSTEM_ATT, "true");
		return elem;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getMaxJobs()
	{
		return maxJobs;
	}

	public void setMaxJobs(int maxJobs)
	{
		this.maxJobs = maxJobs;
	}

	public boolean isSystem()
	{
		return system;
	}

	public void setSystem(boolean system)
	{
		this.system = system;
	}
}
