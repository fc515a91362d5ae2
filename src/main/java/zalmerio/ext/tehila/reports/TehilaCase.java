/*
 * Describes one case of a security report: a log id, an optional filter id, source and target IP
 * indexes, a severity string, optional display names, and free-text fields. setConfiguration and
 * getConfiguration map only the id, name, index and severity fields to and from a Case element.
 * name, descr, meta and data are never written or read there. TehilaReportBuilder sets logId,
 * filterId, the two indexes and sev directly through package access.
 */
package zalmerio.ext.tehila.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class TehilaCase {
	
	public static final String CASE_TAG = "Case";
	public static final String LOG_ID_ATT = "logId";
	public static final String LOG_NAME_ATT = "logName";
	public static final String ID_ATT = "id";
	public static final String FILTER_ID_ATT = "filterId";
	public static final String FILTER_NAME_ATT = "filterName";
	public static final String SRC_INDEX_ATT = "srcIndex";
	public static final String TARGET_INDEX_ATT = "targetIndex";
	/**
	 * The XML attribute is spelled sevirity, and values must be read back under that same
	 * spelling.
	 */
	public static final String SEV_ATT = "sevirity";
	
	String name;
	String descr;
	String meta;
	String sev;
	String data;
	String id;
	String logId;
	String filterId;
	String logName;
	String filterName;
	
	/**
	 * -1 marks an index that has not been assigned. Both indexes are written to XML even while
	 * they are still -1.
	 */
	int srcIPIndex = -1;
	int targetIPIndex = -1;
	
	public void setConfiguration(Element elem)
	{
		// logId, filterId and sev are read with plain DOM getAttribute, so a missing attribute
		// does not leave them null.
		setLogId(elem.getAttribute(LOG_ID_ATT));
		setFilterId(elem.getAttribute(FILTER_ID_ATT));
		// Both index attributes are required. Integer.parseInt throws NumberFormatException if
		// either one is missing or not an integer, and that aborts the load after logId and
		// filterId have already been set.
		setSrcIPIndex(Integer.parseInt(elem.getAttribute(SRC_INDEX_ATT)));
		setTargetIPIndex(Integer.parseInt(elem.getAttribute(TARGET_INDEX_ATT)));
		setSev(elem.getAttribute(SEV_ATT));
		// Only id, logName and filterName go through XMLUtil with a null default, which matches
		// the null checks in getConfiguration.
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setLogName(XMLUtil.getAttribute(elem, LOG_NAME_ATT, null));
		setFilterName(XMLUtil.getAttribute(elem, FILTER_NAME_ATT, null));
	}
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(CASE_TAG);
		
		// logId and sev are written with no null check, unlike the optional attributes below, so
		// they need to be set before this is called.
		elem.setAttribute(LOG_ID_ATT, getLogId());
		// An empty filterId is treated like null and omitted. A filterId that came back empty from
		// a missing attribute therefore round-trips without adding the attribute.
		if(filterId!=null && filterId.length()>0)
			elem.setAttribute(FILTER_ID_ATT, getFilterId());
		elem.setAttribute(SRC_INDEX_ATT, String.valueOf(getSrcIPIndex()));
		elem.setAttribute(TARGET_INDEX_ATT, String.valueOf(getTargetIPIndex()));
		elem.setAttribute(SEV_ATT, getSev());
		if (getId() != null)
			elem.setAttribute(ID_ATT, getId());
		if (getLogName() != null)
			elem.setAttribute(LOG_NAME_ATT, getLogName());
		if (getFilterName() != null)
			elem.setAttribute(FILTER_NAME_ATT, getFilterName());
		
		return elem;
	}

	
	//	 TODO : doc the fields here as wel
	public String getData()
	{
		return data;
	}
	public void setData(String data)
	{
		this.data = data;
	}
	public String getDescr()
	{
		return descr;
	}
	public void setDescr(String descr)
	{
		this.descr = descr;
	}
	public String getFilterId()
	{
		return filterId;
	}
	public void setFilterId(String filterId)
	{
		this.filterId = filterId;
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
	public String getMeta()
	{
		return meta;
	}
	public void setMeta(String meta)
	{
		this.meta = meta;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getSev()
	{
		return sev;
	}
	public void setSev(String sev)
	{
		this.sev = sev;
	}
	public int getSrcIPIndex()
	{
		return srcIPIndex;
	}
	public void setSrcIPIndex(int srcIPIndex)
	{
		this.srcIPIndex = srcIPIndex;
	}
	public int getTargetIPIndex()
	{
		return targetIPIndex;
	}
	public void setTargetIPIndex(int targetIPIndex)
	{
		this.targetIPIndex = targetIPIndex;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		this.getClass().getMethods(); 
		
		// Only the identity, severity and index fields appear here; name, descr, meta, data and
		// the display names are left out.
		buffer.append("logId:" + logId);
		buffer.append(" filterId:" + filterId);
		buffer.append(" sevirity:" + sev);
		buffer.append(" src:" + getSrcIPIndex());
		buffer.append(" target:" + getTargetIPIndex());
		
		return buffer.toString();
	}
	public String getFilterName()
	{
		return filterName;
	}
	public void setFilterName(String filterName)
	{
		this.filterName = filterName;
	}
	public String getLogName()
	{
		return logName;
	}
	public void setLogName(String logName)
	{
		this.logName = logName;
	}
}
