package zalmerio.logic;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.admin.BrainConfigurationBuilder;
import zalmerio.logic.brain.admin.xml.XMLBrainConfigurationBuilder;
import zalmerio.logic.config.XpoLogicConf;
import zalmerio.logic.data.DataServices;
import zalmerio.logic.data.DataServicesConfiguration;
import zalmerio.logic.exe.ExecutionManager;
import zalmerio.logic.exe.OnlineExeMgr;
import zalmerio.logic.ui.conf.UIPreferences;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.util.LogicMediaManager;

public class ConfigMgr {

	public static final String TX_EXPO_ACCOUNTS_CHANGED_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/logic/changeDbSettings.txt";

	private static ConfigMgr current = new ConfigMgr();

	public static final String NAME_ATT = "name";
	public static final String UPDATE_RATE_ATT = "checkConfiguration";
	public static final String CPU_LIMIT_ATT = "cpuLimit";
	public static final String ONLINE_ACTIVE_ATT = "online";

	protected Logger log = Logger.getLogger(this.getClass());
	protected String confFile;
	protected AtomicConfigurationManager atomicConfigManager;
	protected BrainConfigurationBuilder brainConfigBuilder;
	protected AtomicConfigurationBuilder atomicConfigBuilder;
	protected CtrlMgr ctrlMgr;
	protected String logicName = "XpoLogic";
	protected long lastAccountUpdate = 0;

	protected XpoLogicConf xpoconf = null;

	protected long updateRate = 0;

	protected double cpuLimit = -1;

	/**
	 * Any failure during init is logged, not thrown, so getInstance always returns an instance.
	 * Its builders and ctrlMgr may then still be null.
	 */
	public ConfigMgr() {
		try {
			confFile = Configuration.ZALMERIO_ROOT_PATH + "conf/logic/logicConf.xml";
			init();
		} catch (Throwable e) {
			log.error("Faild to init ctrl mgr", e);
		}
	}

	/**
	 * True only while the defined transaction count is strictly below the allowed number; with 5
	 * allowed and 5 defined it returns false.
	 */
	public boolean isMoreTransactionsAllowed() {
		int numTrans = BrainConfigurationRepository.getRepository().getTransactionsParadigms().size();

		ZalmerioManagment xman = SiteManagment.getInstance().getZalmerioManagment();
		if (xman.getAllowedNumberOfTransactions() > numTrans) {
			return true;
		}
		return false;
	}

	public synchronized static ConfigMgr getInstance() {
		return current;
	}

	/**
	 * Returns null until initXpoLogicConf has run. When the file reports a change, the object is
	 * rebuilt before it is returned.
	 */
	public synchronized XpoLogicConf getXpoLogicConf() {
		if (xpoconf == null)
			return null;
		if (xpoconf.checkForUpdate()) {
			initXpoLogicConf();
		}
		return xpoconf;
	}

	/**
	 * Leaves all fields at their defaults when management reports no valid component, when
	 * confFile is null or when the root element is null. Atomic configuration must come before
	 * brain, because brain loads from atomicConfigManager. Data services come after brain, because
	 * they check the brain builder's type.
	 */
	public void init() {
		boolean transactionExpoValidAndComponentExists = SiteManagment.getInstance().getZalmerioManagment()
				.isTransactionExpoValidAndComponentExists();
		if (!transactionExpoValidAndComponentExists) {
			// there is no RLIC mangment service - do nothing
			return;
		}

		if (confFile == null)
			return;

		Element elem = getLogicConfiguration();
		if (elem == null)
			return;
		String name = elem.getAttribute(NAME_ATT);
		if (name != null && name.trim().length() > 0)
			logicName = name;
		String updateRateStr = elem.getAttribute(UPDATE_RATE_ATT);
		if (updateRateStr != null && updateRateStr.trim().length() > 0) {
			// The attribute is in seconds and is stored in milliseconds, so "30" becomes 30000. A
			// non-numeric value throws and is caught by the constructor, which leaves the later
			// init steps undone.
			updateRate = Long.parseLong(updateRateStr) * 1000;
		} else {
			updateRate = 0;
		}

		// Set to -1 when the attribute is absent.
		cpuLimit = XMLUtil.getAttribute(elem, CPU_LIMIT_ATT, -1);

		initCtrlMgr(elem);
		initAtomicConfiguration(elem);
		initBrainConfiguration(elem);
		initUIPrefrencesConfiguration(elem);
		initDataServices();
		initXpoLogicConf();

		// Records the marker file's current time, so checkForAccountChange reacts only to later
		// changes.
		updateLastAccountChange();

	}

	/**
	 * A new object is assigned before parsing. If the file cannot be read, xpoconf is non-null but
	 * unconfigured, and the failure is only logged.
	 */
	public void initXpoLogicConf() {
		xpoconf = new XpoLogicConf();
		try {
			Document doc = XMLUtil.parseXML(XpoLogicConf.xpoconfFile);
			Element elem = doc.getDocumentElement();
			xpoconf.setConfiguration(elem);
		} catch (Exception e) {
			log.error("Can not find xpologic.xml configuration file under logic dir, online will not start on startup");

		}

	}
	
	public void stop() {
		
		if (OnlineExeMgr.getInstace().isRunnning())
			OnlineExeMgr.getInstace().stop();
		
		ExecutionManager.getInstance().shutdown();
		
		LogicMediaManager.getInstance().clearAllMedias();
		
	}

	public void start() {
		// Requires init to have reached initXpoLogicConf, since a null configuration cannot be
		// queried here. Online execution starts only on the master node.
		if (getXpoLogicConf().isOnlineActive() && Configuration.getInstance().isMaster()) {
			OnlineExeMgr.getInstace().init();
			OnlineExeMgr.getInstace().start();
		}
	}

	public void reset() {
		if (brainConfigBuilder != null) {
			brainConfigBuilder.reset();
		}

		if (atomicConfigManager != null) {
			atomicConfigBuilder.reset();
		}

		if (ctrlMgr != null) {
			ctrlMgr.reset();
		}
		
		BrainConfigurationRepository.getRepository().reset();

	}

	/**
	 * Control and data services reload first, and accounts are reset before the atomic builder
	 * reloads. The brain then loads from the refreshed atomic manager, and the marker time is
	 * recorded last.
	 */
	public void reload() {
		if (ctrlMgr != null) {
			ctrlMgr.initMgr();
			DataServicesConfiguration.getInstance().reload();
			DataServices.getInstance().restart();
		}
		
		BrainConfigurationRepository.getRepository().resetAccounts();
		
		if (atomicConfigManager != null) {
			atomicConfigBuilder.reload();
			brainConfigBuilder.loadConfiguration(atomicConfigManager);
		}
		
		if (brainConfigBuilder != null) {
			BrainDataRepository.reset();
		}

		UIPreferences.getInstance().reset();

		updateLastAccountChange();

	}

	public String getConfFile() {
		return confFile;
	}

	public void setConfFile(String confFile) {
		this.confFile = confFile;
	}

	public String getLogicName() {
		return logicName;
	}

	public long getUpdateInterval() {
		return updateRate;
	}

	public void setUpdateInterval(long time) {
		updateRate = time;
	}

	public void setLogicName(String logicName) {
		this.logicName = logicName;
	}

	/**
	 * Parses confFile again on every call.
	 */
	public Element getLogicConfiguration() {
		Document doc = XMLUtil.parseXML(confFile);
		return doc.getDocumentElement();
	}

	public void initAtomicConfiguration(Element e) {
		Element elem = XMLUtil.getFirstElementByTagName(e, "AtomicConfiguration");
		if (elem != null) {
			if (log.isInfoEnabled())
				log.info("start init Atomic Configuration");
			atomicConfigBuilder = (AtomicConfigurationBuilder) ClassResourceManager.createObject(elem
					.getAttribute("class"));
			atomicConfigBuilder.setConfiguration(elem);
			atomicConfigManager = atomicConfigBuilder.getAtomicConfiguration();
			if (log.isInfoEnabled())
				log.info("finish init Atomic Configuration");
		}
	}

	public void initBrainConfiguration(Element e) {
		Element elem = XMLUtil.getFirstElementByTagName(e, "BrainConfiguration");
		if (elem != null) {
			if (log.isInfoEnabled())
				log.info("start init Brain Configuration");

			brainConfigBuilder = (BrainConfigurationBuilder) ClassResourceManager.createObject(elem
					.getAttribute("class"));
			brainConfigBuilder.setConfiguration(elem);
			brainConfigBuilder.loadConfiguration(atomicConfigManager);

			if (log.isInfoEnabled())
				log.info("finish init Brain Configuration");
		}
	}

	public void initUIPrefrencesConfiguration(Element e) {
		Element elem = XMLUtil.getFirstElementByTagName(e, "UIPrefrencesConfiguration");
		if (elem != null) {
			if (log.isInfoEnabled())
				log.info("start UIprferences Configuration");

			UIPreferences prefs = UIPreferences.getInstance();  
			prefs.setConfiguration(elem);
			prefs.loadConfiguration();

			if (log.isInfoEnabled())
				log.info("finish init Brain Configuration");
		}
	}

	public void initCtrlMgr(Element elem) {
		Element e = XMLUtil.getFirstElementByTagName(elem, "CtrlMgrConfiguration");
		if (e != null) {
			if (log.isInfoEnabled())
				log.info("start init Ctrl Mgr");
			ctrlMgr = CtrlMgr.getInstance();
			ctrlMgr.setConfiguration(e);
			ctrlMgr.initMgr();

			if (log.isInfoEnabled())
				log.info("finish init CtrlMgr");
		}
	}

	/**
	 * Runs when the brain builder is not the XML one, including when it is null. The engine is
	 * started only on the master node.
	 */
	public void initDataServices() {
		if (!(brainConfigBuilder instanceof XMLBrainConfigurationBuilder)) {

			DataServicesConfiguration srv = DataServicesConfiguration.getInstance();
			srv.loadConfiguration();
			DataServices ds = DataServices.getInstance();
			if (Configuration.getInstance().isMaster())
				ds.startEngine();
		}
	}

	public AtomicConfigurationManager getAtomicConfigManager() {
		return atomicConfigManager;
	}

	public BrainConfigurationBuilder getBrainConfigBuilder() {
		return brainConfigBuilder;
	}

	public AtomicConfigurationBuilder getAtomicConfigBuilder() {
		return atomicConfigBuilder;
	}

	public CtrlMgr getCtrlMgr() {
		return ctrlMgr;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	/**
	 * A null builder counts as unchanged. With doUpdate false this only reports. Atomic changes
	 * are applied before brain, so brain loads from the updated atomic manager.
	 */
	public boolean CheckForupdateConfiguration(boolean doUpdate) {
		boolean atomicConfigChanged = getAtomicConfigBuilder() != null && getAtomicConfigBuilder().isConfigurationChanged();
		boolean brainConfigChanged = getBrainConfigBuilder() != null && getBrainConfigBuilder().isConfigurationChanged();
		boolean update = (atomicConfigChanged || brainConfigChanged);

		if (doUpdate && update) {

			if (atomicConfigChanged) {
				if (log.isInfoEnabled())
					log.info("atomic config changed");
				getAtomicConfigBuilder().updateConfiguration();
			}
			if (brainConfigChanged) {
				if (log.isInfoEnabled())
					log.info("brain config changed");
				getBrainConfigBuilder().loadConfiguration(atomicConfigManager);
			}

		}
		return (update);
	}

	/**
	 * Compares the marker file's modification time with the one last recorded. Any difference,
	 * including the file being removed (time 0), triggers stop and reset, and the method returns
	 * true. Reload and start follow only when the control manager reports its persistence medium
	 * is usable, so this needs a CtrlMgrConfiguration element to have been loaded. If reload is
	 * skipped, the recorded time stays old and the next call triggers again.
	 */
	public boolean checkForAccountChange() {

		long lastUpdate = getLastDbSettingUpdateTime();
		if (lastAccountUpdate != lastUpdate) {
			stop();
			reset();
			if (getCtrlMgr().persistencyMediumOk()) {
				reload();
				start();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 when the marker file does not exist.
	 */
	public long getLastDbSettingUpdateTime() {
		File file = new File(TX_EXPO_ACCOUNTS_CHANGED_FILE);
		if (!file.exists())
			return 0;

		return file.lastModified();

	}

	public void updateLastAccountChange() {
		lastAccountUpdate = getLastDbSettingUpdateTime();
	}

}
