/*
 * Caches the last UI result for each request key, together with the last request and result times
 * and a running average of build time. It also maps each gadget id to its request key, using the
 * gadgets of the dashboards it is given. When gadgets leave the dashboards, their keys are dropped
 * and their data folders deleted, unless another gadget still uses the same key. The public
 * methods that read or change entries are synchronized on the cache object, and removeKey and
 * deleteDir are called only from those methods.
 */
package zalmerio.eye.site.widgets.data;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;

/**
 * 
 * WidgetsDataCache
 *
 * Keeps, by request key, the last UI data of the gadgets' requests with the times of their last
 * request and result and their average running time, and names the folder (under the gadgets
 * data folder) where the search data of a request is kept. The entries of the gadgets that are
 * no longer in any dashboard are dropped.
 * 
 */
public class WidgetsDataCache
{
	protected static Logger log = Logger.getLogger(WidgetsDataCache.class);
	
	/**
	 * The cache is used unless the property widgets.useCache is false
	 */
	public static final boolean USE_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.useCache", true);
	
	/**
	 * request key to CacheEntry
	 */
	protected HashMap entries = new HashMap();
	
	/**
	 * gadget id to the key of its request
	 */
	protected HashMap gadgetsKeys = new HashMap();
	
	public WidgetsDataCache(WidgetsView[] dashboards)
	{
		// Builds only the gadget-to-key map; entries are created on first use by addResult or
		// setRequestTime.
		updateGadgetsKeys(dashboards);
	}
	
	/**
	 * Returns the cached UI data of the request key, null when none
	 */
	public synchronized UIDataResult getResult(String key)
	{
		CacheEntry entry = (CacheEntry)entries.get(key);
		return (entry == null) ? null : entry.result;
	}
	
	/**
	 * Keeps the UI data of the request key and adds its running time to the average
	 */
	public synchronized void addResult(String key, UIDataResult result, long runningTime)
	{
		// getEntry creates the entry on first use, so results can be stored for keys that no
		// gadget maps to.
		CacheEntry entry = getEntry(key);
		entry.result = result;
		entry.resultTime = System.currentTimeMillis();
		// Running times add up into a total and a count; for example, runs of 200 and 400 ms give
		// an average of 300.
		entry.totalRunningTime += runningTime;
		entry.runsCount++;
	}
	
	public synchronized void setRequestTime(String key, long requestTime)
	{
		getEntry(key).requestTime = requestTime;
	}
	
	/**
	 * Returns the time of the last request of the key, -1 when unknown
	 */
	public synchronized long getRequestTime(String key)
	{
		CacheEntry entry = (CacheEntry)entries.get(key);
		return (entry == null) ? -1 : entry.requestTime;
	}
	
	/**
	 * Returns the time of the last result of the key, -1 when unknown
	 */
	public synchronized long getResultTime(String key)
	{
		CacheEntry entry = (CacheEntry)entries.get(key);
		return (entry == null) ? -1 : entry.resultTime;
	}
	
	/**
	 * Returns the average running time of the key's requests, -1 when unknown
	 */
	public synchronized long getAvgRunningTime(String key)
	{
		CacheEntry entry = (CacheEntry)entries.get(key);
		// The integer division truncates: runs of 100 and 201 ms average to 150.
		return (entry == null || entry.runsCount == 0) ? -1 : (entry.totalRunningTime / entry.runsCount);
	}
	
	/**
	 * Returns the name of the data folder of the request key
	 */
	public String getDataDirectoryName(String key)
	{
		// Derived only from the key's hash code, so equal keys always share a folder. For example,
		// a hash of 255 gives request_ff, and a negative hash gives eight hex digits. It reads no
		// state, so it needs no lock.
		return "request_" + Integer.toHexString(key.hashCode());
	}
	
	/**
	 * Drops the entries of the gadgets no longer in the given dashboards
	 */
	public synchronized void checkForChanged(WidgetsView[] dashboards)
	{
		// The old map is kept so that keys no current gadget uses can be found. A key still used
		// by any gadget in the new dashboards survives, even if the gadget that first used it is
		// gone.
		HashMap old = gadgetsKeys;
		updateGadgetsKeys(dashboards);
		HashSet used = new HashSet(gadgetsKeys.values());
		for (Iterator iter = old.values().iterator(); iter.hasNext();)
		{
			String key = (String)iter.next();
			if (!used.contains(key))
			{
				removeKey(key);
			}
		}
	}
	
	/**
	 * Drops the entries of the gadgets of the dashboard
	 */
	public synchronized void removeDashboard(WidgetsView view)
	{
		// Gadgets are removed one at a time, so a key shared by two gadgets of this dashboard is
		// dropped only when the second one is removed.
		PortalGadget[] gadgets = getGadgets(view);
		for (int i = 0; i < gadgets.length; i++)
		{
			removeGadget(gadgets[i]);
		}
	}
	
	/**
	 * Drops the entry of the gadget, unless another gadget has the same request
	 */
	public synchronized void removeGadget(PortalGadget gadget)
	{
		if (gadget == null)
		{
			return;
		}
		// The gadget's map entry is removed first, so that containsValue below sees only other
		// gadgets.
		String key = (String)gadgetsKeys.remove(gadget.getId());
		if (key == null)
		{
			// A gadget missing from the map falls back to the key of its own request.
			WidgetDataHandlerRequest request = gadget.getWidgetDataHandlerRequest();
			key = (request == null) ? null : request.getKey();
		}
		if (key != null && !gadgetsKeys.containsValue(key))
		{
			removeKey(key);
		}
	}
	
	protected void removeKey(String key)
	{
		entries.remove(key);
		// The entry and its data folder are removed together, so a later request for this key
		// starts with no cached result and no stored search data.
		File dir = new File(WidgetsDataHelper.getRequestDataFullPath(getDataDirectoryName(key)));
		if (dir.exists())
		{
			deleteDir(dir);
		}
	}
	
	protected void deleteDir(File dir)
	{
		File[] files = dir.listFiles();
		// listFiles returns null for a non-directory or on an I/O error, and the loop treats that
		// as empty.
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				deleteDir(files[i]);
			}
			else
			{
				files[i].delete();
			}
		}
		// Children are deleted first, because a folder must be empty before it can be deleted.
		dir.delete();
	}
	
	protected CacheEntry getEntry(String key)
	{
		CacheEntry entry = (CacheEntry)entries.get(key);
		if (entry == null)
		{
			entry = new CacheEntry();
			entries.put(key, entry);
		}
		return entry;
	}
	
	protected void updateGadgetsKeys(WidgetsView[] dashboards)
	{
		// The map is replaced with a new one rather than cleared, so checkForChanged can keep the
		// old one.
		gadgetsKeys = new HashMap();
		for (int i = 0; dashboards != null && i < dashboards.length; i++)
		{
			PortalGadget[] gadgets = getGadgets(dashboards[i]);
			for (int j = 0; j < gadgets.length; j++)
			{
				WidgetDataHandlerRequest request = gadgets[j].getWidgetDataHandlerRequest();
				// Gadgets without a request or an id are left out of the map, so their cache
				// entries are not tracked by gadget.
				if (request != null && gadgets[j].getId() != null)
				{
					gadgetsKeys.put(gadgets[j].getId(), request.getKey());
				}
			}
		}
	}
	
	protected PortalGadget[] getGadgets(WidgetsView view)
	{
		// Only portal containers hold gadgets; any other container or a null view gives an empty
		// array, so callers need no null check.
		WidgetsViewContainer container = (view == null) ? null : view.getContainer();
		if (container instanceof PortalWidgetsViewContainer)
		{
			PortalGadget[] gadgets = ((PortalWidgetsViewContainer)container).getAllGadgets();
			if (gadgets != null)
			{
				return gadgets;
			}
		}
		return new PortalGadget[0];
	}
	
	protected static class CacheEntry
	{
		UIDataResult result = null;
		/**
		 * -1 marks a time not yet recorded, and the getters also return -1 for unknown keys.
		 */
		long requestTime = -1;
		long resultTime = -1;
		long totalRunningTime = 0;
		int runsCount = 0;
	}
}
