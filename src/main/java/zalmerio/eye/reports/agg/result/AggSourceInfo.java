/*
 * Describes a case's data source with three strings and stores them as attributes of one XML
 * element. getConfiguration writes the concrete class name as classKey. createSourceInfo uses that
 * name to rebuild the same subclass, then lets the instance read its own attributes, so subclass
 * fields survive a save and load.
 */
package zalmerio.eye.reports.agg.result;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;

/**
 * Where the data of an aggregation case came from: the source type (log, transaction), its id and
 * the filters used. Saved as a SourceInfo element inside the case result.
 */
public class AggSourceInfo implements Serializable
{
	public static final String SOURCE_INFO_TAG = "SourceInfo";
	public static final String CLASS_KEY_ATT = "classKey";
	public static final String SOURCE_TYPE_ATT = "sourceType";
	public static final String SOURCE_ID_ATT = "sourceId";
	public static final String FILTER_ID_ATT = "filterId";

	/**
	 * The setters turn null into an empty string, so within this class these fields start non-null
	 * and stay that way.
	 */
	protected String sourceType = "";
	protected String sourceId = "";
	protected String filterId = "";

	/**
	 * Reads the SourceInfo child of the given element, as the class its classKey names. Null when
	 * there is none.
	 */
	public static AggSourceInfo createSourceInfo(Element elem)
	{
		if (elem == null)
			return null;
		Element e = XMLUtil.getFirstElementByTagName(elem, SOURCE_INFO_TAG);
		if (e == null)
			return null;
		// Without a classKey, or when no object is created from it, the base class is used, so the
		// three common attributes still load.
		String cls = XMLUtil.getAttribute(e, CLASS_KEY_ATT, null);
		AggSourceInfo info = (cls == null) ? null : (AggSourceInfo)ClassResourceManager.createObject(cls);
		if (info == null)
			info = new AggSourceInfo();
		// Called on the SourceInfo child, not on the element passed in, so a subclass reads its
		// attributes from the same element it wrote them to.
		info.setConfiguration(e);
		return info;
	}

	public void setConfiguration(Element elem)
	{
		// Missing attributes read as empty strings.
		setSourceType(XMLUtil.getAttribute(elem, SOURCE_TYPE_ATT, ""));
		setSourceId(XMLUtil.getAttribute(elem, SOURCE_ID_ATT, ""));
		setFilterId(XMLUtil.getAttribute(elem, FILTER_ID_ATT, ""));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(SOURCE_INFO_TAG);
		elem.setAttribute(CLASS_KEY_ATT, getClass().getName());
		elem.setAttribute(SOURCE_TYPE_ATT, getSourceType());
		elem.setAttribute(SOURCE_ID_ATT, getSourceId());
		elem.setAttribute(FILTER_ID_ATT, getFilterId());
		return elem;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public void setSourceType(String sourceType)
	{
		this.sourceType = (sourceType == null) ? "" : sourceType;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(String sourceId)
	{
		this.sourceId = (sourceId == null) ? "" : sourceId;
	}

	public String getFilterId()
	{
		return filterId;
	}

	public void setFilterId(String filterId)
	{
		this.filterId = (filterId == null) ? "" : filterId;
	}
}
