/*
 * Holds one unit definition and converts it to and from a UnitDefinition XML element through the
 * XmlCofingFile methods. All three attributes are always written and read back as an empty string
 * when missing, so a saved definition reloads unchanged. A null element leaves the current values.
 */
package zalmerio.eye.reports.health.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * One unit of a health sub-report: the member to compute (a module, a log or a project, by its
 * unit id) and its type, which selects the task that computes it.
 */
public class HealthUnitDefinition implements XmlCofingFile
{
	public static final String UNIT_DEFINITION_TAG = "UnitDefinition";
	public static final String ATT_ID = "id";
	public static final String ATT_TYPE = "type";
	public static final String ATT_UNIT_ID = "unitId";

	/**
	 * id is what HealthSubReport.getUnitDefinition matches on, not unitId.
	 */
	protected String id = "";
	/* module, log or project */
	protected String type = "";
	protected String unitId = "";

	public void setConfiguration(Element elem)
	{
		if (elem == null)
			return;
		setId(XMLUtil.getAttribute(elem, ATT_ID, ""));
		setType(XMLUtil.getAttribute(elem, ATT_TYPE, ""));
		setUnitId(XMLUtil.getAttribute(elem, ATT_UNIT_ID, ""));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(UNIT_DEFINITION_TAG);
		elem.setAttribute(ATT_ID, getId());
		elem.setAttribute(ATT_TYPE, getType());
		elem.setAttribute(ATT_UNIT_ID, getUnitId());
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

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getUnitId()
	{
		return unitId;
	}

	public void setUnitId(String unitId)
	{
		this.unitId = unitId;
	}
}
