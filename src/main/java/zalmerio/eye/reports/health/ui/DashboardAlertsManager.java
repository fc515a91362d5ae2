/*
 * Manages the health dashboard's alert rules and the alert snapshots they produce. Each object's
 * rules live in an XML file named by its "Type-Id" key, and a separate global verifier is held in
 * memory and persisted only while it has internal verifiers. Reading a verifier by key merges
 * cloned, external-flagged copies of rules from parent modules, hosts, metadata and the global
 * verifier into it; before saving, addVerifier strips enabled external copies so only
 * object-specific rules are written. Fired alerts are stored under one folder per computation
 * execution and verifier key, as a properties file plus serialized results, and are read back by
 * getRecentAlerts and getHealthViewResult and pruned by deleteOldAlerts. A lazily created
 * singleton whose constructor loads the global verifier, rewrites all object verifier files and
 * loads the messages file.
 */
package zalmerio.eye.reports.health.ui;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.TopComputationResult;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorRuleResult;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifier;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifierResult;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.computation.conf.monitoring.rules.DefaultThresholdRuleResult;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;

public class DashboardAlertsManager {

	private static final Logger log = Logger.getLogger(DashboardAlertsManager.class);
	
	/**
	 * Verifier XML files live under this root, while fired alert snapshots go under
	 * DASHBOARD_ALERTS_FOLDER, which is based on the verifier temp directory instead.
	 */
	public static final String DASHBORAD_ALERTS_DIR = Configuration.ZALMERIO_ROOT_PATH+"conf/alerts/dashboard/";
	
	public static final String DASHBORAD_VERIFIERS_DIR = DASHBORAD_ALERTS_DIR+"verifiers/";
	
	public static final String DASHBOARD_ALERT_MESSAGES_FILE = DASHBORAD_ALERTS_DIR+"ComputationMonitorMessages.txt";
	
	public static final String DASHBOARD_GLOBAL_VERIFIER_TYPE = "Global";
	
	public static final String DASHBOARD_GLOBAL_VERIFIER_ID = "dashboardGlobalVerifier";
	
	/**
	 * Resolves to "Global-dashboardGlobalVerifier", the same Type-Id form as object keys, so the
	 * file name is the key plus ".xml" and the object-verifier loaders must filter it out by name.
	 */
	public static final String DASHBOARD_GLOBAL_VERIFIER_KEY =  DASHBOARD_GLOBAL_VERIFIER_TYPE+
		"-"+DASHBOARD_GLOBAL_VERIFIER_ID;
	
	public static final String DASHBOARD_GLOBAL_VERIFIER_FILE_NAME = DASHBOARD_GLOBAL_VERIFIER_KEY+".xml";
	
	public static final String DASHBOARD_GLOBAL_VERIFIER_PATH = DASHBORAD_VERIFIERS_DIR+DASHBOARD_GLOBAL_VERIFIER_FILE_NAME;
	
	public static final String DASHBOARD_ALERT_SUBJECT = "subject";
	
	public static final String DASHBOARD_ALERT_BODY = "body";
	
	public static final String DASHBOARD_ALERT_BODY_GLOBAL = "bodyGlobal";
	
	public static final String DASHBOARD_ALERT_URL = "url";
	
	public static final String DASHBOARD_ALERT_LINK_TO_ZALMERIO = "linkToZalmerio";
	
	/**
	 * Created on first getInstance call and never replaced afterwards.
	 */
	private static DashboardAlertsManager current = null;
	
	public static final String DASHBOARD_ALERTS_FOLDER = VerifierManager.VERIFIERS_TEMP_DIR+"dashboard/alerts/";
	
	public static final String DASHBOARD_ALERT_PROPERTIES_FILE_NAME = "alertProperties.properties";
	
	/**
	 * Read once when the class is initialised, so a changed dashboard.maxAlerts value only takes
	 * effect after a restart; the same holds for MAX_PROBLEMS_IN_EMAIL.
	 */
	public static final int MAX_ALERTS_TO_KEEP = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.maxAlerts", 500);

	public static final int MAX_PROBLEMS_IN_EMAIL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.maxProblemsInEmail", 50);
	
	/**
	 * Master copy of the global rules; getGlobalVerifier hands out clones, so edits reach this
	 * field only through setGlobalVerifier and are persisted only by saveGlobalVerifier.
	 */
	protected MultiComputationVerifier globalVerifier;
	
	protected Properties alertMessages;
	
	/**
	 * Modification time of the messages file at the last successful load; it starts at 0, so the
	 * first call reads any existing file.
	 */
	protected long lastMessageFileUpdate;
	
	/**
	 * Loading the object verifiers also rewrites every valid file through addVerifier, so
	 * construction can change files on disk.
	 */
	private DashboardAlertsManager() {
		loadGlobalVerifier();
		loadAllObjectVerifiers();
		loadAlertMessagesFile();
	}
	
	/**
	 * Synchronized only for creation; the instance methods share globalVerifier and alertMessages
	 * without locking.
	 */
	public static synchronized DashboardAlertsManager getInstance() {
		if (current == null) {
			current = new DashboardAlertsManager();
		}
		
		return current;
	}
	
	/**
	 * The file is expected to hold a root element with a child Verifier element; Configurator
	 * builds the instance from that element and setConfiguration then applies it. On any failure
	 * the previous globalVerifier is kept, which is null on first load.
	 */
	protected void loadGlobalVerifier() {
		File f = new File(DASHBOARD_GLOBAL_VERIFIER_PATH);
		if (!f.exists()) {
			// A default is built only when none is held, so a reload after the file is deleted
			// keeps the in-memory rules.
			if (globalVerifier == null) {
				globalVerifier = new MultiComputationVerifier();
				globalVerifier.setId(DASHBOARD_GLOBAL_VERIFIER_ID);
				globalVerifier.setName("Global Computaion Verifier");
				globalVerifier.setXplgObjectId(DASHBOARD_GLOBAL_VERIFIER_ID);
				globalVerifier.setXplgObjectType(DASHBOARD_GLOBAL_VERIFIER_TYPE);
			}
			return;
		}
		
		try {
			Document doc = XMLUtil.parseXML(DASHBOARD_GLOBAL_VERIFIER_PATH);
			Element e = doc == null ? null : doc.getDocumentElement();
			if (e != null) {
				Element globalVerifierElem = XMLUtil.getElementByTagName(e, "Verifier");
				if (globalVerifierElem != null) {
					globalVerifier = (MultiComputationVerifier)Configurator.createInstance(globalVerifierElem);
					if (globalVerifier != null) {
						globalVerifier.setConfiguration(globalVerifierElem);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to load health global verifier", e);
		}
	}
	
	/**
	 * Must be called after setGlobalVerifier for changes to survive a restart.
	 */
	public void saveGlobalVerifier() {
		File f = new File(DASHBOARD_GLOBAL_VERIFIER_PATH);
		if ((f.getParentFile() != null) && (!f.getParentFile().exists()) && (!f.getParentFile().mkdirs())) {
			log.error("Failed to save health global verifier");
		}
		// An empty global verifier is represented by an absent file, which loadGlobalVerifier
		// turns back into a default one.
		if (globalVerifier.hasInternalVerifiers()) {
			try {
				Document doc = XMLUtil.buildXml();
				Element elem = XMLUtil.createZalmerioElement(doc);
				Element e = globalVerifier.getConfiguration(doc);
				elem.appendChild(e);
				doc.appendChild(elem);
				XMLUtil.saveXml(doc, f);
			} catch (Exception e) {
				log.error("Failed to save health global verifier", e);
			}
		} else {
			if (f.exists()) {
				if (!f.delete()) {
					log.error("Failed to delete empty global verifier file "+f);
				}
			}
		}
	}
	
	/**
	 * Any clone failure yields null, which addGlobalVerifierAlerts treats as having no global
	 * rules to merge.
	 */
	public MultiComputationVerifier getGlobalVerifier() {
		try {
			return (MultiComputationVerifier)globalVerifier.clone();
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setGlobalVerifier(MultiComputationVerifier globalVerifier) {
		this.globalVerifier = globalVerifier;
	}
	
	/**
	 * Strips the enabled inherited rules so only object-specific ones are saved. Example: internal
	 * [A external enabled, B local, C external disabled] saves [B, C]. Keeping C matters because
	 * addExternalVerifierAlerts skips any id already present, so the stored disabled copy blocks
	 * the enabled inherited one from being merged again.
	 */
	public boolean addVerifier(MultiComputationVerifier objectVerifier) {
		if (objectVerifier == null) {
			return false;
		}
		// Nothing object-specific would remain, so no file is written and false is returned.
		if (objectVerifier.hasOnlyExternalVerifiers() && objectVerifier.hasOnlyEnabledVerifiers()) {
			return false;
		}
		List internalVerifiers = objectVerifier.getInternalVerifiers();
		ComputationVerifier internalVerifier = null;
		// Walks backwards so removing index i does not shift the entries still to be visited.
		for (int i = (internalVerifiers.size() - 1); i >= 0; i--) {
			internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
			if (internalVerifier.isExternal() && internalVerifier.isEnabled()) {
				internalVerifiers.remove(i);
			}
		}
		
		return saveVerifier(objectVerifier);
	}
	
	/**
	 * Writing is delegated to the site VerifierManager with the absolute target path; false means
	 * the directory could not be created or the manager threw.
	 */
	public boolean saveVerifier(MultiComputationVerifier objectVerifier) {
		if (objectVerifier == null) {
			return false;
		}
		
		File f = new File(DASHBORAD_VERIFIERS_DIR, objectVerifier.getKey()+".xml");
		if (!f.getParentFile().exists()) {
			if (!f.getParentFile().mkdirs()) {
				log.error("Failed to save computation verifier "+objectVerifier.getKey());
				return false;
			}
		}
		
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		try {
			verMgr.addVerifier(objectVerifier, f.getAbsolutePath());
			
			return true;
		} catch (Exception e) {
			log.error("Failed to save computation verifier "+objectVerifier.getKey(), e);
			return false;
		}
	}
	
	/**
	 * Looks the key up raw, with no merged rules and no default creation, so only a key that has a
	 * readable file can be removed.
	 */
	public boolean removeVerifier(String key) {
		MultiComputationVerifier objectVerifier = getVerifierByKey(key, false, false);
		if (objectVerifier != null) {
			return removeVerifier(objectVerifier);
		}
		
		return false;
	}
	
	public boolean removeVerifier(MultiComputationVerifier objectVerifier) {
		if (objectVerifier == null) {
			return false;
		}
		
		return deleteVerifier(objectVerifier);
	}
	
	/**
	 * False both when no file exists for the key and when the delete fails; only the XML file is
	 * touched.
	 */
	protected boolean deleteVerifier(MultiComputationVerifier objectVerifier) {
		File verDir = new File(DASHBORAD_VERIFIERS_DIR);
		File verFile = new File(verDir, objectVerifier.getKey()+".xml");
		if (verFile.exists()) {
			if (!verFile.delete()) {
				log.error("Failed to delete computaion verifier file "+objectVerifier.getName());
				return false;
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * A missing directory makes listFiles return null and nothing is loaded; files whose content
	 * the manager cannot read are left in place.
	 */
	protected void loadAllObjectVerifiers() {
		File verDir = new File(DASHBORAD_VERIFIERS_DIR);
		File[] files = verDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if ((name.endsWith(".xml")) && (!name.equals(DASHBOARD_GLOBAL_VERIFIER_FILE_NAME))) {	//Do not load global verifier
					return true;
				}
				
				return false;
			}
		});
		if (files != null) {
			SiteManagment siteMgmt = SiteManagment.getInstance();
			VerifierManager verMgr = siteMgmt.getVerifierManager();
			Verifier ver = null;
			for (int i = 0; i < files.length; i++) {
				ver = verMgr.getVerifierFromFile(files[i]);
				if (ver != null) {
					// Each valid verifier is re-saved through addVerifier; one holding only
					// enabled external rules is not rewritten and its file stays as it was.
					if (ver instanceof MultiComputationVerifier) {
						MultiComputationVerifier objectVerifier = (MultiComputationVerifier)ver;
						addVerifier(objectVerifier);
					} else {
						//Delete the file of the old format verifier
						if (!files[i].delete()) {
							log.error("Failed to delete old computaion verifier file "+ver.getName());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns a map from Type-Id key to the verifier as stored on disk, without merged rules;
	 * directories and the global file are excluded, and unreadable files are simply omitted.
	 */
	public HashMap getAllVerifiers() {
		HashMap allVerifiers = new HashMap(); 
		File verifiersDir = new File(DASHBORAD_VERIFIERS_DIR);
		File[] verifiersFiles = verifiersDir.listFiles( new FileFilter() {
			public boolean accept(File pathname) {
				if ((pathname.isFile()) && (pathname.getName().endsWith(".xml")) && 
						(!pathname.getName().equals(DASHBOARD_GLOBAL_VERIFIER_FILE_NAME))) {	//Do not load global verifier
					return true;
				}
				return false;
			}
		});
		if (verifiersFiles != null) {
			File verifierFile = null;
			String fileName = null, key = null;
			MultiComputationVerifier verifier = null;
			for (int i = 0; i < verifiersFiles.length; i++) {
				verifierFile = verifiersFiles[i];
				fileName = verifierFile.getName();
				// The key is the file name up to ".xml", e.g. "Log-app1.xml" gives "Log-app1".
				int index = fileName.indexOf(".xml");
				if (index != -1) {
					key = fileName.substring(0, index);
					verifier = getVerifierByKey(key, false, false);
					if (verifier != null) {
						allVerifiers.put(key, verifier);
					}
				}
			}
		} else {
			return allVerifiers;
		}
		
		return allVerifiers;
	}
	
	/**
	 * Get multi verifier for object, will read it from file and add to it the alerts of the external multi verifiers
	 * @param key
	 * @return
	 */
	public MultiComputationVerifier getVerifierByKey(String key){
		return getVerifierByKey(key, true);
	}
	
	public MultiComputationVerifier getVerifierByKey(String key, boolean addExternalVerifiersAlerts) {
		return getVerifierByKey(key, addExternalVerifiersAlerts, true);
	}
	
	/**
	 * Every call reads the file afresh, so callers get independent objects and changes are shared
	 * only after saveVerifier.
	 */
	public MultiComputationVerifier getVerifierByKey(String key, boolean addExternalVerifiersAlerts, boolean createIfNull) {
		// "-" is rejected because it would split into an empty type and an empty id.
		if ((key == null) || (key.equals("-"))) {
			return null;
		}
		
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		File f = new File(DASHBORAD_VERIFIERS_DIR, key+".xml");
		MultiComputationVerifier objectVerifier = (MultiComputationVerifier)verMgr.getVerifierFromFile(f);
		if ((objectVerifier == null) && (createIfNull)) {
			objectVerifier = new MultiComputationVerifier();
			// Splits at the first dash, e.g. "Log-web^access" gives type "Log" and id
			// "web^access"; a key with no dash leaves type and id unset.
			int ind = key.indexOf("-");
			if (ind != -1) {
				objectVerifier.setXplgObjectType(key.substring(0, ind));
				objectVerifier.setXplgObjectId(key.substring(ind+1));
			}
		}
		// The merge only adds copies to this fresh object; nothing is written back to disk here.
		if ((objectVerifier != null) && (addExternalVerifiersAlerts)) {
			addExternalVerifiersAlerts(objectVerifier);
		}
		
		return objectVerifier;
	}
	
	/**
	 * Copy all alerts from the multi verifiers (module, host, metaData, global) to the given object verifier
	 * @param objectVerifier
	 */
	protected void addExternalVerifiersAlerts(MultiComputationVerifier objectVerifier) {
		// Merge order sets precedence because ids already present are skipped: the object's own
		// rules win, then module ancestors from nearest up, then hosts (Log only), then metadata,
		// then global. Host objects and any other type receive only global rules.
		if ((objectVerifier.getXplgObjectType().equals("Log")) || (objectVerifier.getXplgObjectType().equals("Module"))) {
			addModulesVerifierAlerts(objectVerifier);
		} 
		if ((objectVerifier.getXplgObjectType().equals("Log"))) {
			addHostVerifierAlerts(objectVerifier);
		}
		if ((objectVerifier.getXplgObjectType().equals("Log")) || (objectVerifier.getXplgObjectType().equals("Module")) ||
				(objectVerifier.getXplgObjectType().equals("MetaData"))) {
			addApplicationsVerifierAlerts(objectVerifier);
		} 
		
		addGlobalVerifierAlerts(objectVerifier);
	}
	
	/**
	 * Uses the part of the id after the first "^" as the module member id, e.g. "x^m1" gives "m1";
	 * when no member exists no module rules are merged.
	 */
	protected void addModulesVerifierAlerts(MultiComputationVerifier objectVerifier) {
		String id = objectVerifier.getXplgObjectId();
		int index = id.indexOf("^");
		if (index > -1) {
			id = id.substring(index + 1);
		}
		ModuleMember member = null;
		try {
			member = SiteManagment.getInstance().getModuleMember(id);
		} catch (Exception e) {
			log.error("Failed to get module member of "+id, e);
			return;
		}
		
		try {
			if (member != null) {
				Module parentModule = SiteManagment.getInstance().getParentModule(id);
				MultiComputationVerifier parentModuleVerifier = null;
				String key = null;
				// Walks up the parent chain until getParentModule returns null, merging each
				// ancestor in turn.
				while (parentModule != null) {
					key = "Module-"+parentModule.getId();
					// The one-argument lookup merges the ancestor's own inherited rules first, so
					// a grandparent's rule arrives with its source already set to the grandparent
					// and keeps it.
					parentModuleVerifier = getVerifierByKey(key);
					if (parentModuleVerifier != null) {
						addExternalVerifierAlerts(objectVerifier, parentModuleVerifier);
					}
					
					parentModule = SiteManagment.getInstance().getParentModule(parentModule.getId());
				}
			}
		} catch (Exception e) {
			log.error("Failed to get parent module of "+member.getId(), e);
			return;
		}
	}
	
	/**
	 * Merges rules from every metadata entry linked to the object, looked up by its type and the
	 * id after the first "^".
	 */
	protected void addApplicationsVerifierAlerts(MultiComputationVerifier objectVerifier) {
		String id = objectVerifier.getXplgObjectId();
		int index = id.indexOf("^");
		if (index > -1) {
			id = id.substring(index + 1);
		}
		Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObject(objectVerifier.getXplgObjectType(), id);
		if ((metaDatas != null) && (metaDatas.size() > 0)) {
			Iterator it = metaDatas.iterator();
			MetaData metaData = null;
			MultiComputationVerifier metaDataVerifier = null;
			String key = null;
			while (it.hasNext()) {
				metaData = (MetaData)it.next();
				key = "MetaData-"+metaData.getId();
				// Each "MetaData-<id>" verifier is itself read with its own inherited rules before
				// being merged.
				metaDataVerifier = getVerifierByKey(key);
				if (metaDataVerifier != null) {
					addExternalVerifierAlerts(objectVerifier, metaDataVerifier);
				}
			}
		}
	}
	
	protected void addHostVerifierAlerts(MultiComputationVerifier objectVerifier) {
		String id = objectVerifier.getXplgObjectId();
		int index = id.indexOf("^");
		if (index > -1) {
			id = id.substring(index + 1);
		}
		// Only the single log id is passed, so the set holds the hosts linked to that log.
		Set hosts = HostsManager.getInstance().getHostsByLogs(new String[] {id}, false);
		if ((hosts != null) && (hosts.size() > 0)) {
			Iterator it = hosts.iterator();
			HostInfo host = null;
			MultiComputationVerifier hostVerifier = null;
			String key = null;
			while (it.hasNext()) {
				host = (HostInfo)it.next();
				// Host verifier keys use the host name, e.g. "Host-srv1".
				key = "Host-"+host.getHost();
				hostVerifier = getVerifierByKey(key);
				if (hostVerifier != null) {
					addExternalVerifierAlerts(objectVerifier, hostVerifier);
				}
			}
		}
	}
	
	protected void addGlobalVerifierAlerts(MultiComputationVerifier objectVerifier) {
		MultiComputationVerifier globalVerifier = getGlobalVerifier();
		if (globalVerifier != null) {
			addExternalVerifierAlerts(objectVerifier, globalVerifier);
		}
	}

	/**
	 * Copies eligible rules from one external verifier into the object verifier as clones, so the
	 * source verifier is not changed.
	 */
	protected void addExternalVerifierAlerts(MultiComputationVerifier objectVerifier, MultiComputationVerifier externalVerifier) {
		List internalVerifiers = externalVerifier.getInternalVerifiers();
		ComputationVerifier internalVerifier = null;
		try {
			// Iterating from last to first while inserting at index 0 keeps the copies in their
			// original order at the front: [X, Y] inserts Y, then X, giving [X, Y, ...].
			for (int i = (internalVerifiers.size() - 1); i >= 0; i--) {
				internalVerifier = (ComputationVerifier)((ComputationVerifier)internalVerifiers.get(i)).clone();
				// Copies enabled rules and rules that were already inherited even when disabled; a
				// disabled rule local to the source is not passed on, and ids already present are
				// skipped.
				if ((internalVerifier != null) && 
						((internalVerifier.isEnabled()) || (internalVerifier.isExternal())) && 
							(!objectVerifier.containsVerifier(internalVerifier.getId()))) {
					internalVerifier.setExternal(true);
					// The source is filled only when empty, so a rule inherited through several
					// levels keeps the object it first came from.
					if ((internalVerifier.getSourceId() == null) || (internalVerifier.getSourceId().length() == 0)) {
						internalVerifier.setSourceId(externalVerifier.getXplgObjectId());
						internalVerifier.setSourceType(externalVerifier.getXplgObjectType());
					}
					objectVerifier.addInternalVerifier(internalVerifier, 0);
				}
			}
		} catch (Exception e) {
			log.error("Failed to clone external alerts of "+externalVerifier.getKey()+" to object "+objectVerifier.getKey(), e);
		}
	}
	
	/**
	 * Reloads only when the file's modification time differs from the stored one; a missing file
	 * keeps whatever messages are already held.
	 */
	public void loadAlertMessagesFile() {
		File f = new File(DASHBOARD_ALERT_MESSAGES_FILE);
		if (!f.exists()) {
			return;
		}
		
		// Unchanged timestamp means the held Properties are current.
		if (lastMessageFileUpdate == f.lastModified()) {
			return;
		}
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			// The field is replaced before loading, so a failed load leaves an empty or partial
			// set, and since the timestamp is not updated the next call tries again.
			alertMessages = new Properties();
			alertMessages.load(fis);
			lastMessageFileUpdate = f.lastModified();
		} catch (Exception e) {
			log.error("Failed to load alert messages", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public Properties getAlertMessages() {
		return alertMessages;
	}

	public void setAlertMessages(Properties alertMessages) {
		this.alertMessages = alertMessages;
	}
	
	/**
	 * Writes one rule's alert to <alerts>/<executionId>/<verifierKey>/<verifierId>/, as a
	 * properties file plus serialized results.
	 */
	public void saveAlert(ComputationVerifier computationVerifier, VerifierResult result) {
		String computationExecutionId = computationVerifier.getComputationExecutionId();
		// Without an execution id there is no folder to group the alert under, so nothing is
		// saved.
		if ((computationExecutionId == null) || (computationExecutionId.length() == 0)) {
			return;
		}
		String verifierKey = computationVerifier.getKey();
		File multiComputationVerifierFolder = getBaseDir(computationExecutionId, verifierKey);
		if (multiComputationVerifierFolder == null) {
			return;
		}
		File computationVerifierFolder = new File(multiComputationVerifierFolder, computationVerifier.getId());
		if (!computationVerifierFolder.exists()) {
			if (!computationVerifierFolder.mkdirs()) {
				log.error("Failed to create dirs for " + computationVerifierFolder);
				return;
			}
		}
		// Save properties
		saveAlertProperties(computationVerifier.getBaseProperties(), computationVerifierFolder);

		// Save results
		ComputationResults computationResults = computationVerifier.getCompResults();
		// Member results are dropped so only the summary and top results are serialized.
		if (computationResults instanceof MultiComputationResults) {
			((MultiComputationResults) computationResults).clearMembers();
		}
		// Captured before clearTopResults, which would otherwise discard the list being filtered.
		TopComputationResult[] topResults = computationResults.getTopResults();
		if ((result != null) && (result instanceof ComputationVerifierResult)) {
			computationResults.clearTopResults();
			ComputationVerifierResult computationVerifierResult = (ComputationVerifierResult) result;
			HashMap rulesResutls = computationVerifierResult.getRulesResults();
			if (rulesResutls != null) {
				Iterator it = rulesResutls.values().iterator();
				ComputationMonitorRuleResult ruleResult = null;
				while (it.hasNext()) {
					ruleResult = (ComputationMonitorRuleResult) it.next();
					// Only met threshold rules select top results; when the result is not a
					// ComputationVerifierResult the top results are saved unchanged.
					if (ruleResult.isRuleMet()) {
						if (ruleResult instanceof DefaultThresholdRuleResult) {
							DefaultThresholdRuleResult defaultThresholdRuleResult = (DefaultThresholdRuleResult) ruleResult;
							double weight = defaultThresholdRuleResult.getWeight();
							for (int i = 0; i < topResults.length; i++) {
								// Keeps results at least as heavy as the rule's weight, e.g.
								// weights [0.9, 0.5, 0.2] with a rule weight of 0.5 keep 0.9 and
								// 0.5.
								if (topResults[i].getWeight() >= weight) {
									computationResults.addTopResultDirectly(topResults[i]);
								}
							}
						}
					}
				}
			}
		}

		// Serializes into the same per-rule folder as the properties file.
		saveAlertComputationResults(computationResults, computationVerifierFolder);
	}
	
	/**
	 * Saves the whole verifier's alert directly in the verifier-key folder, one level above the
	 * per-rule folders; this is the properties file getRecentAlerts reads, and results are stored
	 * without threshold filtering.
	 */
	public void saveAlert(MultiComputationVerifier multiComputationVerifier) {
		String computationExecutionId = multiComputationVerifier.getComputationExecutionId();
		if ((computationExecutionId == null) || (computationExecutionId.length() == 0)) {
			return;
		}
		String verifierKey = multiComputationVerifier.getKey();
		File multiComputationVerifierFolder = getBaseDir(computationExecutionId, verifierKey);
		if (multiComputationVerifierFolder == null) {
			return;
		}
		//Save properties
		saveAlertProperties(multiComputationVerifier.getBaseProperties(), multiComputationVerifierFolder);
		
		//Save results
		saveAlertComputationResults(multiComputationVerifier.getCompResults(), multiComputationVerifierFolder);
	}
	
	/**
	 * Overwrites any earlier alertProperties.properties in the folder; a null set writes nothing.
	 */
	protected void saveAlertProperties(Properties properties, File propertiesDir) {
		if (properties == null) {
			return;
		}
		if (!propertiesDir.exists()) {
			if (!propertiesDir.mkdirs()) {
				log.error("Failed to save alert properties to "+propertiesDir);
				return;
			}
		}
		FileOutputStream fos = null;
		try {
			Thread.sleep(1);
			// The file name is fixed, so getRecentAlerts can find the properties in each verifier
			// folder.
			fos = new FileOutputStream(new File(propertiesDir, DASHBOARD_ALERT_PROPERTIES_FILE_NAME));
			properties.store(fos, null);
		} catch (Exception e) {
			log.error("Failed to save alert properties to "+propertiesDir, e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Forces serialization of the original data for this write only, then restores the caller's
	 * flag.
	 */
	protected void saveAlertComputationResults(ComputationResults computationResults, File baseDir) {
		boolean setSaveSerializedOriginal = computationResults.isSaveSerializedOriginal();
		computationResults.setSaveSerializedOriginal(true);
		computationResults.saveSerializedData(baseDir);
		computationResults.setSaveSerializedOriginal(setSaveSerializedOriginal);
	}
	
	/**
	 * Deletes whole execution folders whose last modification is older than the configured
	 * interval. Example: interval 2 with unit 5 gives 2 × 86,400,000 = 172,800,000 ms, so folders
	 * untouched for over two days are removed with their contents.
	 */
	public void deleteOldAlerts() {
		File alertsDir = new File(DASHBOARD_ALERTS_FOLDER);
		if (!alertsDir.exists()) {
			return;
		}
		final long now = System.currentTimeMillis();
		long alertsDeletionInterval = ComputationConfiguration.getInstance().getAlertsDeletionInterval();
		long alertsDeletionIntervalUnit = ComputationConfiguration.getInstance().getAlertsDeletionIntervalUnit();
		long alertsDeletionIntervalUnitValue = -1;
		// Unit ids: 3 minutes, 4 hours, 5 days, 6 weeks, 7 months, 8 years
		if (alertsDeletionIntervalUnit == 3) {
			alertsDeletionIntervalUnitValue = 1000 * 60;
		} else if (alertsDeletionIntervalUnit == 4) {
			alertsDeletionIntervalUnitValue = 1000 * 60 * 60;
		} else if (alertsDeletionIntervalUnit == 5) {
			alertsDeletionIntervalUnitValue = 1000 * 60 * 60 * 24;
		} else if (alertsDeletionIntervalUnit == 6) {
			alertsDeletionIntervalUnitValue = 1000 * 60 * 60 * 24 * 7;
		} else if (alertsDeletionIntervalUnit == 7) {
			// The L suffix makes the final multiplication long: 86,400,000 × 30 = 2,592,000,000
			// exceeds the int range, while the day and week products (up to 604,800,000) still fit
			// in int.
			alertsDeletionIntervalUnitValue = 1000 * 60 * 60 * 24 * 30L;
		} else if (alertsDeletionIntervalUnit == 8) {
			alertsDeletionIntervalUnitValue = 1000 * 60 * 60 * 24 * 365L;
		}
		// An unknown unit id deletes nothing.
		if (alertsDeletionIntervalUnitValue == -1) {
			return;
		}
		final long alertsTimeToKeep = (alertsDeletionInterval * alertsDeletionIntervalUnitValue);
		File[] foldersToDelete = alertsDir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					// Age is measured from the folder's own modification time, not from the files
					// inside it.
					if ((now - file.lastModified()) > alertsTimeToKeep) {
						return true;
					}
				}
				return false;
			}
		});
		if (foldersToDelete != null) {
			for (int i = 0; i < foldersToDelete.length; i++) {
				try {
					FileUtil.deleteFile(foldersToDelete[i]);
				} catch (Exception e) {
					log.error("Failed to delete old dashboard alert director "+foldersToDelete[i], e);
				}
			}
		}
	}
	
	public boolean deleteAlert() {
		return true;
	}
	
	/**
	 * Returns up to maxAlerts visible alerts, newest execution first; maxAlerts of zero or less
	 * means no limit, and a null context skips all visibility checks.
	 */
	public List getRecentAlerts(UserContext context, int maxAlerts)  {
		List alerts = new ArrayList();
		File alertsFolder = new File(DASHBOARD_ALERTS_FOLDER);
		if (!alertsFolder.exists()) {
			return alerts;
		}
		//Get all computation executions folders
		File[] computationExecutionFolderFolders = alertsFolder.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return (pathname.isDirectory());
			}
		});
		//Sort from new to old folders
		Arrays.sort(computationExecutionFolderFolders, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				File folder0 = (File)arg0;
				File folder1 = (File)arg1;
				long lastModified0 = folder0.lastModified();
				long lastModified1 = folder1.lastModified();
				if (lastModified0 > lastModified1) {
					return -1;
				} else if (lastModified0 < lastModified1) {
					return 1;
				}
				return 0;
			}
		});
		//Prepare variables that will hold info from file system
		File computationExecutionFolder = null;
		File[] verifierFolders = (File[])null;
		File verifierFolder = null;
		File verifierPropertiesFile = null;
		DashboardAlert alert = null;
		List tmp = new ArrayList();
		//Iterate on computations folders
		for (int i = 0; i < computationExecutionFolderFolders.length; i++) {
			computationExecutionFolder = computationExecutionFolderFolders[i];
			// Entries here are verifier-key folders; any entry without a readable properties file
			// yields no alert.
			verifierFolders = computationExecutionFolder.listFiles();
			//Iterate on verifiers folders in current computation folder
			for (int j = 0; j < verifierFolders.length; j++) {
				verifierFolder = verifierFolders[j];
				verifierPropertiesFile = new File(verifierFolder, DASHBOARD_ALERT_PROPERTIES_FILE_NAME);
				alert = getAlertFromFile(verifierPropertiesFile);
				if (alert != null) {
					// Module and Log alerts need the member visible, MetaData alerts need the
					// metadata visible, Host alerts need an admin, and other types pass.
					if (context != null) {
						String type = alert.getZalmerioObjectType();
						String id = alert.getZalmerioObjectId();
						if ((type != null) && (type.length() > 0) && (id != null) && (id.length() > 0)) {
							if ((type.equals("Module")) || (type.equals("Log"))) {
								if (!context.isModuleMemberVisible(id)) {
									continue;
								}
							} else if (type.equals("MetaData")) {
								if (!context.isMetaDataVisible(id)) {
									continue;
								}
							} else if (type.equals("Host")) {
								if (!context.isAdmin()) {
									continue;
								}
							}
						} else {
							//Alerts without object type or id are not shown to users
							continue;
						}
					}
					
					tmp.add(alert);
				}
			}
			//If got all requested alerts, stop
			if ((maxAlerts > 0) && (tmp.size() >= maxAlerts)) {
				break;
			}
		}
		
		//Sort by time and if same time then risk
		Collections.sort(tmp, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				DashboardAlert alert0 = (DashboardAlert)arg0;
				DashboardAlert alert1 = (DashboardAlert)arg1;
				long executionTime0 = alert0.getExecutionTime();
				long executionTime1 = alert1.getExecutionTime();
				if (executionTime0 == executionTime1) {
					double risk0 = alert0.getRisk();
					double risk1 = alert1.getRisk();
					if (risk0 > risk1) {
						return -1;
					} else if(risk0 < risk1) {
						return 1;
					}
					
					return 0;
				}
				
				return (executionTime0 > executionTime1 ? -1 : 1);
			}
		});
		
		// Trims after sorting so the newest, highest-risk alerts are kept.
		int limit = tmp.size();
		if ((maxAlerts > 0) && (limit > maxAlerts)) {
			limit = maxAlerts;
		}
		for (int i = 0; i < limit; i++) {
			alerts.add(tmp.get(i));
		}
		
		return alerts;
	}
	
	/**
	 * Reads an alert from a saved properties file; a missing file gives null.
	 */
	protected DashboardAlert getAlertFromFile(File verifierPropertiesFile) {
		DashboardAlert alert = null;
		if (verifierPropertiesFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(verifierPropertiesFile);
				Properties alertProperties = new Properties();
				alertProperties.load(fis);
				// The alert is created before the fields are parsed, so a later failure such as an
				// absent or non-numeric [Risk] is logged and the partly filled alert is still
				// returned.
				alert = new DashboardAlert();
				alert.setZalmerioObjectId(alertProperties.getProperty("[ZalmeRioObjectId]"));
				alert.setZalmerioObjectType(alertProperties.getProperty("[ZalmeRioObjectType]"));
				alert.setZalmerioObjectTypeDisplay(alertProperties.getProperty("[ZalmeRioObjectTypeDisplay]"));
				alert.setZalmerioObjectName(alertProperties.getProperty("[ZalmeRioObjectName]"));
				alert.setRisk(Double.parseDouble(alertProperties.getProperty("[Risk]")));
				alert.setRiskText(alertProperties.getProperty("[RiskText]"));
				alert.setStartTimeStr(alertProperties.getProperty("[StartTime]"));
				alert.setEndTimeStr(alertProperties.getProperty("[EndTime]"));
				alert.setExecutionTimeStr(alertProperties.getProperty("[ExecutionTime]"));
				alert.setDateFormatStr(alertProperties.getProperty("[DateFormat]"));
			} catch (Exception e) {
				log.error("Failed to load alert file "+verifierPropertiesFile, e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
					}
				}
			}
		}
		
		return alert;
	}
	
	/**
	 * Prints up to ten recent alerts with no user filtering, then exits the JVM.
	 */
	public static void main(String[] args) {
		List l = getInstance().getRecentAlerts(null, 10);
		for (int i = 0; i < l.size(); i++) {
			System.out.println((i+1)+": "+l.get(i));
		}
		System.exit(0);
	}
	
	/**
	 * Builds the health view for one alert from
	 * <alerts>/<executionId>/<Type-Id>[/<subExecutionId>]/computationResultsSer.gz; returns null
	 * on an invalid path or a failed load.
	 */
	public HealthViewResult getHealthViewResult(DashboardAlertsManagerQuery query) {
		HealthViewResult healthViewResult = new HealthViewResult();
		HealthViewNode rootNode = new HealthViewNode(query.getObjectId(), query.getObjectName(), query.getObjectType());
		healthViewResult.setRootNode(rootNode);
		healthViewResult.setStartTime(query.getStartTime());
		healthViewResult.setEndTime(query.getEndTime());
		healthViewResult.setResultsPerPage(10);
		// Rebuilds the same Type-Id key that saveAlert uses for the folder name.
		String verifierKey = query.getObjectType()+"-"+query.getObjectId();
		File resultBaseDir = getBaseDir(query.getComputationExecutionId(), verifierKey);
		if (resultBaseDir == null) {
			return null;
		}
		String resultFileName = "computationResultsSer.gz";
		String computationSubExecutionId = query.getComputationSubExecutionId();
		if ((computationSubExecutionId != null) && (computationSubExecutionId.length() > 0)) {
			File subExecutionDir = new File(resultBaseDir, computationSubExecutionId);
			// Rejects sub execution ids that resolve outside the verifier folder, e.g. "../other".
			if (!isInsideFolder(resultBaseDir, subExecutionDir)) {
				log.error("Invalid computation sub execution id in query: "+query);
				return null;
			}
			resultBaseDir = subExecutionDir;
		}
		ComputationResults results = ComputationResults.loadSerializedData(resultBaseDir, resultFileName, null);
		if (results == null) {
			log.error("Failed to load serialized data by query: "+query);
			return null;
		}
		HealthViewResultElement rootNodeResultElement = new HealthViewResultElement();
		rootNodeResultElement.setComputationResults(results);
		healthViewResult.setRootNodeResultElement(rootNodeResultElement);
		TopComputationResult[] topResults = results.getTopResults();
		ComputationResults tmp = null;
		HealthViewResultElement memberResultsElement = null;
		// Each top result becomes a summary-only ComputationResults carrying its id, name, total,
		// weight and type, with no member data.
		for (int i = 0; i < topResults.length; i++) {
			tmp = new ComputationResults();
			tmp.setId(topResults[i].getId());
			tmp.setName(topResults[i].getName());
			tmp.setTotal(topResults[i].getTotal());
			tmp.setWeight(topResults[i].getWeight());
			tmp.setType(topResults[i].getType());
			memberResultsElement = new HealthViewResultElement();
			memberResultsElement.setComputationResults(tmp);
			healthViewResult.addResultElement(memberResultsElement);
		}
		
		return healthViewResult;
	}
	
	/**
	 * Resolves the folder for an execution id and verifier key, creating the alerts root and the
	 * execution folder when absent but not the verifier-key folder, which saveAlertProperties or
	 * mkdirs in saveAlert create.
	 */
	protected File getBaseDir(String computationExecutionId, String verifierKey) {
		File dashboardAlertsFolder = new File(DASHBOARD_ALERTS_FOLDER);
		if (!dashboardAlertsFolder.exists()) {
			if (!dashboardAlertsFolder.mkdirs()) {
				log.error("Failed to create dirs for " + dashboardAlertsFolder);
				return null;
			}
		}
		// Ids come from callers and queries, so the resolved folder is checked to stay inside the
		// alerts root before anything is created.
		File computationExecutionFolder = new File(dashboardAlertsFolder, computationExecutionId);
		if (!isInsideFolder(dashboardAlertsFolder, computationExecutionFolder)) {
			log.error("Invalid computation execution id " + computationExecutionId);
			return null;
		}
		if (!computationExecutionFolder.exists()) {
			// A single-level mkdir suffices because the alerts root is known to exist at this
			// point.
			if (!computationExecutionFolder.mkdir()) {
				log.error("Failed to create dirs for " + computationExecutionFolder);
				return null;
			}
		}
		// The key is checked too, e.g. "../../x" resolves outside the execution folder and yields
		// null.
		File multiComputationVerifierFolder = new File(computationExecutionFolder, verifierKey);
		if (!isInsideFolder(computationExecutionFolder, multiComputationVerifierFolder)) {
			log.error("Invalid verifier key " + verifierKey);
			return null;
		}
		
		return multiComputationVerifierFolder;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix check; an IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator stops a sibling such as ".../alertsOld" from matching
			// ".../alerts", and it also rejects the base folder itself.
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
