/*
 * Holds one filter entry of the module tree as a filter id and name. It can be read from and
 * written to a FilterMember element and is serializable. The name doubles as the display text
 * through toString.
 */
package zalmerio.eye;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A filter of a log as listed in the module tree: the filter's id and name (a FilterMember
 * element).
 */
public class ModuleFilterMember implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FILTER_MEMBER_TAG = "FilterMember";
	public static final String FILTER_ID_ATT = "filterId";
	public static final String FILTER_NAME_ATT = "filterName";

	protected String filterId;
	protected String filterName;

	public ModuleFilterMember()
	{
	}

	public ModuleFilterMember(String filterId, String filterName)
	{
		this.filterId = filterId;
		this.filterName = filterName;
	}

	public void setConfiguration(Element elem)
	{
		// DOM getAttribute returns an empty string for a missing attribute, so the id is never
		// null after this. It may be empty.
		filterId = elem.getAttribute(FILTER_ID_ATT);
		filterName = elem.getAttribute(FILTER_NAME_ATT);
		// A filter without a name shows its id. With filterId "f1" and no filterName, both fields
		// become "f1".
		if (filterName.length() == 0)
			filterName = filterId;
	}

	public Element getMemberConfiguration(Document doc)
	{
		Element elem = doc.createElement(FILTER_MEMBER_TAG);
		// Null fields are written as empty strings. When read back, an empty name falls back to
		// the id.
		elem.setAttribute(FILTER_ID_ATT, filterId == null ? "" : filterId);
		elem.setAttribute(FILTER_NAME_ATT, filterName == null ? "" : filterName);
		return elem;
	}

	public String getFilterId()
	{
		return filterId;
	}

	public String getFilterName()
	{
		return filterName;
	}

	public String toString()
	{
		// Returns the name as the tree's display text. It is null for an instance built with the
		// no-argument constructor and never configured.
		return filterName;
	}
}
