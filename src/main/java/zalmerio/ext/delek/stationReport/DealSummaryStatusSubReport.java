/*
 * Keeps an ordered list of keyed aggregation configurations for a sub report and carries them to
 * and from XML. setConfiguration reads each SummaryAggregation child and pairs its key attribute
 * with its AggregationConf child element. getConfiguration writes the entries back after whatever
 * the base class produces. A null conf is dropped when adding, but the key is not checked, so
 * repeated keys give separate entries.
 */
package zalmerio.ext.delek.stationReport;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.AggregationConfBuilder;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.util.XMLUtil;

/**
 * This class holds information about daily summary per station
 */
public class DealSummaryStatusSubReport extends SubReport
{
	public static final String SUMMARY_AGGREGATION = "SummaryAggregation";
	public static final String KEY_ATT = "key";
	
	/**
	 * Holds SummaryAggsInfo entries in the order they were added; nothing removes or replaces
	 * them.
	 */
	protected ArrayList summaryAggregations = new ArrayList();
	
	public DealSummaryStatusSubReport()
	{
		super();
	}

	public DealSummaryStatusSubReport(Report report)
	{
		super(report);
	}
	
	/**
	 * Appends a new entry even when an entry with the same key already exists; a null key is
	 * stored as given.
	 */
	public void addSummaryAggregation(String key, AggregationConf conf)
	{
		if(conf == null)
			return;
		
		SummaryAggsInfo info = new SummaryAggsInfo();
		info.key = key;
		info.conf = conf;
		
		summaryAggregations.add(info);
	}
	
	/**
	 * Return the Aggregation Configuration Builder from the given class name. 
	 * Override this method to provide you own builder.
	 */
	protected AggregationConfBuilder getAggregationConfBuilder(String className)
	{
		return (AggregationConfBuilder)ClassResourceManager.createObject(className);
	}
	
	/**
	 * Builds the conf with the static builder and hands it to the other overload, so a null conf
	 * from the builder adds nothing.
	 */
	public void addSummaryAggregation(String key, Element e)
	{
		addSummaryAggregation(key, AggregationConfBuilder.createAggregationConf(e));
	}
	
	/**
	 * Returns a new array in insertion order, empty when no entries exist.
	 */
	public SummaryAggsInfo[] getSummaryAggsInfo()
	{
		return (SummaryAggsInfo[])summaryAggregations.toArray(new SummaryAggsInfo[summaryAggregations.size()]);
	}
	
	/**
	 * Get SubReport XML Configuration
	 */
	public Element getConfiguration(Document doc)
	{
		// Base elements come first; then one SummaryAggregation element is appended per entry, in
		// list order.
		Element e = super.getConfiguration(doc);
		
		for (int i = 0; i < summaryAggregations.size(); i++)
		{
			SummaryAggsInfo info = (SummaryAggsInfo) summaryAggregations.get(i);
			
			Element elem = doc.createElement(SUMMARY_AGGREGATION);
			
			elem.setAttribute(KEY_ATT, info.key);
			
			//Create Aggregation Configuration Element
			Element confElem = AggregationConfBuilder.createAggregationConfElement(info.conf, doc);
			
			//Append the Aggregation configuration element to a new SUMMARY_AGGREGATION element.
			if(confElem != null)
				elem.appendChild(confElem);
			
			e.appendChild(elem);
		}
		
		return e;
	}
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);

		// If no list is returned, only the base configuration is applied.
		List list = XMLUtil.getChildsElementsByTagName(elem, SUMMARY_AGGREGATION);

		if (list == null)
			return;

		for (int i = 0; i < list.size(); i++)
		{
			Element e = (Element)list.get(i);

			// Defaults to null so that an element without a key attribute is skipped below.
			String key = XMLUtil.getAttribute(e, KEY_ATT, null);

			Element confElem = XMLUtil.getFirstElementByTagName(e, "AggregationConf");

			AggregationConf conf = confElem == null ? null : AggregationConfBuilder.createAggregationConf(confElem);

			// An entry is kept only when both the key and the parsed conf are present.
			if(key == null || conf == null)
				continue;

			// Adds to the entries already held, because the list is not cleared first; loading
			// twice doubles the entries.
			addSummaryAggregation(key, conf);
		}
	}
	
	/**
	 * A non-static inner class, so each instance belongs to an enclosing sub report;
	 * addSummaryAggregation sets its package-private fields directly.
	 */
	public class SummaryAggsInfo
	{
		String key;
		AggregationConf conf;
		
		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public AggregationConf getConf() {
			return conf;
		}

		public void setConf(AggregationConf conf) {
			this.conf = conf;
		}
	}
}
