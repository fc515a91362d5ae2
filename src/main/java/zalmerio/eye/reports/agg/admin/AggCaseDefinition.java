/*
 * Holds one aggregation case's settings and converts them to and from a CaseDefinition XML
 * element. The id, name, description and type always round-trip as strings, while the builder
 * class is optional.
 */
package zalmerio.eye.reports.agg.admin;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * The definition of one case (report type) of an aggregation report: its id, name, description,
 * type (logAgg, logDimsAgg, logKnowledgeAgg, logFunctionAgg, logSimilarityAgg, tranAgg, ...) and
 * optionally the class of the builder that edits it. The id names the case task that computes it.
 */
public class AggCaseDefinition implements XmlCofingFile, Cloneable, Serializable
{
	public static final String CASE_DEFINITION_TAG = "CaseDefinition";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "desc";
	public static final String TYPE_ATT = "type";
	public static final String BUILDER_CLASS_ATT = "builderClass";

	protected String id = "";
	protected String name = "";
	protected String desc = "";
	protected String type = "";
	/**
	 * Null means no builder class; the element then carries no builderClass attribute.
	 */
	protected String builderClass = null;

	public void setConfiguration(Element elem)
	{
		if (elem == null)
			return;
		// Missing attributes reset the fields to empty strings rather than keeping their current
		// values; only the builder class becomes null.
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		setDesc(XMLUtil.getAttribute(elem, DESC_ATT, ""));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
		setBuilderClass(XMLUtil.getAttribute(elem, BUILDER_CLASS_ATT, null));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(CASE_DEFINITION_TAG);
		elem.setAttribute(ID_ATT, getId());
		elem.setAttribute(NAME_ATT, getName());
		elem.setAttribute(DESC_ATT, getDesc());
		elem.setAttribute(TYPE_ATT, getType());
		// An empty builder class is left out, so reading the element back yields null rather than
		// an empty string.
		if (getBuilderClass() != null && getBuilderClass().length() > 0)
			elem.setAttribute(BUILDER_CLASS_ATT, getBuilderClass());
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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getBuilderClass()
	{
		return builderClass;
	}

	public void setBuilderClass(String builderClass)
	{
		this.builderClass = builderClass;
	}
}
