/*
 * Builds and edits an EnvironmentAnalysisReport through the shared AbstractReportBuilder flow. The
 * builder takes the report's location-info and property lists by reference when constructed from a
 * report, lets callers look up or remove location infos by id, and hands its lists to the report
 * that buildReport produces. Because the lists are shared rather than copied, edits through the
 * builder reach the source report's lists directly.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.reports.AbstractReportBuilder;
import zalmerio.eye.reports.Report;

public class EnvironmentAnalysisReportBuilder extends AbstractReportBuilder
{
	protected List environmentAnalysisLocationInfos = new ArrayList();
	protected List environmentAnalysisProperties = new ArrayList();
	protected EnvironmentAnalysisPropertyComparator environmentAnalysisPropertiesComparator = new EnvironmentAnalysisPropertyComparator();
	
	public EnvironmentAnalysisReportBuilder()
	{
		super();
	}
	
	public EnvironmentAnalysisReportBuilder(EnvironmentAnalysisReport report)
	{
		super(report);
		// These store the report's own list objects, so changes made here before buildReport
		// already affect that report.
		setEnvironmentAnalysisLocationInfos(report.getEnvironmentAnalysisLocationInfos());
		// The setter sorts the report's property list in place as a side effect.
		setEnvironmentAnalysisProperties(report.getEnvironmentAnalysisProperties());
	}
	
	protected Report createDefaultReport()
	{
		EnvironmentAnalysisReport result = new EnvironmentAnalysisReport();
		result.setReportType(getReportType());
		return result;
	}
	
	public String getReportType()
	{
		// Report type string set on every report created by createDefaultReport.
		return "environmentAnalysis";
	}
	
	public Report buildReport()
	{
		EnvironmentAnalysisReport result = (EnvironmentAnalysisReport)super.buildReport();
		// Replaces the built report's lists with the builder's lists by reference; the properties
		// list is re-sorted by the report's setter.
		result.setEnvironmentAnalysisLocationInfos(getEnvironmentAnalysisLocationInfos());
		result.setEnvironmentAnalysisProperties(getEnvironmentAnalysisProperties());
		return result;
	}
	
	public EnvironmentAnalysisReport getEnvironmentAnalysisReport()
	{
		return (EnvironmentAnalysisReport)report;
	}
	
	public void setEnvironmentAnalysisLocationInfos(List environmentAnalysisLocationInfos)
	{
		this.environmentAnalysisLocationInfos = environmentAnalysisLocationInfos;
	}
	
	public List getEnvironmentAnalysisLocationInfos()
	{
		return environmentAnalysisLocationInfos;
	}
	
	public EnvironmentAnalysisLocationInfo getEnvironmentAnalysisLocationInfo(String environmentAnalysisLocationInfoId)
	{
		// A null or empty id returns null without scanning; an id with no match also returns null.
		if(environmentAnalysisLocationInfoId == null || environmentAnalysisLocationInfoId.length() == 0) return null;
		EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo = null;
		for(int i = 0; i < environmentAnalysisLocationInfos.size(); i++)
		{
			environmentAnalysisLocationInfo = (EnvironmentAnalysisLocationInfo)environmentAnalysisLocationInfos.get(i);
			if(environmentAnalysisLocationInfo.getId().equals(environmentAnalysisLocationInfoId)) return environmentAnalysisLocationInfo;
			// Reset each pass so that leaving the loop without a match returns null.
			environmentAnalysisLocationInfo = null;
		}
		return environmentAnalysisLocationInfo;
	}
	
	public void removeEnvironmentAnalysisLocationInfo(String environmentAnalysisLocationInfoId)
	{
		if(environmentAnalysisLocationInfoId == null || environmentAnalysisLocationInfoId.length() == 0) return;
		EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo = null;
		for(int i = 0; i < environmentAnalysisLocationInfos.size(); i++)
		{
			environmentAnalysisLocationInfo = (EnvironmentAnalysisLocationInfo)environmentAnalysisLocationInfos.get(i);
			if(environmentAnalysisLocationInfo.getId().equals(environmentAnalysisLocationInfoId))
			{
				// Only the first entry with a matching id is removed; a missing id changes
				// nothing.
				environmentAnalysisLocationInfos.remove(environmentAnalysisLocationInfo);
				return;
			}
		}
	}
	
	public void setEnvironmentAnalysisProperties(List environmentAnalysisProperties)
	{
		this.environmentAnalysisProperties = environmentAnalysisProperties;
		// Sorts the caller's list in place, which is the report's list when it came from the
		// constructor.
		java.util.Collections.sort(environmentAnalysisProperties, environmentAnalysisPropertiesComparator);
	}
	
	public List getEnvironmentAnalysisProperties()
	{
		return environmentAnalysisProperties;
	}
}
