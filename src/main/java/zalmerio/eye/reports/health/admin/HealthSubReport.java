/*
 * Adds an ordered list of HealthUnitDefinition objects to a sub-report and saves each one as a
 * child element of the sub-report's own element. Loading rebuilds the list from those children in
 * document order.
 */
package zalmerio.eye.reports.health.admin;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReport;
import zalmerio.eye.util.XMLUtil;

/**
 * The sub-report of a health report: the list of units (modules, logs, projects) to compute.
 */
public class HealthSubReport extends SubReport
{
	protected List unitsDefs = new ArrayList();

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// The superclass receives the element even when it is null. Only this class's part stops
		// here, which leaves the current definitions untouched.
		if (elem == null)
			return;
		// Replaced rather than cleared, so a reload does not duplicate definitions.
		unitsDefs = new ArrayList();
		List list = XMLUtil.getChildsElementsByTagName(elem, HealthUnitDefinition.UNIT_DEFINITION_TAG);
		for (int i = 0; i < list.size(); i++)
		{
			HealthUnitDefinition def = new HealthUnitDefinition();
			def.setConfiguration((Element)list.get(i));
			unitsDefs.add(def);
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		for (int i = 0; i < unitsDefs.size(); i++)
			elem.appendChild(((HealthUnitDefinition)unitsDefs.get(i)).getConfiguration(doc));
		return elem;
	}

	public void addUnitDefinition(HealthUnitDefinition def)
	{
		// Ids are not checked, so the same id can be added twice, and getUnitDefinition then
		// returns the one added first.
		unitsDefs.add(def);
	}

	public HealthUnitDefinition[] getUnitsDefArr()
	{
		// Returns a new array each call, so changing it does not change the list.
		return (HealthUnitDefinition[])unitsDefs.toArray(new HealthUnitDefinition[unitsDefs.size()]);
	}

	/**
	 * The definition with the given id, or null.
	 */
	public HealthUnitDefinition getUnitDefinition(String id)
	{
		for (int i = 0; i < unitsDefs.size(); i++)
		{
			HealthUnitDefinition def = (HealthUnitDefinition)unitsDefs.get(i);
			// Definitions with a null id never match, and a null argument matches nothing.
			if (def.getId() != null && def.getId().equals(id))
				return def;
		}
		return null;
	}
}
