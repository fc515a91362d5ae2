/*
 * Keeps the computation monitoring settings: the health report job id and name, three time-rule
 * filter collections, the set of monitored object keys, computation verifiers and alert message
 * texts. The constructor reads the XML config file and the alert messages properties file, and
 * update rereads them when the config file's modification time differs from the last load. save
 * writes the job attributes, rules and monitored keys back to that XML file. Verifiers live one
 * per XML file in the verifiers directory, named by key; saving one also marks its key as
 * monitored, and getVerifierByKey checks an in-memory cache before reading the file.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.VerifierManager;

public class ComputationMonitorConfiguration {

	public static final String COMPUTATION_MONITOR_CONFIG_TAG = "ComputationMonitorConfig";
	public static final String HEALTH_REPORT_JOB_ID_ATT = "healthReportJobId";
	public static final String HEALTH_REPORT_JOB_NAME_ATT = "healthReportJobName";
	
	public static final String MONITORED_OBJECTS_TAG = "XPLGObjects";
	public static final String MONITORED_OBJECT_TAG = "XPLGObject";
	public static final String MONITORED_OBJECT_KEY_ATT = "key";
	
	
	public static final String COMPUTATION_MONITOR_CONFIG_FILE_PATH = 
		Configuration.ZALMERIO_ROOT_PATH + "conf/general/computationMonitoringConfig.xml";
	
	public static final String DASHBORAD_ALERTS_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/alerts/dashboard/";
	public static final String DASHBORAD_VERIFIERS_DIR = DASHBORAD_ALERTS_DIR + "verifiers/";
	public static final String DASHBOARD_ALERT_MESSAGES_FILE = DASHBORAD_ALERTS_DIR + "ComputationMonitorMessages.txt";
	
	protected static final Logger log = Logger.getLogger(ComputationMonitorConfiguration.class);
	
	/**
	 * Only changed through setActive; setConfiguration does not read it and save does not write
	 * it.
	 */
	protected boolean active = false;
	
	/**
	 * Modification times of the two files at their last successful load, compared to skip
	 * rereading unchanged files; 0 before any load.
	 */
	protected long lastFileUpdate;
	protected long lastMessageFileUpdate;

	/**
	 * Cache of verifiers keyed "type-id", filled only when addVerifier is called with keepInCache
	 * true, as loadAllVerifiers does.
	 */
	protected HashMap verifiers = new HashMap();

	/**
	 * Used as a set where each key maps to itself. Loading only adds keys, so keys persist across
	 * reloads until clearMonitoredApplications empties the map.
	 */
	protected HashMap monitoredKeys = new HashMap();
	
	protected JobStatus jobStatus = new JobStatus();
	
	/**
	 * Filled by name from the FilterCollection children in setConfiguration; each stays as it was
	 * when no matching collection is present.
	 */
	protected FilterCollection defaultExecutionTimeRule = null;
	protected FilterCollection executionTimeRule = null;
	protected FilterCollection displayTimeRule = null;

	protected String healthReportJobId;
	protected String healthReportJobName;
	
	protected Properties alertMessages;
	
	/**
	 * Default number of alerts to show; setConfiguration does not read it from the config file.
	 */
	protected int numOfAlertsToDisplay = 20;
	

	
	/**
	 * Constructor
	 */
	public ComputationMonitorConfiguration() {
		// Runs the disk loads immediately, so creating an instance reads whichever of the two
		// files exist.
		init();
	}

	public void addVerifier(ComputationVerifier verifier) {
		addVerifier(verifier, false);
	}

	public void addVerifier(ComputationVerifier verifier, boolean keepInCache) {
		if (verifier == null) {
			return;
		}
		String type = verifier.getXplgObjectType();
		String id = verifier.getXplgObjectId();
		// Cache key joins type and id with a hyphen, so type "app" and id "42" give "app-42".
		String key = type + "-" + id;
		
		if (keepInCache) {
			verifiers.put(key,verifier);
		}
		// The verifier is written to disk whether or not it is cached.
		saveVerifier(verifier);
	}
	
	public void addMonitoredKey(String key) {
		monitoredKeys.put(key,key);
	}
	
	public void save() {
		File f = new File(COMPUTATION_MONITOR_CONFIG_FILE_PATH);
		try {
			Document doc = XMLUtil.buildXml();
			// Any exception while building or writing is only logged, never rethrown to the
			// caller.
			Element e = getConfiguration(doc);
			doc.appendChild(e);
			XMLUtil.saveXml(doc, f);
		}
		catch (Exception e) {
			log.error("Failed to save health config",e);
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(COMPUTATION_MONITOR_CONFIG_TAG);
		// Null job values are left out, and loading then falls back to "healthMonitor" for the id
		// and an empty name.
		if (getHealthReportJobId() != null) {
			elem.setAttribute(HEALTH_REPORT_JOB_ID_ATT,getHealthReportJobId());
		}
		if (getHealthReportJobName() != null) {
			elem.setAttribute(HEALTH_REPORT_JOB_NAME_ATT,getHealthReportJobName());
		}
		updateFilterCollectionConfiguration(doc, elem);
		
		// Written even when empty, with one child per monitored key in HashMap iteration order.
		Element monObjsElem = doc.createElement(MONITORED_OBJECTS_TAG);
		Iterator it = monitoredKeys.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			Element e = doc.createElement(MONITORED_OBJECT_TAG);
			e.setAttribute(MONITORED_OBJECT_KEY_ATT,key);
			monObjsElem.appendChild(e);
		}
		elem.appendChild(monObjsElem);
		return elem;
	}
	
	/**
	 * Appends each non-null rule's element in a fixed order: default execution, execution, then
	 * display rule. Reloading tells them apart by their names, not by this order.
	 */
	public void updateFilterCollectionConfiguration(Document doc, Element elem) {
		Element e = null;
		if (defaultExecutionTimeRule != null) {
			e = defaultExecutionTimeRule.getConfiguration(doc);
			if (e != null) elem.appendChild(e);
		}
		
		if (executionTimeRule != null) {
			e = executionTimeRule.getConfiguration(doc);
			if (e != null) elem.appendChild(e);
		}
		
		if (displayTimeRule != null) {
			e = displayTimeRule.getConfiguration(doc);
			if (e != null) elem.appendChild(e);
		}
	}

	
	public ComputationVerifier getVerifierByKey(String key) {
		if (key == null) {
			return null;
		}
		
		// A cache miss reads the verifier file named after the key, and the loaded verifier is not
		// put into the cache, so each miss reads the file again.
		ComputationVerifier ver = (ComputationVerifier)verifiers.get(key);
		if (ver == null) {
			VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
			File f = new File(DASHBORAD_VERIFIERS_DIR,key + ".xml");
			ver = (ComputationVerifier)verMgr.getVerifierFromFile(f);
			if (ver != null) {
				// Type and id are restored by splitting at the first hyphen, so "app-my-id" gives
				// type "app" and id "my-id"; a key without a hyphen leaves them as the file set
				// them.
				int ind = key.indexOf("-");
				if (ind != -1) {
					ver.setXplgObjectType(key.substring(0,ind));
					ver.setXplgObjectId(key.substring(ind + 1));
				}
			}
		}
		return ver;
	}

	/**
	 * Searches only the cache, so verifiers that exist only on disk are not returned. An unmatched
	 * type gives an empty array and a null type gives null.
	 */
	public ComputationVerifier[] getVerifiersByType(String type) {
		if (type == null) {
			return null;
		}
		List list = new LinkedList();
		Iterator it = verifiers.values().iterator();
		ComputationVerifier v = null;
		String t = null;
		while (it.hasNext()) {
			v = (ComputationVerifier)it.next();
			t = v.getXplgObjectType();
			if (type.equals(t)) {
				list.add(v);
			}
		}
		
		return (ComputationVerifier[])list.toArray(new ComputationVerifier[list.size()]);
	}
	
	public void update() {
		File f = new File(COMPUTATION_MONITOR_CONFIG_FILE_PATH);
		if (!f.exists()) {
			return;
		}
		// Any difference in timestamp, including an older one, triggers a reload.
		if (lastFileUpdate == f.lastModified()) {
			return;
		}
		// Reread the data
		init();
	}
	
	/**
	 * Called again by update only when the config file changed, so a change to the messages file
	 * alone is not picked up through update.
	 */
	protected void init() {
		loadConfiguration();
		loadAlertMessagesFile();
	}
	
	public void loadConfiguration() {
		File f = new File(COMPUTATION_MONITOR_CONFIG_FILE_PATH);
		if (!f.exists()) {
			return;
		}
		try {
			// A parse failure is logged and lastFileUpdate stays as before, so the next update
			// tries again.
			Document doc = XMLUtil.parseXML(COMPUTATION_MONITOR_CONFIG_FILE_PATH);
			Element e = doc == null ? null : doc.getDocumentElement();
			if (e != null) { 
				setConfiguration(e); 
			}
			// Recorded even when the document had no root element.
			lastFileUpdate = f.lastModified();
		}
		catch (Exception e) {
			log.error("Failed to load configuration",e);
		}
	}
	
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		
		// Missing attributes get these defaults.
		setHealthReportJobId(XMLUtil.getAttribute(elem,HEALTH_REPORT_JOB_ID_ATT, "healthMonitor"));
		setHealthReportJobName(XMLUtil.getAttribute(elem,HEALTH_REPORT_JOB_NAME_ATT,""));
		
		List list = null;
		list = XMLUtil.getChildsElementsByTagName(elem, "FilterCollection");
		
		if (list != null) {
			for (int i=0; i < list.size(); i++) {
				Element filterElem = (Element)list.get(i);
				if (filterElem != null) {
					FilterCollection fc = new FilterCollection();
					// Dummy for configuration settings
					Indexing indexing = new Indexing() {
						// Identity mapping: each virtual index is returned as the record index and
						// the record is ignored.
						public int getRecordIndex(Record rec,int virtualIndex) { return virtualIndex; }
					};
					FilterManager fman = new FilterManager();
					fc.setConfiguration(filterElem,indexing,fman);
					
					// Names are matched exactly and case-sensitively, and a collection with any
					// other name is the execution time rule. The later of two matching collections wins.
					if (fc.getName().equals("default execution time rule")) {
						this.defaultExecutionTimeRule = fc;
					} else if (fc.getName().equals("default dispaly time rule")) {
						this.displayTimeRule = fc;
					} else {
						this.executionTimeRule = fc;
					}
				}
			}
		}
		
		// Now get the objects keys
		Element e = null;
		// Only the first monitored-objects element is read, and its keys are added to those
		// already held rather than replacing them.
		list = XMLUtil.getChildsElementsByTagName(elem, MONITORED_OBJECTS_TAG);
		if ((list != null) && !list.isEmpty()) {
			e = (Element)list.get(0);
			list = XMLUtil.getChildsElementsByTagName(e, MONITORED_OBJECT_TAG);
			// Filling each monitored key
			for (int i=0; ((list != null) && (i < list.size())); i++) {
				e = (Element)list.get(i);
				String key = e.getAttribute(MONITORED_OBJECT_KEY_ATT);
				if (key != null) {
					addMonitoredKey(key);
				}
			}
		}
	}
	
	public void saveVerifier(ComputationVerifier compVerifier) {
		if (compVerifier == null) {
			return;
		}
		
		// The file name comes from getKey. A missing parent directory is created, and if that
		// fails the save stops after logging an error.
		File f = new File(DASHBORAD_VERIFIERS_DIR,compVerifier.getKey() + ".xml");
		if (!f.getParentFile().exists() && !f.getParentFile().mkdirs()) {
			log.error("Failed to save computation verifier " + compVerifier.getKey());
			return;
		}
		
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		try {
			// A failure here is logged, and the key is still added to the monitored keys below.
			verMgr.addVerifier(compVerifier,f.getAbsolutePath());
		}
		catch (Exception e) {
			log.error("Failed to save computation verifier " + compVerifier.getKey(),e);
		}
		
		addMonitoredKey(compVerifier.getKey());
	}
	
	/**
	 * Load all verifiers from config dir
	 */
	protected void loadAllVerifiers() {
		// Reads every .xml file in the verifiers directory; listFiles returns null when the
		// directory is missing, and then nothing is loaded. Each verifier found goes through
		// addVerifier with caching, which also saves it back to its file and marks its key as
		// monitored.
		File verDir = new File(DASHBORAD_VERIFIERS_DIR);
		File[] files = verDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});
		
		SiteManagment siteMgmt = SiteManagment.getInstance();
		VerifierManager verMgr = siteMgmt.getVerifierManager();
				
		if (files != null) {
			for (int i=0; i < files.length; i++) {
				ComputationVerifier compVerifier = (ComputationVerifier)verMgr.getVerifierFromFile(files[i]);
				if (compVerifier != null) {
					addVerifier(compVerifier,true);
				}
			}
			
		}
		
	}
	
	public void loadAlertMessagesFile() {
		File f = new File(DASHBOARD_ALERT_MESSAGES_FILE);
		if (!f.exists()) {
			return;
		}
		// Skips rereading when the messages file is unchanged since the last successful load.
		if (lastMessageFileUpdate == f.lastModified()) {
			return;
		}
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			this.alertMessages = new Properties();
			alertMessages.load(fis);
			lastMessageFileUpdate = f.lastModified();
		}
		catch (Exception e) {
			log.error("Failed to load alert messages", e);
		}
		finally {
			if (fis != null) {
				// The stream is closed whether or not loading succeeded, and close errors are
				// ignored.
				try { fis.close(); } catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Returns a clone of the first DateFilter in the display rule, so callers can change it
	 * without altering the configuration; null when there is no rule or no DateFilter.
	 */
	public DateFilter getDisplayDateFilter() {
		DateFilter df = null;
		
		if (this.displayTimeRule != null) {
			List filters = this.displayTimeRule.getByName("DateFilter");
			if ((filters != null) && (filters.size() > 0)) {
				df = (DateFilter)filters.get(0);
				return (DateFilter)df.clone();
			}
		}
		
		return null;
	}

	
	/**
	 * Same lookup against the execution time rule; the default execution time rule is not
	 * consulted.
	 */
	public DateFilter getExecutionDateFilter() {
		DateFilter df = null;
		
		if (this.executionTimeRule != null) {
			List filters = this.executionTimeRule.getByName("DateFilter");
			if ((filters != null) && (filters.size() > 0)) {
				df = (DateFilter)filters.get(0);
				return (DateFilter)df.clone();
			}
		}
		
		return null;
	}
	
	public boolean isMonitored(String key) {
		return monitoredKeys.containsKey(key);
	}
	
	/**
	 * Clear monitored applications
	 */
	public void clearMonitoredApplications() {
		monitoredKeys.clear();
	}
	
	/**
	 * @return true if monitoring is on
	 */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public JobStatus getJobStatus() {
		return jobStatus;
	}

	
	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}
	
	public FilterCollection getDefaultExecutionTimeRule() {
		return defaultExecutionTimeRule;
	}
	
	public void setDefaultExecutionTimeRule(FilterCollection defaultExecutionTimeRule) {
		this.defaultExecutionTimeRule = defaultExecutionTimeRule;
	}
	
	public FilterCollection getExecutionTimeRule() {
		return executionTimeRule;
	}
	
	public void setExecutionTimeRule(FilterCollection executionTimeRule) {
		this.executionTimeRule = executionTimeRule;
	}
	
	public FilterCollection getDisplayTimeRule() {
		return displayTimeRule;
	}
	
	public void setDisplayTimeRule(FilterCollection displayTimeRule) {
		this.displayTimeRule = displayTimeRule;
	}
	
	
	/**
	 * Returns the live map, so changes made by callers affect what save writes.
	 */
	public HashMap getMonitoredKeys() {
		return monitoredKeys;
	}

	
	public Properties getAlertMessages() {
		return alertMessages;
	}
	
	public void setAlertMessages(Properties alertMessages) {
		this.alertMessages = alertMessages;
	}
	
	public int getNumOfAlertsToDisplay() {
		return numOfAlertsToDisplay;
	}
	
	public void setNumOfAlertsToDisplay(int numOfAlertsToDisplay) {
		this.numOfAlertsToDisplay = numOfAlertsToDisplay;
	}
	
	public String getHealthReportJobId() {
		return healthReportJobId;
	}
	
	public void setHealthReportJobId(String healthReportJobId) {
		this.healthReportJobId = healthReportJobId;
	}
	
	public String getHealthReportJobName() {
		return healthReportJobName;
	}
	
	public void setHealthReportJobName(String healthReportJobName) {
		this.healthReportJobName = healthReportJobName;
	}
	
}
