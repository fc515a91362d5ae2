/*
 * Keeps the runtime state of a summary-status sub report as SummaryDealStatusInfo entries, held
 * both in a list and in a map by key. getConfiguration appends each entry's own XML after the base
 * elements. setConfiguration rebuilds entries from SummaryStatusInfo child elements, adding them
 * to any already held.
 */
package zalmerio.ext.delek.stationReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class DealSummaryStatusSubReportRuntime extends SubReportRuntime
{
	/**
	 * Maps each info's key to its info; a later info with the same key replaces the map entry,
	 * while the list keeps both.
	 */
	protected HashMap infoMap = new HashMap();
	protected ArrayList infoList = new ArrayList();
	
	public void addSummaryDealInfo(SummaryDealStatusInfo info)
	{
		if(info == null)
			return;
		
		infoList.add(info);
		infoMap.put(info.getKey(), info);
	}
	
	public SummaryDealStatusInfo[] getSummaryInfos()
	{
		return (SummaryDealStatusInfo[])infoList.toArray(new SummaryDealStatusInfo[infoList.size()]);
	}
	
	public Element getConfiguration(Document doc)
	{
		Element e = super.getConfiguration(doc);
		
		SummaryDealStatusInfo[] summaries = getSummaryInfos();
		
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
		
		List list = XMLUtil.getChildsElementsByTagName(elem, "SummaryStatusInfo");
		
		// With no SummaryStatusInfo children, only the base configuration is applied.
		if (list == null || list.size() <= 0)
			return;
		
		for (int i = 0; i < list.size(); i++)
		{
			Element e = (Element)list.get(i);

			SummaryDealStatusInfo info = new SummaryDealStatusInfo();
			// Each new info fills itself from its element before it is added to the list and the
			// map.
			info.setConfiguration(e);

			addSummaryDealInfo(info);
		}
	}
}
