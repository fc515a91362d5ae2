/*
 * Base of every work flow element. It stores an optional id and the owning context.
 * seWorkFlowConfiguration reads the id from the element, and getWorkFlowConfiguration writes it
 * under the subclass's tag name. Units that only configure report the "tag" type; executable units
 * override it.
 */
package zalmerio.eye.workflow;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A unit of a work flow file: an element whose tag (or classKey) names its class in
 * workFlowUnits.properties. It belongs to the context it was parsed in, and a unit with an id can
 * be reached by that id from the context.
 */
public abstract class ZalmerioWorkTag
{
	protected static Logger log = Logger.getLogger(ZalmerioWorkTag.class);

	public static final String ID_ATT = "id";

	/** work flow type of units that only configure the context */
	public static final String TAG_TYPE = "tag";

	protected String id = null;

	protected WorkFlowContext context = null;

	/**
	 * @return the element name this unit is written as
	 */
	public abstract String getTagName();

	/**
	 * "tag" for units that configure the context, "task" for units that can be executed
	 */
	public String getWorkFlowType()
	{
		return TAG_TYPE;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public WorkFlowContext getContext()
	{
		return context;
	}

	public void setContext(WorkFlowContext context)
	{
		this.context = context;
	}

	/**
	 * Reads the unit's settings; here its optional id
	 */
	public void seWorkFlowConfiguration(Element elem)
	{
		// Null is the default, so an element without the attribute leaves the id null and replaces
		// any id set earlier.
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
	}

	public Element getWorkFlowConfiguration(Document doc)
	{
		Element elem = doc.createElement(getTagName());
		// The id is written only when set, so a unit without an id still has none after it is
		// written and read back.
		if (id != null)
			elem.setAttribute(ID_ATT, id);
		return elem;
	}
}
