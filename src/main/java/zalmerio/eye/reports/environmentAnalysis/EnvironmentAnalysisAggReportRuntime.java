/*
 * Extends the aggregation group runtime with a list of EnvironmentAnalysisProperty objects, saved
 * inside the runtime's own XML element and read back from it. setConfiguration lets the superclass
 * read its part first and then rebuilds the list. getChildReport finds each unit's report in a
 * folder under the runtime's base file.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.result.AggReportGroupRuntime;
import zalmerio.eye.util.XMLUtil;

/**
 * The runtime of an environment analysis: the runtimes of the aggregation reports of the scanned
 * logs and the environment properties the analysis ran with.
 */
public class EnvironmentAnalysisAggReportRuntime extends AggReportGroupRuntime
{
	protected List environmentAnalysisProperties = new ArrayList();

	public void setConfiguration(Element elem, ReportRuntimeQuery query)
	{
		super.setConfiguration(elem, query);
		// The list is replaced rather than cleared, so a reload never mixes in old properties. A
		// runtime without the wrapper element ends with an empty list, not null.
		environmentAnalysisProperties = new ArrayList();
		List wrappers = XMLUtil.getChildsElementsByTagName(elem, EnvironmentAnalysisReport.ENVIRONMENT_ANALYSIS_PROPERTIES_TAG);
		if (wrappers.size() == 0)
			return;
		// Only the first wrapper element is read. Properties in any further wrapper are ignored.
		List list = XMLUtil.getChildsElementsByTagName((Element)wrappers.get(0), EnvironmentAnalysisProperty.PROPERTY_TAG);
		for (int i = 0; i < list.size(); i++)
		{
			EnvironmentAnalysisProperty property = new EnvironmentAnalysisProperty();
			property.setConfiguration((Element)list.get(i));
			environmentAnalysisProperties.add(property);
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		Element propertiesElem = doc.createElement(EnvironmentAnalysisReport.ENVIRONMENT_ANALYSIS_PROPERTIES_TAG);
		// The wrapper element is always appended, and it is empty when the list is null or has no
		// entries, so the saved shape is the same either way.
		for (int i = 0; environmentAnalysisProperties != null && i < environmentAnalysisProperties.size(); i++)
			propertiesElem.appendChild(((EnvironmentAnalysisProperty)environmentAnalysisProperties.get(i)).getConfiguration(doc));
		elem.appendChild(propertiesElem);
		return elem;
	}

	/**
	 * The reports of the scanned logs are kept under this runtime's folder (reports/&lt;id&gt;), where
	 * the generator created them.
	 */
	public Report getChildReport(ReportsManager mgr, ReportRuntimeUnit unit)
	{
		// For example, a unit whose report id is 42 is looked up in reports/42 under
		// getBaseFile().
		return mgr.getReportByDirectory(new File(getBaseFile(), "reports/" + unit.getReportId()), false);
	}

	public List getEnvironmentAnalysisProperties()
	{
		return environmentAnalysisProperties;
	}

	public void setEnvironmentAnalysisProperties(List environmentAnalysisProperties)
	{
		this.environmentAnalysisProperties = environmentAnalysisProperties;
	}
}
