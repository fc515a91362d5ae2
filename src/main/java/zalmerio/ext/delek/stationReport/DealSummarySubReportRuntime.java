/*
 * Keeps the runtime state of a summary sub report as SummaryDealInfo entries, held both in a list
 * and in a map by key. getConfiguration appends each entry's own XML after the base elements.
 * setConfiguration rebuilds entries from SummaryInfo child elements, adding them to those already
 * held.
 */
package zalmerio.ext.delek.stationReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class DealSummarySubReportRuntime extends SubReportRuntime
{
	/**
	 * Maps each key to its info; on a duplicate key the later info wins in the map, while the list
	 * holds both.
	 */
	protected HashMap infoMap = new HashMap();
	protected ArrayList infoList = new ArrayList();
	
	public void addSummaryDealInfo(SummaryDealInfo info)
	{
		if(info == null)
			return;
		
		infoList.add(info);
		infoMap.put(info.getKey(), info);
	}
	
	public SummaryDealInfo[] getSummaryInfos()
	{
		return (SummaryDealInfo[])infoList.toArray(new SummaryDealInfo[infoList.size()]);
	}
	
	public Element getConfiguration(Document doc)
	{
		Element e = super.getConfiguration(doc);
		
		SummaryDealInfo[] summaries = getSummaryInfos();
		
		for (int i = 0; i < summaries.length; i++)
		{
			Element elem = summaries[i].getConfiguration(doc);
			if(elem != null)
				e.appendChild(elem);
		}
		
		return e;
	}
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		// A null or empty result leaves only the base configuration applied.
		List list = XMLUtil.getChildsElementsByTagName(elem, "SummaryInfo");
		
		if (list == null || list.size() <= 0)
			return;
		
		for (int i = 0; i < list.size(); i++)
		{
			Element e = (Element)list.get(i);

			SummaryDealInfo info = new SummaryDealInfo();
			info.setConfiguration(e);

			addSummaryDealInfo(info);
		}
	}
}
