/*
 * Singleton registry of Syslog objects keyed by id, persisted as XML in conf/system/syslogs.xml
 * under LOG_COLLECTION_ROOT_PATH. The static block fills the type-to-rule-class map and then
 * creates the single instance, whose constructor loads the file and, on Windows, obtains
 * KiwiConfigurationManager. The platform decides every syslog-specific choice: Windows uses the
 * KiwiConfigurationManager configuration and the "windowsSyslog" type, while other systems build a
 * SyslogdConfiguration from SyslogdConfigurationManager properties with the "syslogd" type.
 * Lookups of the default id build a new Syslog when the map lacks it, without storing it. Rule
 * keys take the form "Syslog@<syslogId>@<ruleKey>", which SyslogHelper and update parse back.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiConfigurationManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiHelper;
import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdConfigurationManager;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.tools.ZalmerioSystemInfo;

public class SyslogsManager {

	public static final String SYSLOG_TYPE_EXT_KEY = "Syslog";
	public static final String SYSLOGS_REPOSITORY_TAG = "Syslogs";
	public final static String DEFAULT_SYSLOG_NAME = "Internal Syslog Daemon";
	public final static String DEFAULT_SYSLOG_ID = "defaultSyslogDaemon";
	public final static String SYSTEM_SYSLOG_LOG_ID = "systemSyslog";
	protected final static Logger log = Logger.getLogger(SyslogsManager.class);
	/**
	 * Maps a Syslog type string to the class name of its rule; createDefaultSyslogRule
	 * instantiates rules from it. It is static and filled once in the static block.
	 */
	protected final static HashMap syslogRules = new HashMap();
	private static SyslogsManager current = null;
	/**
	 * Raw map from syslog id to Syslog, filled by load() and addSyslog; it has no synchronization
	 * of its own.
	 */
	protected HashMap syslogs = new HashMap();
	/**
	 * Becomes true only after KiwiHelper reports success, so initDefaultWindowsSyslogConfiguration
	 * keeps retrying on later calls until then.
	 */
	protected boolean initialized = false;
	
	public static synchronized SyslogsManager getInstance() {
		return current;
	}

	
	
	static {
		syslogRules.put("syslogd", "com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdRule");
		syslogRules.put("windowsSyslog", "com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiRule");
		// The instance is created last: log and syslogRules are declared above, so they are
		// already initialized when the constructor's load() may log a failure.
		current = new SyslogsManager();
	}
	
	

	private SyslogsManager() {
		load();
		initConfigurationManager();
	}
	
	/**
	 * A missing file leaves the map empty; read or parse failures are logged and swallowed, so
	 * construction of the singleton still completes.
	 */
	protected void load() {
		File file = new File(Configuration.LOG_COLLECTION_ROOT_PATH+"conf/system/syslogs.xml");
		FileInputStream fileInputStream = null;
		try {
			if (file.exists()) {
				fileInputStream = new FileInputStream(file);
				Document doc = XMLUtil.parseXML(fileInputStream);
				Element elem = doc.getDocumentElement();
				if (elem != null) {
					setConfiguration(elem);
				}
			}
		} catch (Exception e) {
			log.error("Failed to load syslogs from "+file.getAbsolutePath(), e);
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ie) {	}
			}
		}
		
	}
	
	/**
	 * Only obtains the manager instance and logs its version at debug level; nothing is kept on
	 * this object.
	 */
	protected void initConfigurationManager() {
		if (ZalmerioSystemInfo.isWindows()) {
			KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
			if (log.isDebugEnabled()) {
				log.debug("Kiwi configuration loaded for version "+mgr.getVersion());
			}
		}
	}
	
	/**
	 * Expects a root element holding a Syslogs element, and each child becomes a Syslog added by
	 * id. A later child with the same id replaces an earlier one, and children without an id are
	 * dropped by addSyslog.
	 */
	public void setConfiguration(Element elem) {
		Element syslogsRepositoryElem = XMLUtil.getFirstElementByTagName(elem, SYSLOGS_REPOSITORY_TAG);
		List syslogsList = XMLUtil.getChildsElements(syslogsRepositoryElem);
		if (syslogsList != null) {
			for (int i=0; i<syslogsList.size(); i++) {
				Element e = (Element)syslogsList.get(i);
				Syslog syslog = new Syslog();
				syslog.setConfiguration(e);
				addSyslog(syslog);
			}
		}
	}
	
	/**
	 * Rewrites the whole file from the current map. Failures are logged, not thrown, and a null
	 * root from getConfiguration saves a document with no root element.
	 */
	public void save() {
		File file = new File(Configuration.LOG_COLLECTION_ROOT_PATH+"conf/system/syslogs.xml");
		Document doc = null;
		try {
			doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			if (elem != null) {
				doc.appendChild(elem);
			}
			XMLUtil.saveXml(doc, file);
		} catch (Exception e) {
			log.error("Failed to save log collection system manager to "+file.getAbsolutePath(), e);
		}
	}
	
	/**
	 * Returns null when the root element cannot be created; otherwise it always includes a Syslogs
	 * element, which is empty when there are no syslogs, with children in HashMap iteration order.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = null;
		try {
			elem = XMLUtil.createZalmerioElement(doc);
		} catch (Exception e) {
			log.error("Failed to create zalmerio element", e);
		}
		if (elem != null) {
			Element syslogsRepositoryElem = doc.createElement(SYSLOGS_REPOSITORY_TAG);
			if (syslogs != null && syslogs.size() >0) {
				Iterator it = syslogs.values().iterator();
				while (it.hasNext()) {
					Syslog syslog = (Syslog) it.next();
					Element e = syslog.getConfiguration(doc);
					if (e != null) {
						syslogsRepositoryElem.appendChild(e);
					}
				}
			}
			elem.appendChild(syslogsRepositoryElem);
		}
		return elem;
	}
	
	/**
	 * Ignores a null syslog or a null id, and replaces any existing entry with the same id.
	 */
	public void addSyslog(Syslog syslog) {
		if (syslog != null && syslog.getId() != null ) {
			syslogs.put(syslog.getId(), syslog);
		}
	}
	
	/**
	 * Stores a default syslog only when none is registered and createDefaultSyslog returns one,
	 * which requires an installed daemon.
	 */
	protected void addDefaultSyslog() {
		boolean containsDefault = syslogs.containsKey(DEFAULT_SYSLOG_ID);
		if (!containsDefault) {
			Syslog defaultSyslog = createDefaultSyslog();
			if (defaultSyslog != null) {
				addSyslog(defaultSyslog);
			}
		} 
		
	}
	
	/**
	 * For the default id missing from the map, each call builds a new, unstored Syslog, so two
	 * calls return different objects.
	 */
	public Syslog getSyslog(String id) {
		Syslog syslog = (Syslog) syslogs.get(id);
		if (syslog == null && id != null && id.equals(DEFAULT_SYSLOG_ID)) {
			syslog = createDefaultSyslog();
		}
		return syslog;
	}
	
	/**
	 * Outside Windows the daemon counts as installed, while isSyslogDaemonRunning below reports
	 * false there.
	 */
	public boolean isSyslogDaemonInstalled() {
		if (ZalmerioSystemInfo.isWindows()) {
			KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
			return mgr.isSyslogDaemonInstalled();
		} else {
			return true;
		}
	}
	
	public boolean isSyslogDaemonRunning() {
		if (ZalmerioSystemInfo.isWindows()) {
			KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
			return mgr.isSyslogDaemonRunning();
		} else {
			return false;
		}
	}
	
	/**
	 * Returns null when no daemon is installed. The type is set by platform and matches a key in
	 * syslogRules, so createDefaultSyslogRule finds a rule class for it.
	 */
	public Syslog createDefaultSyslog() {
		if (!isSyslogDaemonInstalled()) {
			return null;
		}
		Syslog syslog = new Syslog();
		syslog.setId(DEFAULT_SYSLOG_ID);
		syslog.setName(DEFAULT_SYSLOG_NAME);
		SyslogConfiguration syslogConfig = getDefaultSyslogConfiguration();
		if (ZalmerioSystemInfo.isWindows()) {
			syslog.setType("windowsSyslog");
		} else {
			syslog.setType("syslogd");
		}
		syslog.setConf(syslogConfig);
		return syslog;
	}
	
	/**
	 * Uses the "confFilePath" property, or a null path when it is absent.
	 */
	protected FileLocationInfo createSyslogdDefaultConfigurationInfo(SyslogConfigurationProperties prop) {
		String confFilePath = prop.getProperty("confFilePath", null);
		FileLocationInfo info = new FileLocationInfo();
		info.setPath(confFilePath);
		return info;
	}
	
	/**
	 * Only the default id has a configuration here; any other id gives null, which makes
	 * SyslogHelper skip writing.
	 */
	public SyslogConfiguration getSyslogConfiguration(String syslogId) {
		SyslogConfiguration syslogConfig = null;
		if (syslogId != null && syslogId.equals(DEFAULT_SYSLOG_ID)) {
			syslogConfig = getDefaultSyslogConfiguration();
		}
		return syslogConfig;
	}
	
	/**
	 * On non-Windows systems each call builds a new SyslogdConfiguration, using the built-in pid
	 * path and commands whenever the matching property is absent.
	 */
	public SyslogConfiguration getDefaultSyslogConfiguration() {
		if (ZalmerioSystemInfo.isWindows()) {
			return KiwiConfigurationManager.getInstance().getKiwiConf();
		} else {
			SyslogConfigurationProperties prop = SyslogdConfigurationManager.getInstance().getSyslogdProperites();			
			FileLocationInfo info = createSyslogdDefaultConfigurationInfo(prop);
			info.init();
			String syslogdPidPath = prop.getProperty("syslogdPidPath", "/var/run/syslogd.pid");
			String runCommand = prop.getProperty("runCmd", "syslogd -m 0 & > echo");
			String stopCommand = prop.getProperty("stopCmd", "kill `cat [SYSLOG_PID]`");
			String restartCommand = prop.getProperty("restartCmd", "kill -SIGHUP `cat [SYSLOG_PID]`");
			SyslogdConfiguration syslogConfig = new SyslogdConfiguration(info);
			syslogConfig.setSyslogdPidPath(syslogdPidPath);
			syslogConfig.setRunCommand(runCommand);
			syslogConfig.setStopCommand(stopCommand);
			syslogConfig.setRestartCommand(restartCommand);
			return syslogConfig;
		} 
	}
	
	/**
	 * An unknown syslog id falls back to the current platform's type. The mapped class name is
	 * instantiated through Configurator, and a type without a mapping gives null.
	 */
	public SyslogRule createDefaultSyslogRule(String syslogId) {
		SyslogRule rule = null;
		Syslog syslog = getSyslog(syslogId);
		String ruleCls = null;
		if (syslog != null) {
			ruleCls = (String) syslogRules.get(syslog.getType());
		} else if (ZalmerioSystemInfo.isWindows()) {
			ruleCls = (String) syslogRules.get("windowsSyslog");
		} else {
			ruleCls = (String) syslogRules.get("syslogd");
		}
	
		if (ruleCls != null) {
			rule = (SyslogRule) Configurator.createInstance(ruleCls);
		}
		return rule;
	}
	
	/**
	 * Does nothing off Windows or once the default syslog is registered, and skips the KiwiHelper
	 * call after it has once succeeded.
	 */
	public synchronized void initDefaultWindowsSyslogConfiguration()  {
		if (ZalmerioSystemInfo.isWindows() && !syslogs.containsKey(DEFAULT_SYSLOG_ID)) {
			if (!initialized) {
				initialized = KiwiHelper.initDefaultWindowsSyslogConfiguration();
			} 
		}
	}
	
	/**
	 * Does nothing on non-Windows systems.
	 */
	public synchronized void removeSyslogsLogs()  {
		if (ZalmerioSystemInfo.isWindows()) {
			KiwiHelper.removeSyslogLogs();
		} 
	}
	
	/**
	 * maxAge is passed unchanged to KiwiHelper; on non-Windows systems nothing is removed.
	 */
	public synchronized void removeSyslogsLogs(long maxAge)  {
		if (ZalmerioSystemInfo.isWindows()) {
			KiwiHelper.removeSyslogLogs(maxAge);
		} 
	}
	
	/**
	 * For example, createRuleKey("defaultSyslogDaemon", "r1") gives
	 * "Syslog@defaultSyslogDaemon@r1", the three-part form parsed by isSyslogCollectionUnit and
	 * update; it returns null if either argument is null.
	 */
	public static String createRuleKey(String syslogId, String ruleKey) {
		if (syslogId != null && ruleKey != null) {
			return "Syslog@"+syslogId+"@"+ruleKey;
		}
		return null;
	}
	
	/**
	 * True only on Windows, and only for three-part syslog keys whose middle part is
	 * DEFAULT_SYSLOG_ID.
	 */
	public boolean isDefaultWinSyslogCollectionUnit(CollectionUnit cu) {
		boolean result = false;
		if (cu != null && ZalmerioSystemInfo.isWindows()) {
			String extKey = cu.getExtKey();
			if (extKey != null) {
				String[] keys = extKey.split("@");
				if (keys != null && keys.length == 3) {
					String prefix = keys[0];
					if (prefix.equals(SyslogsManager.SYSLOG_TYPE_EXT_KEY)) {
						if (keys[1].equals(SyslogsManager.DEFAULT_SYSLOG_ID)) {
							return true;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Acts only for action code 2 and a three-part syslog key: it detaches the unit's id from the
	 * syslog named by the middle part and rewrites syslogs.xml.
	 */
	public void update(CollectionUnit cu, CollectionUnitAdminRequest request) {
		if (cu != null && request != null && request.getAction() == 2) {
			String extKey = cu.getExtKey();
			if (extKey != null) {
				String[] keys = extKey.split("@");
				if (keys != null && keys.length == 3) {
					String prefix = keys[0];
					if (prefix.equals(SyslogsManager.SYSLOG_TYPE_EXT_KEY)) {
						String syslogId = keys[1];
						Syslog syslog = getSyslog(syslogId);
						if (syslog != null) {
							syslog.removeCollectionUnit(cu.getId());
							save();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fetches the "computationResults" log browsing manager and marks it temporary; any exception
	 * is logged and null is returned.
	 */
	public LogBrowsingManager getSystemSyslogLbm() {
		LogBrowsingManager syslogLbm = null;
		try {
			syslogLbm = SiteManagment.getInstance().getLogBrowserManager("computationResults");
			if (syslogLbm != null) {
				syslogLbm.setTemporary(true);
			}
		} catch (Exception e) {
			log.error("Failed to get system syslog lbm", e);	
		}
		return syslogLbm;
	}
	
	/**
	 * Always true on Windows; elsewhere it checks that the file at confFilePath exists and can be
	 * read.
	 */
	public boolean hasSyslogReadPermissions() {
		if (ZalmerioSystemInfo.isWindows()) {
			return true;
		}
		SyslogConfigurationProperties prop = SyslogdConfigurationManager.getInstance().getSyslogdProperites();
		FileLocationInfo info = createSyslogdDefaultConfigurationInfo(prop);
		info.init();
		String syslogConfPath = info.getPath();
		File file = new File(syslogConfPath);
		if (file.exists() && file.canRead()) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Same lookup as hasSyslogReadPermissions, but it checks that the configuration file can be
	 * written.
	 */
	public boolean hasSyslogWritePermissions() {
		if (ZalmerioSystemInfo.isWindows()) {
			return true;
		}
		SyslogConfigurationProperties prop = SyslogdConfigurationManager.getInstance().getSyslogdProperites();
		FileLocationInfo info = createSyslogdDefaultConfigurationInfo(prop);
		info.init();
		String syslogConfPath = info.getPath();
		File file = new File(syslogConfPath);
		if (file.exists() && file.canWrite()) {
			return true;
		} 
		return false;
	}
}
