/*
 * Holds the jobs configuration as one lazily created shared instance. init reads the system XML
 * file and then the user one, merging the host configurations of each into hostsConfigMap keyed by
 * host, so user entries replace system entries for the same host; system entries are also kept
 * apart so they can be restored. It then copies the known job properties and works out maxJobs
 * from the thread limits. save writes only the non-system host entries back to the user file.
 * getHostConfiguration looks a host up by name, then by host type, then under "default", while the
 * thread limit getters read the property manager again on every call.
 */
package zalmerio.eye.jobs.config;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class ZalmeRioJobsConfiguration
{
	protected Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Property keys for the worker thread limits; jobsPropKeys lists all four of them.
	 */
	public static final String MAX_THREAD_PER_CPU_PROPERTY = "jobs.workers.maxThreadsPerCpu";
	public static final String MAX_THREAD_TOTAL_PROPERTY = "jobs.workers.maxThreadsTotal";
	public static final String USER_THREAD_PROPERTY = "jobs.workers.userThreads"; 
	public static final String NEW_USER_THREAD_PROPERTY = "jobs.workers.newUserThreadsTotal"; 
	
	/**
	 * The root element of the jobs configuration
	 */
	public static final String JOBS_CONFIG_ELE = "JobsConfig";
	
	/**
	 * Signifies that this element contains the hosts configurations
	 */
	public static final String JOBS_HOSTS_CONFIG_ELE = "JobsHostsConfig";
	
	/**
	 * Both paths are built by appending to the root path, and save always writes to the user file.
	 */
	public static final String SYSTEM_JOBS_CONFIG_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/systemJobsConfiguration.xml";
	public static final String USER_JOBS_CONFIG_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/userJobsConfiguration.xml";
	
	/**
	 * The list of all the jobs related properties, can be used to dynamically load properties
	 */
	public static final String[] jobsPropKeys = { 	MAX_THREAD_PER_CPU_PROPERTY, MAX_THREAD_TOTAL_PROPERTY, 
													USER_THREAD_PROPERTY, NEW_USER_THREAD_PROPERTY };

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile ZalmeRioJobsConfiguration current = null;

	/**
	 * Stays -1 until updateMaxJobs runs during init.
	 */
	protected int maxJobs = -1;
	
	// hosts configuration
	protected HashMap hostsConfigMap = new HashMap();
	/**
	 * System-level host entries only; removeJobsHostConfig falls back to these.
	 */
	protected HashMap systemHostsConfigMap = new HashMap();
	
	/**
	 * Filled only by loadProperties, and only with keys from jobsPropKeys that have a value.
	 */
	protected Properties jobsProp = new Properties();
	
	// watchers of the configuration files
	protected FileWatcher systemFileWatcher = new FileWatcher(SYSTEM_JOBS_CONFIG_FILE);
	protected FileWatcher userFileWatcher = new FileWatcher(USER_JOBS_CONFIG_FILE);
	
	public static ZalmeRioJobsConfiguration getInstance()
	{

		// initialize the current
		if (current == null)
		{
			synchronized (ZalmeRioJobsConfiguration.class)
			{
				if (current == null)
				{
					// init runs before the instance is assigned, so other threads never see a
					// half-loaded configuration.
					ZalmeRioJobsConfiguration instance = new ZalmeRioJobsConfiguration();
					instance.init();
					current = instance;
				}
			}
		}
	
		return current;
	}
	
	public void init()
	{
		this.load();
		
		this.loadProperties();
		
		this.updateMaxJobs();
	}

	protected void updateMaxJobs()
	{
		// A positive total wins; otherwise the limit is processors times threads per CPU, so with
		// the total unset (-1) and 8 processors at the default 4 per CPU it is 32, and 1.5 per CPU
		// gives 12.
		int maxJobs = this.getMaxThreadsTotal();
		
		if (maxJobs <= 0)
		{
			int processors = Runtime.getRuntime().availableProcessors();
			
			maxJobs = (int) (processors*this.getMaxThreadsPerCPU());
		}
		
		this.maxJobs = maxJobs;
	}
	
	protected void loadProperties()
	{
		PropertyManager mgr = Configuration.getInstance().getPropertiesManager();
		
		// Without a property manager, jobsProp stays empty.
		if (mgr == null)
			return;
		
		for (int i=0; i<jobsPropKeys.length; i++)
		{
			String key = jobsPropKeys[i];
			
			String value = mgr.getProperty(key);
			
			if (value != null)
			{
				jobsProp.setProperty(key, value);
			}
		}
	}
	
	/**
	 * Loads the configuration from the configuration file(s).
	 */
	protected void load()
	{	
		File f = null;
		Document doc = null;
		Element elem = null;
				
			/*********************************************************
			 * Load the System Configuration
			 *********************************************************/
			f = new File(SYSTEM_JOBS_CONFIG_FILE);
			// A missing system file is skipped silently, and a parse failure is logged; in both
			// cases the user file is still loaded.
			try
			{
				if (f.exists())
				{
					doc = zalmerio.eye.util.XMLUtil.parseXML(f.getAbsolutePath());
	
					elem = doc.getDocumentElement();
	
					if (elem != null)
						setConfiguration(elem);
				}
			}
			catch (Exception e)
			{
				log.error("Failed to load resource manager's system configuration from " + f.getName(), e);
			}	
			
			/*********************************************************
			 * Load the User Configuration
			 *********************************************************/
			f = new File(USER_JOBS_CONFIG_FILE);
						
			// The user file is read second, so its host entries overwrite system entries for the
			// same host.
			if (f.exists())
			{
				try
				{
					doc = zalmerio.eye.util.XMLUtil.parseXML(f.getAbsolutePath());
	
					elem = doc.getDocumentElement();
	
					if (elem != null)
						setConfiguration(elem);
				}
				catch (Exception e)
				{
					log.error("Failed to load resource manager's configuration from " + f.getName(), e);
				}
			}		
	}

	protected void setConfiguration(Element elem)
	{
		if (elem == null)
			return;

		// Same tag as JOBS_HOSTS_CONFIG_ELE; each JobsHostConfig child below it becomes one host
		// configuration.
		Element hostsElem = XMLUtil.getFirstElementByTagName(elem, "JobsHostsConfig");
		
		if (hostsElem != null)
		{
			List list = XMLUtil.getElementsByTagName(hostsElem, "JobsHostConfig");
			
			if (list != null)
			{
				for (int i=0; i<list.size(); i++)
				{
					Element e = (Element)list.get(i);
					
					ZalmeRioJobsHostConfiguration hostConfig = new ZalmeRioJobsHostConfiguration();
					hostConfig.setConfiguration(e);
					
					this.addJobsHostConfig(hostConfig);
				}
			}
		}
	}
	
	public void addJobsHostConfig(ZalmeRioJobsHostConfiguration config)
	{
		// Entries without a host are ignored, because the host is the map key.
		if (config == null || config.getHost() == null)
			return;
		
		// Any earlier entry for the same host is replaced.
		hostsConfigMap.put(config.getHost(), config);
		
		if (config.isSystem())
		{
			this.systemHostsConfigMap.put(config.getHost(), config);
		}
	}
	
	public void removeJobsHostConfig(String host)
	{
		// A host that had only a user entry is gone after this; one with a system entry gets it
		// back.
		hostsConfigMap.remove(host);
		
		// fall back to the system configuration of the host, if there is one
		if (systemHostsConfigMap.containsKey(host))
		{
			hostsConfigMap.put(host, systemHostsConfigMap.get(host));
		}
	}
	
	public boolean save()
	{
		try
		{
			// The whole user file is rebuilt from memory, so entries added or removed since
			// loading are reflected there.
			Document doc = XMLUtil.buildXml();
			
			Element elem = this.getConfiguration(doc);
			
			doc.appendChild(elem);
			
			XMLUtil.saveXml(doc, new File(USER_JOBS_CONFIG_FILE));
			
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			// Any failure while building or writing the XML gives false after the stack trace is
			// printed.
			return false;
		}
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(JOBS_CONFIG_ELE);

		Element e = doc.createElement(JOBS_HOSTS_CONFIG_ELE);
		
		// loop over hosts configuration
		for (Iterator iterator = hostsConfigMap.values().iterator(); iterator.hasNext();)
		{
			ZalmeRioJobsHostConfiguration hostConfig = (ZalmeRioJobsHostConfiguration) iterator.next();
			
			// System entries are left out, because they come from the system file at load time.
			if (!hostConfig.isSystem()) // only save user configuration
			{
				Element hostElem = hostConfig.getConfiguration(doc);
				
				if (hostElem != null)
				{					
					e.appendChild(hostElem);
				}
			}
			
			elem.appendChild(e);
		}
		
		return elem;
	}

	public int getMaxJobs()
	{
		return maxJobs;
	}

	public void setMaxJobs(int maxJobs)
	{
		this.maxJobs = maxJobs;
	}

	public HashMap getHostsConfigMap()
	{
		return hostsConfigMap;
	}

	public void setHostsConfigMap(HashMap hostsConfigMap)
	{
		this.hostsConfigMap = hostsConfigMap;
	}

	public ZalmeRioJobsHostConfiguration getHostConfiguration(String host)
	{
		// A null or empty host is looked up as "localhost".
		if (host == null || host.length() == 0)
			host = "localhost";
		
		ZalmeRioJobsHostConfiguration hostConfiguration = (ZalmeRioJobsHostConfiguration) this.hostsConfigMap.get(host);
		
		// fall back to the configuration of the host type, then to the default one
		if (hostConfiguration == null)
		{
			HostInfo info = HostsManager.getInstance().getHostInfo(host);
			
			// A host type of "na" is treated as unknown, so the lookup goes straight to "default".
			if (info != null && !info.getType().equals("na"))
			{
				String type = info.getType();
				
				hostConfiguration = (ZalmeRioJobsHostConfiguration) this.hostsConfigMap.get(type);
			}
			
			if (hostConfiguration == null)
			{
				// This can still give null when there is no "default" entry.
				hostConfiguration = (ZalmeRioJobsHostConfiguration) this.hostsConfigMap.get("default");
			}
		}
		
		return hostConfiguration;
	}
	
	public double getMaxThreadsPerCPU()
	{
		// Each getter reads the property again on every call, so a changed property takes effect
		// here without calling init again; the defaults are 4 threads per CPU, no total (-1), 5
		// user threads and 2 new user threads.
		return Configuration.getInstance().getPropertiesManager().getPropertyAsDouble(MAX_THREAD_PER_CPU_PROPERTY, 4);
	}
	
	public int getMaxThreadsTotal()
	{
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt(MAX_THREAD_TOTAL_PROPERTY, -1);
	}
	
	public int getUserThreads()
	{
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt(USER_THREAD_PROPERTY, 5);
	}
	
	public int getNewUserThreads()
	{
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt(NEW_USER_THREAD_PROPERTY, 2);
	}
}
