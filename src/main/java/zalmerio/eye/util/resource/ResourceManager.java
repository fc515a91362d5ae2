/*
 * A process-wide registry of resource limitations and live resources. Limitations are read from a
 * system XML file and then from an optional user XML file. They are sorted into maps by key, by
 * host and by key-then-host. getInstance reloads them when either file changes, checking at most
 * once a minute. getResource builds a fresh resource for a request's type and updates it under a
 * lock shared by all requests with the same key, and releaseResource takes the same lock to free
 * or remove it. save writes the current limitations back to the user file.
 */
package zalmerio.eye.util.resource;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class ResourceManager
{
	public static final String RESOURCE_MANANGER_TAG = "ResourceManager";
	public static final String SYSTEM_RESOURCE_MANANGER_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/systemResourceManager.xml";
	public static final String USER_RESOURCE_MANANGER_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/resourceManager.xml";
	public static final String DASHBOARD = "dashboard";
	public static final String DASHBOARD_MANUAL_EXECUTION = "dashboardManualExecution";
	public static final String DASHBOARD_UI = "dashboardUI";
	public static final String INDEXER = "indexer";
	public static final String SEARCH_ENGINE = "searchEngine";
	public static final String DEFAULT = "default";
	public static final String REPORT = "report";
	public static final String HOSTS_MEASUREMENTS = "hostsMeasurements";
	
	/**
	 * Cache for the static isRunnerNode(String): once the checked flag is set, the cached answer
	 * is returned without rereading any file.
	 */
	private static boolean isRunnerNode = false;
	private static boolean isRunnerNodeChecked = false;

	/**
	 * Resource key to the Resource registered without a host; releaseResource looks here first for
	 * every key.
	 */
	protected HashMap resources = new HashMap();
	
	/**
	 * Host name to an inner map of resource key to Resource. Inner maps are changed only under
	 * that host's lock from hostsResourcesLocks, and this outer map only under
	 * hostsResourcesMapLock.
	 */
	protected HashMap hostsResources = new HashMap();
	
	/**
	 * Host name to an inner map of limitation key to ResourceLimitation, filled from limitations
	 * that carry a host.
	 */
	protected HashMap hostsResourceLimitations = new HashMap();
	
	/**
	 * Limitation key to the ResourceLimitation that has a null host.
	 */
	protected HashMap resourceLimitations = new HashMap();	
	
	/**
	 * Limitation key to an inner map of host string to ResourceLimitation. This map, together with
	 * resourceLimitations, is what getConfiguration writes out.
	 */
	protected HashMap extraResourceLimitations = new HashMap();	
	
	protected HashMap hostsResourcesLocks = new HashMap();
	
	protected Object hostsResourcesMapLock = new Object();
	
	protected HashMap resourcesLocks = new HashMap();
	
	protected Object resourcesMapLock = new Object();
	
	/**
	 * Both watchers are polled only from getInstance, so changes on disk are seen at the next
	 * getInstance call after the interval has passed.
	 */
	protected FileWatcher systemFileWatcher = new FileWatcher(SYSTEM_RESOURCE_MANANGER_FILE);
	protected FileWatcher userFileWatcher = new FileWatcher(USER_RESOURCE_MANANGER_FILE);
		
	protected long lastFileCheck;
	
	private static ResourceManager current = null;
	
	/**
	 * Minimum gap of sixty seconds between two file-change checks in getInstance.
	 */
	protected static final long lastFileCheckInterval = 60*1000L;
	
	/**
	 * Resource type name to a class name that getResourceByType instantiates reflectively through
	 * Configurator; only "THREADS" is registered.
	 */
	protected static final HashMap resourceTypes = new HashMap();
	
	protected static final HashMap resourceRequestsTypes= new HashMap();
	
	static
	{
		resourceTypes.put("THREADS", "zalmerio.eye.util.resource.ThreadsResource");
		
		resourceRequestsTypes.put("THREADS", "zalmerio.eye.util.resource.ThreadsResourceRequest");
	}
	
	/**
	 * Returns a new, uninitialised instance for a registered type, or null for an unknown type.
	 */
	public static Resource getResourceByType(String type)
	{
		String cls = (String)resourceTypes.get(type);
		
		if (cls!=null)
		{
			return (Resource)Configurator.createInstance(cls);
		}
		
		return null;
	}
	
	private static int counter = 0;
	
	protected static final Logger log = Logger.getLogger(ResourceManager.class);
	
	/**
	 * The first call constructs and loads the instance. A later call more than
	 * lastFileCheckInterval after the previous check stamps the time before polling, so a failing
	 * reload is not retried for another minute.
	 */
	public static synchronized ResourceManager getInstance()
	{
		if (current==null)
		{
			current = new ResourceManager();
		}
		else
		{
			long now = System.currentTimeMillis();
			//if too much time passed since last check then check last modification time
			//of the file and reread info if changed
			if ((now - current.lastFileCheck)>lastFileCheckInterval)
			{
				current.lastFileCheck = now;
				if (current.systemFileWatcher.isFileChanged(true) ||
					current.userFileWatcher.isFileChanged(true))
				{
					current.load();
				}
			}
		}
		return current;
	}
	
	//private constructor to implement a singleton for the class
	private ResourceManager()
	{
		load();
	}
	
	/**
	 * The three limitation maps are replaced rather than cleared, so references obtained earlier
	 * from the getters keep the old content. A user entry whose key matches a system entry
	 * overwrites it, because both files go through the same put calls. A parse failure in either
	 * file is logged and leaves whatever the other file supplied.
	 */
	protected void load()
	{
		hostsResourceLimitations = new HashMap();
		resourceLimitations = new HashMap();
		extraResourceLimitations = new HashMap();
		
		File f = null;
											
		Document doc = null;
		NodeList nl = null;
		Element elem = null;
		
		f = new File(SYSTEM_RESOURCE_MANANGER_FILE);
		
		try
		{
			doc = XMLUtil.parseXML(f.getAbsolutePath());
			nl = doc.getElementsByTagName(RESOURCE_MANANGER_TAG);
			// Only the first ResourceManager element of the document is used; a document without
			// one yields null and setConfiguration ignores it.
			elem = (Element)nl.item(0);
			
			setConfiguration(elem);
		}
		catch(Exception e)
		{
			log.error("Failed to load resource manager's system configuration from " + f.getName(),e);
		}
		
		f = new File(USER_RESOURCE_MANANGER_FILE);
				
		// The user file is optional, while a missing system file ends up in the error log.
		if (f.exists())
			{
			try
			{
				doc = XMLUtil.parseXML(f.getAbsolutePath());
				nl = doc.getElementsByTagName(RESOURCE_MANANGER_TAG);
				elem = (Element)nl.item(0);
				
				setConfiguration(elem);
			}
			catch(Exception e)
			{
				log.error("Failed to load resource manager's configuration from " + f.getName(),e);
			}
		}
		
		lastFileCheck = System.currentTimeMillis();
	}
	
	/**
	 * Each ResourceLimitation child is instantiated by Configurator and then configured from the
	 * same element; elements that give no instance are skipped.
	 */
	protected void setConfiguration(Element elem)
	{
		if (elem == null)
		{
			return;
		}
		
		List list = XMLUtil.getChildsElementsByTagName(elem, "ResourceLimitation");
		
		Element el = null;
		ResourceLimitation lim = null;
		if (list!=null)
		{
			for (int i=0; i<list.size();i++)
			{
				el = (Element)list.get(i);
				lim = (ResourceLimitation)Configurator.createInstance(el);
				if (lim!=null)
				{
					lim.setConfiguration(el);
					
					String host = lim.getHost();
					
					if (host!=null && host.length()>0)
					{
						// A comma-separated host list is split into one clone per host. For
						// example, host "h1,h2" stores two limitations with hosts "h1" and "h2",
						// each in the per-host and the key-then-host maps.
						String[] hosts = host.split(",");
						for (int j=0; j<hosts.length;j++)
						{
							ResourceLimitation resourceLim = (ResourceLimitation)lim.clone();
							resourceLim.setHost(hosts[j]);
							addResourceLimitation(resourceLim);
						}
					}
					else
					{
						// An empty host string reaches this branch with a non-null host, so
						// addResourceLimitation files it under host "" in the per-host map, and
						// addExtraResourceLimitation skips it.
						addResourceLimitation(lim);
					}
				}
			}
		}			
	}

	/**
	 * Reads only the system file on each call, without touching the loaded state, and maps an id
	 * to each default limitation. The id is the key, or key#host when a host is set; the host is
	 * not split, so key "k" with host "h1,h2" gives "k#h1,h2". A parse failure is logged and
	 * returns whatever was collected.
	 */
	public HashMap getDefaultResourceIdsSet()
	{
		HashMap result = new HashMap();
		
		File f = null;
											
		Document doc = null;
		NodeList nl = null;
		Element elem = null;
		
		f = new File(SYSTEM_RESOURCE_MANANGER_FILE);
		
		try
		{
			doc = XMLUtil.parseXML(f.getAbsolutePath());
			nl = doc.getElementsByTagName(RESOURCE_MANANGER_TAG);
			elem = (Element)nl.item(0);
			
			if (elem == null)
			{
				return result;
			}
			
			List list = XMLUtil.getChildsElementsByTagName(elem, "ResourceLimitation");
			
			Element el = null;
			ResourceLimitation lim = null;
			if (list!=null)
			{
				for (int i=0; i<list.size();i++)
				{
					el = (Element)list.get(i);
					lim = (ResourceLimitation)Configurator.createInstance(el);
					if (lim!=null)
					{
						lim.setConfiguration(el);
						
						String host = lim.getHost();
						String id = lim.getKey();
						
						if (host!=null && host.length()>0)
						{
							id = id + "#" + host;
						}

						result.put(id, lim);
					}
				}
			}				
		}
		catch(Exception e)
		{
			log.error("Failed to load resource manager's system configuration from " + f.getName(),e);
		}
		
		return result;		
	}	
	
	
	/**
	 * The first completed scan is cached and returned for every later call, whatever id is passed.
	 * A failed parse also caches false. Only a file without a ResourceManager element returns
	 * false without caching. The user file, when present, replaces the system file here rather
	 * than being layered on top of it.
	 */
	public static synchronized boolean isRunnerNode(String runnerNodeId)
	{
		if (isRunnerNodeChecked)
		{
			return isRunnerNode;		
		}
		
		boolean result = false;
		
		File systemFile = null;
		File userFile = null;
		File f = null;
		Document doc = null;
		NodeList nl = null;
		Element elem = null;
		
		systemFile = new File(SYSTEM_RESOURCE_MANANGER_FILE);
		userFile = new File(USER_RESOURCE_MANANGER_FILE);
				
		if (userFile.exists())
			{
			f = userFile;
		}
		else
		{
			f = systemFile;
		}
		
		try
		{
			doc = XMLUtil.parseXML(f.getAbsolutePath());
			nl = doc.getElementsByTagName(RESOURCE_MANANGER_TAG);
			elem = (Element)nl.item(0);
			
			if (elem == null)
			{
				return false;
			}
			
			List list = XMLUtil.getChildsElementsByTagName(elem, "ResourceLimitation");
			
			Element el = null;
			if (list!=null)
			{
				for (int i=0; i<list.size();i++)
				{
					el = (Element)list.get(i);
					// Reads the raw runnerNode attribute instead of building ResourceLimitation
					// objects, so the check works without load having run.
					String runnerNode = el.getAttribute("runnerNode");
					
					if (runnerNode!=null && runnerNode.length()>0)
					{
						result = runnerNode.equals(runnerNodeId);
						if (result)
						{
							break;
						}
					}
				}
			}				
		}
		catch(Exception e)
		{
			log.error("Failed to check is runner node from " + f.getName(),e);
		}
		
		isRunnerNode = result;
		isRunnerNodeChecked = true;
		
		return result;
	}
		
	/**
	 * Checks the loaded state for key. A limitation with a runnerNode matches only that node id,
	 * and one without a runnerNode matches whenever this process is the master. The host-less
	 * limitation is tried first, then each per-host limitation, and any match gives true.
	 */
	public boolean isRunnerNode(String runnerNodeId, String key)
	{
		boolean isRunnerNode = false;
		
		ResourceLimitation lim = (ResourceLimitation)resourceLimitations.get(key);
		
		String runnerNode = null;
		if (lim!=null)
		{
			runnerNode = lim.getRunnerNode();
			if (runnerNode != null && runnerNode.length()>0)
			{
				if (runnerNode.equals(runnerNodeId))
				{
					isRunnerNode = true;
				}
			}
			else
			{
				if (Configuration.getInstance().isMaster())
				{
					isRunnerNode = true;
				}
			}
		}
		
		if (!isRunnerNode)
		{
			// This local map is keyed by host and shadows the field of the same name.
			HashMap hostsResourceLimitations = (HashMap)extraResourceLimitations.get(key);
			if (hostsResourceLimitations!=null)
			{
				Iterator it = hostsResourceLimitations.values().iterator();
				
				while(it.hasNext())
				{
					lim = (ResourceLimitation)it.next();
					if (lim!=null)
					{
						runnerNode = lim.getRunnerNode();
						if (runnerNode != null && runnerNode.length()>0)
						{
							if (runnerNode.equals(runnerNodeId))
							{
								isRunnerNode = true;
							}
						}
						else
						{
							if (Configuration.getInstance().isMaster())
							{
								isRunnerNode = true;
							}
						}
					}
				}

			}
		}
		
		return isRunnerNode;		
	}

	/**
	 * Returns the hosts on which the given node should run work for key, or null when no
	 * limitation applies to it. A matching host-less limitation wins and yields "", which expands
	 * to every host known to HostsManager. Otherwise matching per-host entries are joined with
	 * commas. For example, with entries h1 (runnerNode n1) and h2 (no runnerNode), node n1 gets
	 * {h1} and, on the master, {h1, h2}.
	 */
	public HashSet getRunnerHostsSet(String runnerNodeId, String key)
	{
		HashSet hostsSet = null;
		
		ResourceLimitation lim = (ResourceLimitation)resourceLimitations.get(key);
		
		String runnerNode = null;
		String hostsStr = null;
		if (lim!=null)
		{
			runnerNode = lim.getRunnerNode();
			if (runnerNode != null && runnerNode.length()>0)
			{
				if (runnerNode.equals(runnerNodeId))
				{
					hostsStr = lim.getHost();
					if (hostsStr==null)
					{
						hostsStr = "";
					}
				}
			}
			else
			{
				if (Configuration.getInstance().isMaster())
				{
					hostsStr = lim.getHost();
					if (hostsStr==null)
					{
						hostsStr = "";
					}					
				}
			}
		}
			
		if (hostsStr==null)
		{
			HashMap hostsResourceLimitations = (HashMap)extraResourceLimitations.get(key);
			if (hostsResourceLimitations!=null)
			{
				Iterator it = hostsResourceLimitations.entrySet().iterator();
				Map.Entry entry = null;
				String tmp = null;
				
				while(it.hasNext())
				{
					entry = (Map.Entry)it.next();
					// The host key of the inner map is used rather than lim.getHost(); after
					// splitting in setConfiguration the two are the same.
					tmp = (String)entry.getKey();
					lim = (ResourceLimitation)entry.getValue();
					if (lim!=null)
					{
						runnerNode = lim.getRunnerNode();
						if (runnerNode != null && runnerNode.length()>0)
						{
							if (runnerNode.equals(runnerNodeId))
							{
								if (hostsStr==null)
								{
									hostsStr = tmp;
								}
								else
								{
									hostsStr = hostsStr + "," + tmp;
								}
							}
						}
						else
						{
							if (Configuration.getInstance().isMaster())
							{
								if (hostsStr==null)
								{
									hostsStr = tmp;
								}
								else
								{
									hostsStr = hostsStr + "," + tmp;
								}
							}
						}
					}
				}

			}
		}	

		if (hostsStr!=null)
		{
			hostsSet = new HashSet();
			// Reached only when the host-less limitation matched with a null or empty host.
			if (hostsStr.length()==0)
			{
				//empty string means - on all available hosts
				HostInfo[] hostInfos = HostsManager.getInstance().getAllHostInfos();
				for (int i=0; i<hostInfos.length;i++)
				{
					hostsSet.add(hostInfos[i].getHost());
				}
			}
			else
			{
				// Splitting here also handles a per-host key that still holds a comma list, for
				// example one added directly through addResourceLimitation.
				String[] hosts = hostsStr.split(",");
				for (int i=0; i<hosts.length;i++)
				{
					hostsSet.add(hosts[i]);
				}				
			}
		}
		
		return hostsSet;		
	}	
	
	/**
	 * Builds the ResourceManager element from per-host limitations first and host-less ones
	 * second. The per-host map is not written, since every entry it holds from a non-empty host is
	 * also in extraResourceLimitations. Order within each group follows HashMap iteration.
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(RESOURCE_MANANGER_TAG);
		
		Iterator it = extraResourceLimitations.keySet().iterator();
		String key = null;
		HashMap hostsResourceLimitations = null;
		
		while (it.hasNext())
		{
			key = (String)it.next();
			hostsResourceLimitations = (HashMap)extraResourceLimitations.get(key);
			
			
			Collection values = hostsResourceLimitations.values();
			Iterator iter = values.iterator();
			ResourceLimitation resLimitation = null;
	
			while (iter.hasNext())
			{
				resLimitation = (ResourceLimitation)iter.next();	
				if (resLimitation!=null)
				{
					elem.appendChild(resLimitation.getConfiguration(doc));
				}
			}
		}

		Collection values = resourceLimitations.values();
		Iterator iter = values.iterator();
		ResourceLimitation resLimitation = null;

		while (iter.hasNext())
		{
			resLimitation = (ResourceLimitation)iter.next();	
			if (resLimitation!=null)
			{
				elem.appendChild(resLimitation.getConfiguration(doc));
			}
		}		
		
		return elem;
	}

	/**
	 * Always writes to the user file, never the system file, so the saved content takes precedence
	 * on the next reload. Any failure prints the stack trace and returns false.
	 */
	public boolean save()
	{
		try
		{
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);

			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(USER_RESOURCE_MANANGER_FILE));
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
			
		}
		
	}
	
	/**
	 * Limitations without a key are dropped. A null host makes the limitation host-less, and any
	 * other host string, even "", is filed as per-host.
	 */
	public void addResourceLimitation(ResourceLimitation lim)
	{
		if (lim==null || lim.getKey() == null)
		{
			return;
		}
		else if (lim.getHost() == null)
		{
			resourceLimitations.put(lim.getKey(), lim);
		}
		else
		{
			addResourceLimitationForHost(lim, lim.getHost());
			addExtraResourceLimitation(lim);
		}
	}

	/**
	 * Adding a second limitation with the same key for a host replaces the first.
	 */
	public void addResourceLimitationForHost(ResourceLimitation lim, String host)
	{
		if (lim==null || host==null)
		{
			return;
		}
		
		HashMap map = (HashMap)hostsResourceLimitations.get(host);
		if (map==null)
		{
			map = new HashMap();
			hostsResourceLimitations.put(host, map);
		}
		
		map.put(lim.getKey(), lim);
	}
	
	/**
	 * Entries with a null or empty host are skipped, so this map only ever holds real host strings
	 * as inner keys.
	 */
	protected void addExtraResourceLimitation(ResourceLimitation lim)
	{
		if (lim==null || lim.getKey() == null || lim.getHost()==null || lim.getHost().length()==0)
		{
			return;
		}

		HashMap hostsResourceLimitations = (HashMap)extraResourceLimitations.get(lim.getKey());
		if (hostsResourceLimitations==null)
		{
			hostsResourceLimitations = new HashMap();
			extraResourceLimitations.put(lim.getKey(), hostsResourceLimitations);
		}		
		
		hostsResourceLimitations.put(lim.getHost(), lim);
	}
	
	/**
	 * The hosts argument must match the inner key exactly. For example, "h1,h2" removes only an
	 * entry stored under that whole string, and then clears key from the per-host maps of h1 and
	 * h2.
	 */
	public void removeExtraResourceLimitation(String key, String hosts)
	{
		if (key==null || key.length()==0 || hosts==null || hosts.length()==0)
		{
			return;
		}
//		do nothing in case of the hosts is empty string
		HashMap hostsResourceLimitations = (HashMap)extraResourceLimitations.get(key);
		if (hostsResourceLimitations!=null && hostsResourceLimitations.get(hosts)!=null)
		{
			hostsResourceLimitations.remove(hosts);

			String[] hostsArr = hosts.split(",");
			for (int i=0; i<hostsArr.length;i++)
			{
				removeHostResourceLimitation(hostsArr[i], key);
			}
		}
	}	
	
	public void removeHostResourceLimitation(String host, String key)
	{
		HashMap map = (HashMap)hostsResourceLimitations.get(host);
		if (map!=null)
		{
			map.remove(key);
		}
	}	
	
	public ResourceLimitation getResourceLimitation(String key)
	{
		return getResourceLimitation(key, false);
	}
	
	/**
	 * The fallback applies only when key is absent, not when it maps to null. A key without the
	 * "*;*" marker gets null in that case.
	 */
	public ResourceLimitation getResourceLimitation(String key, boolean useDefault)
	{
		if (!resourceLimitations.containsKey(key) && useDefault)
		{
			String defKey = getDefaultKey(key);
			if (defKey==null)
			{
				return null;
			}
			
			return (ResourceLimitation)resourceLimitations.get(defKey);
		}

		return (ResourceLimitation)resourceLimitations.get(key);		
	}

	/**
	 * Keeps everything before the first "*;*" and appends "default". For example, "A*;*B*;*C"
	 * becomes "A*;*default".
	 */
	protected String getDefaultKey(String key)
	{
		if (key==null)
		{
			return null;
		}
		
		int ind = key.indexOf("*;*");
		
		if (ind == -1)
		{
			return null;
		}
		
		String defKey = key.substring(0, ind) + "*;*" + DEFAULT;
		
		return defKey;
	}
	
	public ResourceLimitation getResourceLimitationForHost(String key, String host)
	{
		HashMap map = (HashMap)hostsResourceLimitations.get(host);
		if (map==null)
		{
			return null;
		}
		
		return (ResourceLimitation)map.get(key);
	}	
	
	/**
	 * These three methods synchronize on the manager itself, which is separate from the locks used
	 * by getResource, releaseResource and the per-host methods.
	 */
	public synchronized void addResource(Resource resource)
	{
		if (resource == null)
		{
			return;
		}
		
		resources.put(resource.getKey(), resource);
	}
		
	public synchronized Resource getResourceByKey(String key)
	{
		return (Resource)resources.get(key);
	}
	
	public synchronized void removeResource(Resource resource)
	{
		if (resource == null)
		{
			return;
		}
		
		resources.remove(resource.getKey());
	}	
	
	/**
	 * Two steps. First, the host's lock object is fetched or created under the shared map lock, so
	 * every caller gets the same object for a host. Second, the inner map is created and changed
	 * under that host lock, and the outer map is touched only while holding the shared lock again,
	 * so one busy host does not block the others for long.
	 */
	public void addResourceForHost(Resource resource, String host)
	{
		if (resource == null || host == null)
		{
			return;
		}
		
		HashMap map = null;
		Object hostResourcesLock = null;
		
		synchronized(hostsResourcesMapLock)
		{
			hostResourcesLock = hostsResourcesLocks.get(host);
			if (hostResourcesLock==null)
			{
				hostResourcesLock = new Object();
				hostsResourcesLocks.put(host, hostResourcesLock);
			}
		}
		
		synchronized(hostResourcesLock)
		{
			synchronized(hostsResourcesMapLock)
			{
				map = (HashMap)hostsResources.get(host);
			}
			if (map==null)
			{
				map = new HashMap();
				synchronized(hostsResourcesMapLock)
				{
					hostsResources.put(host, map);
				}
			}
			
			map.put(resource.getKey(), resource);
		}
	}	

	public void removeResourceForHost(Resource resource, String host)
	{
		if (resource == null || host == null)
		{
			return;
		}
		
		HashMap map = null;
		Object hostResourcesLock = null;
		
		synchronized(hostsResourcesMapLock)
		{
			hostResourcesLock = hostsResourcesLocks.get(host);
			if (hostResourcesLock==null)
			{
				hostResourcesLock = new Object();
				hostsResourcesLocks.put(host, hostResourcesLock);
			}
		}
		
		synchronized(hostResourcesLock)
		{
			synchronized(hostsResourcesMapLock)
			{
				map = (HashMap)hostsResources.get(host);
			}
			if (map!=null)
			{
				map.remove(resource.getKey());
				// An emptied inner map is dropped so the next addResourceForHost for this host
				// creates a new one; the host's lock object is kept so that later callers still
				// share it.
				if (map.isEmpty())
				{
					synchronized(hostsResourcesMapLock)
					{
						hostsResources.remove(host);
					}
				}			
			}	
		}		
	}	
	
	/**
	 * Reads the outer and inner maps without taking either lock, and returns null when the host
	 * has no inner map.
	 */
	public Resource getHostResourceByKey(String host, String key)
	{
		HashMap map = (HashMap)hostsResources.get(host);
		if (map==null)
		{
			return null;
		}
		
		return (Resource)map.get(key);
	}

	public Resource getResource(ResourceRequest request)
	{
		return getResource(request, null);
	}

	/**
	 * Returns a new resource for each call, or null when the request or its type is missing or the
	 * type is not registered. Id assignment and init run outside the per-key lock, while update
	 * runs inside it. As a result, updates for the same key are serialised with each other and
	 * with releaseResource, and may register the resource with this manager.
	 */
	public Resource getResource(ResourceRequest request, Resource parentResource)
	{
		if(request == null || request.getResourceType() == null)
		{
			return null;
		}
		
		Resource res = null;
				
		String key = request.getKey();
		Object lock = null;
		
		// Per-key lock objects are created on first use and never removed, so every later request
		// and release for the key uses the same monitor.
		synchronized(resourcesMapLock)
		{
			lock = resourcesLocks.get(key);
			if (lock==null)
			{
				lock = new Object();
				resourcesLocks.put(key, lock);
			}
		}
		
		res = getResourceByType(request.getResourceType());
		if (res!=null)
		{
			res.setId(generateId()); 
			res.init(request);
			
			synchronized(lock)
			{
				res.update(this, request, parentResource);
			}
		}
		
		return res;
	}
	
	/**
	 * The resource must be non-null, since its key is read before any check. Nothing happens
	 * unless a host-less resource is registered under the key, and this applies even when the
	 * resource carries a host.
	 */
	public void releaseResource(Resource resource)
	{
		String key = resource.getKey();
		Object lock = null;
		
		synchronized(resourcesMapLock)
		{
			lock = resourcesLocks.get(key);
			if (lock==null)
			{
				lock = new Object();
				resourcesLocks.put(key, lock);
			}			
		}	
		
		synchronized(lock)
		{
			Resource r = getResourceByKey(key);
			if (r==null)
			{
				return;
			}
			
			Resource hr = getHostResourceByKey(resource.getHost(), key);
			if (resource.getHost()!=null)
			{
				if (hr!=null)
				{
					// A resource equal to the registered one is the registered entry itself and is
					// removed outright; otherwise only the portion it holds is handed back to the
					// registered resource.
					if (Resource.resourcesEqual(resource, hr))
					{
						removeResourceForHost(resource, resource.getHost());
					}
					else
					{
						hr.freeResourceValue(resource);
					}
				}			
			}
			else
			{
				if (Resource.resourcesEqual(resource, r))
				{
					removeResource(resource);
					
					// Children are released one by one; a failure is logged and does not stop the
					// rest.
					Resource[] childResources = resource.getAllChildResources();
					for (int i=0; i<childResources.length;i++)
					{
						try
						{
							childResources[i].release();
						}
						catch (Throwable t)
						{
							log.error("Failed to release resource " + (childResources[i]!=null?childResources[i].getKey():"NA"), t);
						}
					}
				}
				else
				{
					r.freeResourceValue(resource);
				}				
			}
		}
	}
	
	/**
	 * Returns null for a type with no registered request class, which here means anything other
	 * than "THREADS".
	 */
	public static ResourceRequest createDefaultResourceRequest(String type, String consumerType, String host)
	{
		String cls = (String)resourceRequestsTypes.get(type);
		
		ResourceRequest resourceRequest = null;
		
		if (cls!=null)
		{
			resourceRequest = (ResourceRequest)Configurator.createInstance(cls);
			if (resourceRequest!=null)
			{
				resourceRequest.setConsumerType(consumerType);
				resourceRequest.setHost(host);
			}
		}		
		
		return resourceRequest;
	}
	
	/**
	 * Ids run 1, 2, …, 1000000, then 0, 1, and so on, so they repeat after 1000001 calls. The
	 * counter is static but guarded by the instance monitor, which is enough while only the
	 * singleton calls this.
	 */
	protected synchronized String generateId()
	{
		if (counter >= 1000000)
		{
			counter = 0;
		}
		else
		{
			counter++;
		}
		
		return String.valueOf(counter);
	}
	
	public void dispose()
	{
		// The values are copied first because releaseResource removes entries from resources while
		// the loop runs. Each failure is logged so the remaining resources are still released.
		Iterator it = new ArrayList(resources.values()).iterator();
		Resource resource = null;
		while(it.hasNext())
		{
			resource = (Resource)it.next();
			
			try
			{
				releaseResource(resource);
			}
			catch (Throwable t)
			{
				log.error("Failed to release resource " + (resource!=null?resource.getKey():"NA"), t);
			}
		}
	}
	
	/**
	 * These getters hand out the live maps, and a reload replaces them with new ones.
	 */
	public HashMap getHostsResourceLimitations()
	{
		return hostsResourceLimitations;
	}

	public HashMap getResourceLimitations()
	{
		return resourceLimitations;
	}
	
	public HashMap getExtraResourceLimitations()
	{
		return extraResourceLimitations;
	}
	
	protected ResourceComparator 	resComp = new ResourceComparator();
	/**
	 * Returns the map's keys sorted case-insensitively, or an empty list for a null or empty map;
	 * the keys must be Strings.
	 */
	public List sortMap(HashMap map)
	{
		List list = null;

		if (map!=null && !map.isEmpty())
		{
			list = new ArrayList(map.keySet());

			Collections.sort(list, resComp);
		}
		else
		{
			list = new ArrayList();
		}
		
		return list;
	}	
	
	private static class ResourceComparator implements Comparator, Serializable
	{
		private static final long serialVersionUID = -1318203400299560763L;

		ResourceComparator()
		{
		}

		/**
		 * A null sorts before any string. Strings that differ only in case compare as equal, so
		 * "Host" and "host" keep their relative order after Collections.sort. A non-String
		 * argument throws ClassCastException.
		 */
		public int compare(Object o1, Object o2)
		{
			if (o1 == o2) return 0;

			if(o1 == null)
				return -1;
			if(o2 == null)
				return 1;

			String h1 = (String)o1;
			String h2 = (String)o2;
			
			return h1.toLowerCase().compareTo(h2.toLowerCase());
		}
	}	
	
}
