/*
 * Holds one report branch's ids and reads and writes them as a DataReport XML element. id defaults
 * to empty and is always written. logId, filterId and verifierId stay null when their attributes
 * are absent and are written only when set, so a null survives a round trip as a missing
 * attribute. The owning subReport link is held only in memory and never goes into the XML.
 */
package zalmerio.eye.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * A branch of a sub-report: one log (conf/&lt;logId&gt;.xml of the report), the filter to apply to
 * it and an optional log verifier (conf/&lt;verifierId&gt;.xml) that sets the branch's status.
 */
public class DataReport implements XmlCofingFile
{
	public static final String DATA_REPORT_TAG = "DataReport";
	public static final String ATT_ID = "id";
	public static final String ATT_LOG_ID = "logId";
	public static final String ATT_FILTER_ID = "filterId";
	public static final String ATT_VERIFIER_ID = "verifierId";

	protected String id = "";
	protected String logId = null;
	protected String filterId = null;
	protected String verifierId = null;
	protected SubReport subReport;

	public void setConfiguration(Element elem)
	{
		// A null element changes nothing and keeps the current values.
		if (elem == null)
			return;
		// Every field is set even when its attribute is absent, so reading an element without
		// logId resets logId to null rather than keeping the old value.
		setId(XMLUtil.getAttribute(elem, ATT_ID, ""));
		setLogId(XMLUtil.getAttribute(elem, ATT_LOG_ID, null));
		setFilterId(XMLUtil.getAttribute(elem, ATT_FILTER_ID, null));
		setVerifierId(XMLUtil.getAttribute(elem, ATT_VERIFIER_ID, null));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(DATA_REPORT_TAG);
		elem.setAttribute(ATT_ID, getId());
		if (getLogId() != null)
			elem.setAttribute(ATT_LOG_ID, getLogId());
		if (getFilterId() != null)
			elem.setAttribute(ATT_FILTER_ID, getFilterId());
		if (getVerifierId() != null)
			elem.setAttribute(ATT_VERIFIER_ID, getVerifierId());
		return elem;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getLogId()
	{
		return logId;
	}

	public void setLogId(String logId)
	{
		this.logId = logId;
	}

	public String getFilterId()
	{
		return filterId;
	}

	public void setFilterId(String filterId)
	{
		this.filterId = filterId;
	}

	public String getVerifierId()
	{
		return verifierId;
	}

	public void setVerifierId(String verifierId)
	{
		this.verifierId = verifierId;
	}

	public SubReport getSubReport()
	{
		return subReport;
	}

	/**
	 * Not written by getConfiguration, so it must be set again after the branch is read from XML.
	 */
	public void setSubReport(SubReport subReport)
	{
		this.subReport = subReport;
	}
}
