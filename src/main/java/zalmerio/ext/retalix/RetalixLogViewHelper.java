/*
 * Reads event-log ids from an XML configuration, fetches the matching log browsing managers from
 * SiteManagment and merges the records of one transaction id into a single table model. Each log's
 * mask, customization manager, filter manager and background color is kept in a map keyed by the
 * log's id. The same id is set on each of its records, so the table model can find the right
 * settings per row. The no-argument constructor only reads the ids, while the other two also fetch
 * the managers and the general event log. mergeRecordResults needs lbms to be set first, and
 * createTableModel needs generalEventLog.
 */
package zalmerio.ext.retalix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.logic.MultiRecordsMaskTableModel;
import zalmerio.eye.util.XMLUtil;

public class RetalixLogViewHelper
{
	protected LogBrowsingManager[] lbms;
	/**
	 * An empty default gives setLbms a zero-length array when the configuration file cannot be
	 * parsed.
	 */
	protected String[] lbmIds = new String[] {};
	protected String transLogId;
	protected String genEventLogId;
	/**
	 * Colors are handed out by log position and wrap around, so the seventh log (index 6) reuses
	 * the first color.
	 */
	protected String[] colors = {"#FFFFCC", "#F2E099", "#A5D5E7", "#D6E2A9", "#C8DFE6","#ffe1aa"};
	protected LogBrowsingManager generalEventLog;
	
	protected HashMap maskers = new HashMap();
	protected HashMap customMgrs = new HashMap();
	protected HashMap filterMgrs = new HashMap();
	protected HashMap backgroundColors= new HashMap();
	
	private String transId;
	/**
	 * These column indexes tell the filters which field holds the transaction id and the
	 * transaction type.
	 */
	public static int TRANS_ID_COLUMN_INDEX = 0;
	public static int TRANS_TYPE_COLUMN_INDEX = 2;
	static Logger log = Logger.getLogger(RetalixLogViewHelper.class);
	public RetalixLogViewHelper()
	{
		readLogIds();
	}
	
	public RetalixLogViewHelper(String transId)
	{
		// this() must run first, so readLogIds has filled lbmIds before setLbms uses them.
		this();
		this.transId = transId;
		setLbms();
		generalEventLog = getGeneralEventLog();
	}
	
	public RetalixLogViewHelper(LogBrowsingManager lbm)
	{
		this();
		setLbms();
		generalEventLog = getGeneralEventLog();
	}
	
	/**
	 * Returns null if the lookup throws, and the error is logged.
	 */
	private LogBrowsingManager getGeneralEventLog()
	{
		try
		{
			return SiteManagment.getInstance().
									getLogBrowserManager(genEventLogId);
		}
		catch (Exception e)
		{
			log.error("Error fetching general retalix event log");
			return null;
		}
	}
	
	private void setLbms()
	{
		SiteManagment mgmt = SiteManagment.getInstance();
		this.lbms = new LogBrowsingManager[lbmIds.length];
		// A log that fails to load leaves a null slot, which mergeRecordResults skips, and gets no
		// map entries. Because i is passed on, the colors stay tied to each log's position in the
		// configuration.
		for (int i = 0; i < lbms.length; i++)
		{
			try
			{
				lbms[i] = mgmt.getLogBrowserManager(lbmIds[i]);
				updateMaps(lbms[i], i);
			}
			catch (Exception e)
			{
				log.error("Error fetching retalix event log " + lbmIds[i], e);
			}
		}
	}
	
	public RecordsResult mergeRecordResults()
	{
		RecordsResult records = new RecordsResult();
		for (int i = 0; i < lbms.length; i++)
		{
			LogBrowsingManager lbm = lbms[i];
			if (lbm == null)
			{
				continue;
			}
			LinearDataQuery query = lbm.createQuery(100,2);
			// Each call adds a transId collection to the log's filter manager and removes it
			// once the records are read.
			setFilter(lbm);
			query.setFilter(lbm.getFilterManager());
			
			RecordsResult recs;
			try
			{
				recs = lbm.getRecordsResult(query);
			}
			finally
			{
				// The filter is removed in finally, so it is taken off the log's shared filter
				// manager even when reading fails.
				lbm.getFilterManager().removeFilterCollection("transIdFilter");
			}
			// Tagging records with the log id lets the table model find each row's mask, managers
			// and color in the maps.
			updateRecordsSourceId(lbm.getId(), recs);
			records.append(recs);
		}
		
		records.getRecords();
		
		return records;
		
	}
	
	
	private void updateRecordsSourceId(String sourceId, 
									   RecordsResult recs)
	{
		List list = recs.getRecords();
		Iterator it = list.iterator();
		while (it.hasNext())
		{
			LogRecord rec = (LogRecord)it.next();
			rec.setSourceID(sourceId);
		}
	}
	
	/**
	 * If building or adding the filter throws, the stack trace is printed, and the query then runs
	 * without the transaction-id filter. The later removal call is still made.
	 */
	private void setFilter(LogBrowsingManager lbm)
	{
		try
		{
		    FilterManager film = lbm.getFilterManager(); 
		    FilterCollection fcol = createFilter(lbm);
		    if (fcol != null)
		    {
		    	film.addFilterCollection(fcol);
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}		
	}

	private FilterCollection createFilter(LogBrowsingManager lbm)
	{
		FilterCollection fc = new FilterCollection();
		fc.setName("transIdFilter");
		// A fixed id, so mergeRecordResults can remove it by the same string.
		fc.setId("transIdFilter");
		// Matches records whose transaction-id column equals transId as a string.
		StringFilter sf = new StringFilter();
		
		FilterField ff = null;
		sf.setOperation("equals");
		int[] cols = {TRANS_ID_COLUMN_INDEX};
		sf.setForColumns(cols);
		ff = new FilterField(String.valueOf(transId), 
							 false,
							 false);
		sf.setIndexing(lbm.getRecordMask());
		sf.addField(ff);
		fc.addFilter(sf);
		return fc;
		
	}
	
	/**
	 * Unlike the transaction-id filter, this one stays on the log's filter manager until
	 * removeTransTypeFilter removes it by the same "transTypeFilter" id.
	 */
	public void setTransTypeFilter(LogBrowsingManager lbm,
								   String transType)
	{

		FilterManager film = lbm.getFilterManager();
		FilterCollection fc = new FilterCollection();
		fc.setName("transTypeFilter");
		fc.setId("transTypeFilter");
		StringFilter sf = new StringFilter();		
		FilterField ff = null;
		sf.setOperation("equals");
		int[] cols = {TRANS_TYPE_COLUMN_INDEX};
		sf.setForColumns(cols);
		ff = new FilterField(transType, 
							 false,
							 false);
		sf.setIndexing(lbm.getRecordMask());
		sf.addField(ff);
		fc.addFilter(sf);
		film.addFilterCollection(fc);
	}
	
	public void removeTransTypeFilter(LogBrowsingManager lbm)
	{
		FilterManager film = lbm.getFilterManager();
		film.removeFilterCollection("transTypeFilter");
	}

	public MultiRecordsMaskTableModel createTableModel()
	{
		// The records are merged again on every call, so each model reflects the logs as they are
		// at that moment.
		RecordsResult records = mergeRecordResults();
		RecordMask mask = generalEventLog.getRecordMask();
		CustomizationManager custMgr = generalEventLog.getCustomizationManager();
		FilterManager filtMgr = generalEventLog.getFilterManager();
			
		MultiRecordsMaskTableModel result = new MultiRecordsMaskTableModel(records,
							   maskers,
							   customMgrs,
							   filterMgrs,
							   mask,
							   custMgr,
							   filtMgr,
							   backgroundColors);
		
		result.sortGreatLast(MultiRecordsMaskTableModel.EVENT_ID_COLUMN_INDEX);
		
		return result;
		
	}

	
	private void updateMaps(LogBrowsingManager lbm, int i)
	{
		String sourceId = lbm.getId();
		// These four maps are what createTableModel passes to MultiRecordsMaskTableModel, all
		// keyed by the same source id.
		maskers.put(sourceId, lbm.getRecordMask());
		customMgrs.put(sourceId, lbm.getCustomizationManager());
		filterMgrs.put(sourceId, lbm.getFilterManager());
		backgroundColors.put(sourceId, colors[i % colors.length]);
	}
	/**
	 * Reads a path relative to the working directory. The EventLog ids are kept in document order,
	 * and only the first GenEventLog and TransLog elements are used. If the document cannot be
	 * parsed, all three fields keep their previous values.
	 */
	public   void readLogIds()
	{
		Document doc = XMLUtil.parseXML("applications/sampleco/conf/RetalixEventLogIds.xml");
		if (doc != null)
		{
			List logIdList = new LinkedList();
			Element e = (Element)doc.getFirstChild();
			NodeList list = e.getElementsByTagName("EventLog");
			for (int i = 0; i <  list.getLength(); i ++)
			{
				Element elem = (Element)list.item(i);
				String id = elem.getAttribute("id");
				logIdList.add(id);
				
			}
			
			lbmIds = (String[])logIdList.toArray(new String[logIdList.size()]);
			
			list = e.getElementsByTagName("GenEventLog");
			genEventLogId = ((Element)list.item(0)).getAttribute("id");
			list = e.getElementsByTagName("TransLog");
			transLogId = ((Element)list.item(0)).getAttribute("id");
		}
	}

	/**
	 * Each line of the summary file becomes a String[] of its comma-separated values.
	 * StringTokenizer skips empty tokens, so "a,,b" gives {"a","b"}. Any exception makes the
	 * result null, and the reader is closed in every case.
	 */
	public static ArrayList readSummary()
	{
		BufferedReader br = null;
		try
		{
			File f = new File("applications/sampleco/db/transSummary.txt");
			br = new BufferedReader(new FileReader(f));
			String line = "";
			ArrayList list = new ArrayList();
			while ((line = br.readLine()) != null)
			{
				StringTokenizer st = new StringTokenizer(line, ",");
				int len = st.countTokens();
				String[] vals = new String[len];
				for (int i = 0; i < len; i++)
				{
					vals[i] = st.nextToken();
				}
				
				list.add(vals);
			}
			return list;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

    public String[] getLbmIds()
    {
        return lbmIds;
    }

    public void setLbmIds(String[] lbmIds)
    {
        this.lbmIds = lbmIds;
    }

    public LogBrowsingManager[] getLbms()
    {
        return lbms;
    }

    /**
     * Replaces the array only, without updating the per-source maps that setLbms() fills.
     */
    public void setLbms(LogBrowsingManager[] lbms)
    {
        this.lbms = lbms;
    }

    public String getTransLogId()
    {
        return transLogId;
    }

    public void setTransLogId(String transLogId)
    {
        this.transLogId = transLogId;
    }

    public String getGenEventLogId()
    {
        return genEventLogId;
    }

    public void setGenEventLogId(String genEventLogId)
    {
        this.genEventLogId = genEventLogId;
    }
	}
