/*
 * Indexes a fixed list of logs with one configured IndexAdapter. setConfiguration creates the
 * adapter from the "IndexAdapter" element and collects log ids from the "Log" children of "Logs".
 * execute opens each log's LinearBrowsingManager, hands a LogIndexingRequest to the adapter and
 * disposes the manager. getConfiguration writes both back, and updateReport remaps the stored ids.
 * execute relies on setConfiguration having set logs and indexer.
 */
package zalmerio.eye.automation.tasks.indexing;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.index.IndexingRequest;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingRequest;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This class is responsible for indexing module's logs
 * on the linear data
 */
public class IndexingTask extends XpoTask  
{

	static Logger log = Logger.getLogger(IndexingTask.class);
	public final static String INDEXING_ELE = "Indexing";
	public final static String LOGS_ELE = "Logs";
	public final static String LOG_ELE = "Log";
	public final static String INDEX_ADAPTER_ATT = "indexAdapter";
	public final static String LOG_ID_ATT = "id";
	public final static String TYPE_INDEXING = "indexing";
	/**
	 * Log ids in configuration order; stays null until a "Logs" element is read.
	 */
	private String[] logs;
	/**
	 * Built reflectively by Configurator from the "IndexAdapter" element; stays null when that
	 * element is absent.
	 */
	private IndexAdapter indexer;
	
	
	public void execute()
	{
		if (isDisabled())
		{
			return;
		}

		if (!shouldBeExecutedByLicense())
		{
			return;
		}
		
		
		// Declared outside the loop so the catch can name the log that was being processed when
		// the failure happened.
		String logId = "";
		LinearBrowsingManager lbm = null;
		// One try wraps the whole loop, so an exception on one log stops the logs after it.
		try{
			SiteManagment mgmt = SiteManagment.getInstance();
			for (int i = 0; i < logs.length ; i++)
			{
				logId = logs[i];
				lbm = mgmt.getLogBrowserManager(logs[i]);
				// Ids with no browsing manager are skipped without a log entry.
				if (lbm != null)
				{
					log.debug("start indexing log "+logId+" at "+Calendar.getInstance());
					IndexingRequest indReq = new LogIndexingRequest(lbm,false);
					// index runs only when the adapter accepts the request; a refused log is still
					// disposed and the loop moves on.
					if (indexer.setIndexingRequest(indReq) == true)
					{
						indexer.index();
					}
					log.debug("finished indexing log "+logId+" at "+Calendar.getInstance());
					lbm.dispose();
					// Clearing the reference stops the finally block from disposing this manager
					// twice; finally disposes only a manager left open by an exception.
					lbm = null;
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to execute indexing for log "+ logId, e);
		}
		finally
		{
			if (lbm != null)
			{
				lbm.dispose();
			}
		}
	}

	public void setConfiguration(Element elem) 
	{
		super.setConfiguration(elem);
		Element indAdapt = XMLUtil.getFirstElementByTagName(elem, "IndexAdapter" );
		if (indAdapt != null)
		{
			indexer = (IndexAdapter)Configurator.createInstance(indAdapt);
		}

		Element logsElem = XMLUtil.getFirstElementByTagName(elem, LOGS_ELE);
		if (logsElem != null)
		{
			List logsList = new LinkedList();
			List list = XMLUtil.getChildsElementsByTagName(logsElem, LOG_ELE);
			for (int i=0;i<list.size();i++)
			{
				Element e = (Element)list.get(i);
				String id = e.getAttribute(LOG_ID_ATT);
				// DOM getAttribute returns an empty string for a missing attribute, so a Log
				// element without an id adds "" to the list.
				if (id != null)
				{
					logsList.add(id);
				}
			}
			logs = (String[])logsList.toArray(new String[logsList.size()]);
		}
	}

	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", this.getClass().getName());

		if (indexer != null)
		{
			elem.appendChild(indexer.getConfiguration(doc));
		}
		
		Element logsElem = doc.createElement(LOGS_ELE);
		Element childlog = null;
		// The null check in the loop condition makes an unconfigured task write an empty "Logs"
		// element.
		for (int i=0;logs != null && i<logs.length;i++)
		{
			String lbmId = logs[i];
			childlog = doc.createElement(LOG_ELE);
			childlog.setAttribute(LOG_ID_ATT, lbmId);
			logsElem.appendChild(childlog);
		}
		// "Logs" is always appended, even with no entries, so reading the configuration back
		// yields an empty array rather than null.
		elem.appendChild(logsElem);
		return elem;
	}
	
    public void updateReport(PackingUnitIdsMaps idsMap)
    {
    	// Returns unchanged for a null map or an empty list; otherwise the ids in the array are
    	// rewritten in place through the log ids mapping.
    	if ((idsMap == null) || (logs.length == 0))
    	{
    		return;
    	}
    	ZalmerioUtil.replaceValuesByKey(logs, idsMap.getLogIdsMapping());
    }

}
