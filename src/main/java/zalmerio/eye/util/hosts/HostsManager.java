/*
 * Keeps a registry of hosts by working out which machine each log module member reads from, and
 * merges that with host and measurement settings loaded from XML. load reads hostsManager.xml
 * first and then lays hostsManager.user.xml over it through a second instance and merge; save
 * writes only the user file. updateHosts builds new hosts and logToHost maps from clones of
 * hostsInfos and swaps them in under hostsSynch, and the first lookup starts that build through
 * isHostsInit. Measurement runners are scheduled per measurement type, and the default runner
 * covers every host that no per-host configuration takes over. Execution statuses are cached in
 * hostsExecutions under host + "_" + type and saved under reports/hosts.
 */
package zalmerio.eye.util.hosts;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberChecker;
import zalmerio.eye.ModuleMemberManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DashboardAdminHelper;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.media.db.admin.DBAccountBuilder;
import zalmerio.eye.media.db.admin.DBAccountBuilderFactory;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.media.http.HttpAccount;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoQuartzSchedMgr;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.HostMeasurementLogLocationInfo;
import zalmerio.eye.util.hosts.measurements.HostMeasurementRunner;
import zalmerio.eye.util.hosts.measurements.HostsMeasurementRunner;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;
import zalmerio.eye.util.hosts.measurements.execution.MeasurementExecutionStatus;
import zalmerio.eye.util.resource.ResourceManager;
import zalmerio.tools.ZalmerioSystemInfo;

public class HostsManager {

	/**
	 * Only used to create the FileWatcher in init.
	 */
	public static final File HOSTS_DIR = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/hosts/").getAbsoluteFile();
	/**
	 * Base configuration, always read first by load; if it is missing, the user file is not read
	 * either.
	 */
	public static final File HOSTS_MANAGER_FILE = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/hostsManager.xml").getAbsoluteFile();
	/**
	 * User overlay read after the base file; it is also the only file save writes to.
	 */
	public static final File HOSTS_MANAGER_USER_FILE = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/hostsManager.user.xml").getAbsoluteFile();

	/**
	 * Read once per instance from the property hosts.checkForChange, default true; when false,
	 * checkForUpdate never rebuilds the hosts maps.
	 */
	protected boolean HOSTS_CHECK_FOR_CHANGE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("hosts.checkForChange", true);

	public static final String HOSTS_MANAGER_TAG = "HostsManager";
	public static final String HOSTS_MEASUREMENT_CONFIGURATIONS_TAG = "HostMeasurementConfigurations";
	public static final String HOSTS_TAG = "Hosts";

	protected static final Logger log = Logger.getLogger(HostsManager.class);

	/**
	 * Key passed to ResourceManager.isRunnerNode, together with this machine's uid, to decide
	 * whether host measurements run here.
	 */
	public static final String RESOURCE_MANAGER_KEY = "THREADS*;*hostsMeasurements";

	/**
	 * Both flags are fixed when the instance is built, and updateMeasurementRunnerScheduler
	 * registers schedules only when both are true; shouldBeExecuted holds on the master or on a
	 * node picked as runner for RESOURCE_MANAGER_KEY.
	 */
	protected final boolean isDashboardValidAndComponentExists = SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists();
	protected final boolean shouldBeExecuted = Configuration.getInstance().isMaster() || ResourceManager.getInstance().isRunnerNode(Configuration.getMachineNameUid(), RESOURCE_MANAGER_KEY);


	/**
	 * Singleton created lazily by getInstance.
	 */
	private static HostsManager current = null;
	
	/**
	 * Set to true by the first completed updateHosts; while it is false, getHostInfo(host, true)
	 * and getAllHostInfos start a rebuild before reading.
	 */
	protected boolean isHostsInit = false;

	/**
	 * Configured hosts keyed by host name, filled from XML and by updateHostInfo; each rebuild
	 * clones these entries, and save writes them out.
	 */
	protected HashMap hostsInfos = new HashMap();

	/**
	 * Working map of host name to HostInfo that also holds hosts found from logs; updateHosts
	 * replaces the whole map rather than editing it.
	 */
	protected HashMap hosts = new HashMap();

	/**
	 * Log id to host key, kept in step with the log lists inside the entries of hosts.
	 */
	protected HashMap logToHost = new HashMap();

	/**
	 * Lock for writes to hostsInfos in updateHostInfo and deleteHost.
	 */
	protected transient Object hostsInfosSynch = new Object();

	/**
	 * Lock for swapping or editing hosts; single lookups in getHostInfo also read under it.
	 */
	protected transient Object hostsSynch = new Object();

	/**
	 * Default measurement configuration for each measurement type; a later add with the same type
	 * replaces the earlier one.
	 */
	protected HashMap measurementConfigurations = new HashMap();

	/**
	 * Cache of MeasurementExecutionStatus keyed by host + "_" + measurement type, e.g. "srv1_cpu";
	 * the map itself is used as its lock.
	 */
	protected HashMap hostsExecutions = new HashMap();

	protected boolean needToReload = false;

	protected FileWatcher watcher = null;
	
	/**
	 * Newest lastModified time seen among the module config files; -1 means no rebuild has run
	 * yet, and updateHosts uses that to let the first call through.
	 */
	long lastMemberModified = -1;
	
	/**
	 * Read from the property hosts.runComputation, default false.
	 */
	protected boolean useHostsInDashboard = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("hosts.runComputation", false);
	
	/**
	 * Read from the property hosts.collectMeasurementData, default false.
	 */
	protected boolean collectHostsMeasurementData = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("hosts.collectMeasurementData", false);

	/**
	 * Replaced with a new repository by init; setConfiguration fills it when the XML holds a
	 * HostsErrorsRepository element.
	 */
	protected HostsErrorsRepository errorsRepository = new HostsErrorsRepository();
	
	/**
	 * The lock is taken only while no instance exists, and the second null check inside it stops
	 * two threads that both saw null from each building an instance.
	 */
	public static HostsManager getInstance() {
		if (current == null) {
			synchronized (HostsManager.class) {
				if (current == null) {
					current = new HostsManager();
				}
			}
		}
		return current;
	}

	private HostsManager() {
		this(true);
	}

	/**
	 * With doInit false the instance stays empty, which lets load use it as a parse target for the
	 * user file without reading files or calling load again.
	 */
	private HostsManager(boolean doInit) {
		if(doInit) {
			init();
		}
	}
	
	/**
	 * Always returns true, whether or not a rebuild ran.
	 */
	public boolean checkForUpdate() {
		if (HOSTS_CHECK_FOR_CHANGE) {
			updateHosts();
		}
		return true;
	}

	/**
	 * Clears the maps before load so that entries from an earlier load are not kept, then creates
	 * the watcher and a new errors repository.
	 */
	protected void init() {
		needToReload = false;
		hostsInfos.clear();
		hosts.clear();
		logToHost.clear();
		watcher = new FileWatcher(HOSTS_DIR);
		errorsRepository = new HostsErrorsRepository();
		load();
	}

	/**
	 * Writes the output of getConfiguration, which holds the default measurement configurations
	 * and hostsInfos but not the hosts found from logs; any failure is logged and not thrown.
	 */
	public void save() {		
		File f = new File(HOSTS_MANAGER_USER_FILE.getAbsolutePath());
		try {
			Document doc = XMLUtil.buildXml();
			Element e = getConfiguration(doc);
			doc.appendChild(e);
			XMLUtil.saveXml(doc, f);
		} catch (Exception e) {
			log.error("Failed to save HostsManager to " + HOSTS_MANAGER_USER_FILE.getAbsolutePath(), e);
		}
	}

	/**
	 * Base entries go straight into this instance; user entries are parsed into a separate empty
	 * instance and then copied in by merge, so a user entry replaces a base entry with the same
	 * key. Errors are logged with the user file path even when the base file caused them.
	 */
	protected void load() {
		try {
			File f = new File(HOSTS_MANAGER_FILE.getAbsolutePath());
			if (f.exists()) {
				Document doc = XMLUtil.parseXML(HOSTS_MANAGER_FILE.getAbsolutePath());
				NodeList nl = doc.getElementsByTagName(HOSTS_MANAGER_TAG);
				// Only the first HostsManager element in the document is used.
				setConfiguration((Element) nl.item(0));
			} else {
				return;
			}
			
			f = new File(HOSTS_MANAGER_USER_FILE.getAbsolutePath());
			if (f.exists()) {
				Document doc = XMLUtil.parseXML(HOSTS_MANAGER_USER_FILE.getAbsolutePath());
				NodeList nl = doc.getElementsByTagName(HOSTS_MANAGER_TAG);
				HostsManager userHostsManager = new HostsManager(false);
				userHostsManager.setConfiguration((Element) nl.item(0));
				merge(userHostsManager);
				// Runner host lists are recomputed only when a user file exists; this call goes
				// through getAllHostInfos and can therefore start the first updateHosts.
				updateHostsMeasurementRunnersHosts();
			} else {
				return;
			}
		} catch (Exception e) {
			log.error("Failed to load HostsManager from " + HOSTS_MANAGER_USER_FILE.getAbsolutePath(), e);
		}
	}

	/**
	 * Collects every known host, then gives each measurement type its own working set from which
	 * the overload removes hosts that a per-host configuration takes over.
	 */
	protected void updateHostsMeasurementRunnersHosts() {
		Set allHosts = new HashSet();
		HostInfo[] hostInfos = getAllHostInfos();
		for (int i = 0; i < hostInfos.length; i++) {
			allHosts.add(hostInfos[i].getHost());
		}
		String[] measurementTypes = HostMeasurement.getMeasurementTypes();
		if (measurementTypes != null) {
			String measurementType = null;
			Set tmp = new HashSet();
			for (int i = 0; i < measurementTypes.length; i++) {
				measurementType = measurementTypes[i];
				// tmp is refilled with all hosts before each type; removals only take entries out,
				// so each type starts from the full set again.
				tmp.addAll(allHosts);
				updateHostsMeasurementRunnersHosts(hostInfos, tmp, measurementType);
			}
		}
	}

	/**
	 * Hosts with their own configuration of this type leave the default runner's set: if that
	 * configuration has a runner, its hosts are removed, and if it has none, the host itself is
	 * removed. For example, with hosts a, b and c, b having a cpu runner on [b] and c a cpu
	 * configuration without a runner, the default cpu runner gets [a].
	 */
	protected void updateHostsMeasurementRunnersHosts(HostInfo[] hostInfos, Set allHosts, String measurementType) {
		HostInfo hostInfo = null;
		HostMeasurementConfiguration measurementConfiguration = null;
		HostsMeasurementRunner defaultMeasurementRunner = getHostsMeasurementRunner(measurementType);
		HostsMeasurementRunner measurementRunner = null;
		String[] runnerHosts = null;
		String runnerHost = null;
		for (int i = 0; i < hostInfos.length; i++) {
			hostInfo = hostInfos[i];
			measurementConfiguration = hostInfo.getHostMeasurementConfiguration(measurementType);
			if (measurementConfiguration != null) {
				measurementRunner = measurementConfiguration.getMeasurementRunner();
				if (measurementRunner != null) {
					runnerHosts = measurementRunner.getHosts();
					// A per-host runner with no hosts removes nothing, so its host stays with the
					// default runner.
					if (runnerHosts != null && runnerHosts.length > 0) {
						for (int j = 0; j < runnerHosts.length; j++) {
							runnerHost = runnerHosts[j];
							allHosts.remove(runnerHost);
						}
					}
				} else {
					allHosts.remove(hostInfo.getHost());
				}
			}
		}
		// Nothing is assigned when the type has no default configuration or that configuration has
		// no runner.
		if (defaultMeasurementRunner != null) {
			runnerHosts = (String[]) allHosts.toArray(new String[allHosts.size()]);
			defaultMeasurementRunner.setHosts(runnerHosts);
		}
	}

	/**
	 * Builds a HostsManager element holding a HostMeasurementConfigurations element and a Hosts
	 * element; entries whose getConfiguration returns null are left out.
	 */
	protected Element getConfiguration(Document doc) {
		Element e = doc.createElement(HOSTS_MANAGER_TAG);

		Element measurementConfigurationsElem = doc.createElement(HOSTS_MEASUREMENT_CONFIGURATIONS_TAG);
		Iterator it = measurementConfigurations.values().iterator();
		HostMeasurementConfiguration measurementConfiguration = null;
		Element configurationElem = null;
		while (it.hasNext()) {
			measurementConfiguration = (HostMeasurementConfiguration) it.next();
			configurationElem = measurementConfiguration.getConfiguration(doc);
			if (configurationElem != null) {
				measurementConfigurationsElem.appendChild(configurationElem);
			}
		}
		e.appendChild(measurementConfigurationsElem);

		Element hostsElem = doc.createElement(HOSTS_TAG);
		it = hostsInfos.values().iterator();
		HostInfo hostInfo = null;
		Element hostInfoElem = null;
		while (it.hasNext()) {
			hostInfo = (HostInfo) it.next();
			hostInfoElem = hostInfo.getConfiguration(doc);
			if (hostInfoElem != null) {
				hostsElem.appendChild(hostInfoElem);
			}
		}
		e.appendChild(hostsElem);

		return e;
	}

	/**
	 * Reads only the first HostMeasurementConfigurations and Hosts children; entries go through
	 * the add methods, so ones without a type or host are dropped and later duplicates replace
	 * earlier ones.
	 */
	protected void setConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, HOSTS_MEASUREMENT_CONFIGURATIONS_TAG);
		Element configurationsElem = (list != null && list.size() > 0) ? (Element) list.get(0) : null;
		list = (configurationsElem != null) ? XMLUtil.getChildsElementsByTagName(configurationsElem, "HostMeasurementConfiguration") : null;
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				HostMeasurementConfiguration measurementConfiguration = new HostMeasurementConfiguration();
				measurementConfiguration.setConfiguration(e);
				addHostMeasurementConfiguration(measurementConfiguration);
			}
		}

		list = XMLUtil.getChildsElementsByTagName(elem, HOSTS_TAG);
		Element hostsElem = (list != null && list.size() > 0) ? (Element) list.get(0) : null;
		list = (hostsElem != null) ? XMLUtil.getChildsElementsByTagName(hostsElem, "HostInfo") : null;
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				HostInfo hostInfo = new HostInfo();
				hostInfo.setConfiguration(e);
				addHostInfo(hostInfo);
			}
		}
		
		// The repository element is found with getElementByTagName rather than as a direct child,
		// unlike the two lists above.
		Element repositoryElem = XMLUtil.getElementByTagName(elem, "HostsErrorsRepository");
		if(repositoryElem != null) {
			if(errorsRepository == null) {
				errorsRepository = new HostsErrorsRepository();
			}
			errorsRepository.setConfiguration(repositoryElem);
		}
	}

	/**
	 * Keyed by measurement type; a null configuration or one without a type is ignored.
	 */
	public void addHostMeasurementConfiguration(HostMeasurementConfiguration measurementConfiguration) {
		if (measurementConfiguration != null && measurementConfiguration.getMeasurementType() != null) {
			measurementConfigurations.put(measurementConfiguration.getMeasurementType(), measurementConfiguration);
		}
	}

	public HostMeasurementConfiguration getHostMeasurementConfiguration(String host, String measurementType) {
		return getHostMeasurementConfiguration(host, measurementType, true);
	}

	/**
	 * Looks up the host's own configuration first and uses the default for the type only when the
	 * flag allows; the lookup can start the first updateHosts through getHostInfo.
	 */
	public HostMeasurementConfiguration getHostMeasurementConfiguration(String host, String measurementType, boolean useDefaultIfEmpty) {
		HostInfo hostInfo = getHostInfo(host);
		HostMeasurementConfiguration configuration = null;
		if (hostInfo != null) {
			configuration = hostInfo.getHostMeasurementConfiguration(measurementType);
		}
		if(configuration == null && useDefaultIfEmpty) {
			configuration = getDefaultHostMeasurementConfiguration(measurementType);
		}
		return configuration;
	}

	public HostMeasurementConfiguration getDefaultHostMeasurementConfiguration(String measurementType) {
		return (HostMeasurementConfiguration) measurementConfigurations.get(measurementType);
	}

	/**
	 * Returns the map itself, so changes made by a caller change this manager's defaults.
	 */
	public HashMap getDefaultHostMeasurementConfigurations() {
		return measurementConfigurations;
	}

	public HashMap getHostMeasurementConfigurations(String host) {
		return getHostMeasurementConfigurations(host, true);
	}

	/**
	 * Builds a new map over every measurement type and leaves out types with no result; with
	 * defaults on, a host without its own settings gets every type that has a default.
	 */
	public HashMap getHostMeasurementConfigurations(String host, boolean useDefaultIfEmpty) {
		HashMap measurementConfigurations = new HashMap();
		HostMeasurementConfiguration measurementConfiguration = null;
		String[] measurementTypes = HostMeasurement.getMeasurementTypes();
		for (int i = 0; i < measurementTypes.length; i++) {
			measurementConfiguration = getHostMeasurementConfiguration(host, measurementTypes[i], useDefaultIfEmpty);
			if (measurementConfiguration != null) {
				measurementConfigurations.put(measurementTypes[i], measurementConfiguration);
			}
		}
		return measurementConfigurations;
	}
	
	/**
	 * Takes computation logics from the default configurations only, skipping those that have
	 * none.
	 */
	public HostMeasurementComputationLogic[] getHostMeasurementComputationLogics() {
		List measurementComputationLogicsList = new ArrayList();
		Iterator it = measurementConfigurations.values().iterator();
		HostMeasurementConfiguration measurementConfiguration = null;
		HostMeasurementComputationLogic measurementComputationLogic = null;
		while(it.hasNext()) {
			measurementConfiguration = (HostMeasurementConfiguration) it.next();
			measurementComputationLogic = measurementConfiguration.getMeasurementComputationLogic();
			if(measurementComputationLogic != null) {
				measurementComputationLogicsList.add(measurementComputationLogic);
			}
		}
		return (HostMeasurementComputationLogic[]) measurementComputationLogicsList.toArray(new HostMeasurementComputationLogic[measurementComputationLogicsList.size()]);
	}

	/**
	 * Keyed by host name; a null entry or one without a host is ignored, and an existing entry
	 * with the same host is replaced.
	 */
	protected void addHostInfo(HostInfo hostInfo) {
		if (hostInfo != null && hostInfo.getHost() != null) {
			hostsInfos.put(hostInfo.getHost(), hostInfo);
		}
	}

	/**
	 * Covers default and per-host runners alike, but only those that have a scheduled operation.
	 */
	public void initMeasurementRunnersScheduler() {
		HostsMeasurementRunner[] runners = getAllHostsMeasurementRunners();
		for (int i = 0; i < runners.length; i++) {
			if (runners[i].getSchedOp() != null) {
				updateMeasurementRunnerScheduler(runners[i]);
			}
		}
	}

	/**
	 * Does nothing unless the dashboard check passed and this node should run measurements. A
	 * MultiScheduledOperation is split into its list of operations, and any other operation is
	 * used alone. When the operation's job is a HostsMeasurementExecutionJob, the runner's current
	 * hosts are copied into it so the job measures the hosts assigned by
	 * updateHostsMeasurementRunnersHosts.
	 */
	protected void updateMeasurementRunnerScheduler(HostsMeasurementRunner runner) {
		if (runner == null) {
			return;
		}
		if (isDashboardValidAndComponentExists && shouldBeExecuted) {
			List scheduledOpsList = new ArrayList();
			if(runner.getSchedOp() != null) {
				XpoScheduledOperation op = runner.getSchedOp();
				if(op instanceof MultiScheduledOperation) {
					MultiScheduledOperation multi = (MultiScheduledOperation)op;
					List schedOps = multi.getSchedOps();
					if(schedOps != null) {
						scheduledOpsList.addAll(schedOps);
					}
				}else {
					scheduledOpsList.add(op);
				}
				XpoJob job = op.getDetails().getXpoJob();
				if(job instanceof HostsMeasurementExecutionJob) {
					HostsMeasurementExecutionJob hostsMeasurementExecutionJob = (HostsMeasurementExecutionJob)job;
					hostsMeasurementExecutionJob.setHosts(runner.getHosts());
				}
			}
			// A runner without an operation still reaches here with an empty list, which replaces
			// whatever was scheduled under its id.
			updateMeasurementRunnerScheduler(runner, scheduledOpsList);
		}
	}

	/**
	 * The schedule id carries a host only when the runner covers exactly one host: [srv1] gives
	 * the id for srv1 and the type, while [a, b] or no hosts gives the id with a null host, the
	 * same id removeMeasurementRunnerScheduler builds for the default runner.
	 */
	protected void updateMeasurementRunnerScheduler(HostsMeasurementRunner measurementRunner, List scheduledOpsList) {
		String host = null;
		String[] hosts = measurementRunner.getHosts();
		if(hosts != null && hosts.length == 1) {
			host = hosts[0];
		}
		String id = DashboardAdminHelper.getHostsMeasurementRunnerId(host, measurementRunner.getMeasurementType());
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.setScheduledOps(id, scheduledOpsList);
	}

	/**
	 * Null when the type has no default configuration.
	 */
	public HostsMeasurementRunner getHostsMeasurementRunner(String measurementType) {
		HostMeasurementConfiguration measurementConfiguration = getDefaultHostMeasurementConfiguration(measurementType);
		if (measurementConfiguration != null) {
			return measurementConfiguration.getMeasurementRunner();
		}
		return null;
	}

	/**
	 * Lists the default runner of every type first, then every per-host runner, walking hosts in
	 * the order getAllHostInfos returns them.
	 */
	public HostsMeasurementRunner[] getAllHostsMeasurementRunners() {
		List hostsMeasurementRunners = new ArrayList();
		HostsMeasurementRunner measurementRunner = null;

		HostMeasurementConfiguration measurementConfiguration = null;
		String[] measurementTypes = HostMeasurement.getMeasurementTypes();
		String measurementType = null;
		if (measurementTypes != null) {
			for (int i = 0; i < measurementTypes.length; i++) {
				measurementType = measurementTypes[i];
				measurementRunner = getHostsMeasurementRunner(measurementType);
				if (measurementRunner != null) {
					hostsMeasurementRunners.add(measurementRunner);
				}
			}
		}
		HostInfo[] hostInfos = getAllHostInfos();
		HostInfo hostInfo = null;
		for (int i = 0; i < hostInfos.length; i++) {
			hostInfo = hostInfos[i];
			for (int j = 0; j < measurementTypes.length; j++) {
				measurementType = measurementTypes[j];
				measurementConfiguration = hostInfo.getHostMeasurementConfiguration(measurementType);
				if (measurementConfiguration != null) {
					measurementRunner = measurementConfiguration.getMeasurementRunner();
					if (measurementRunner != null) {
						hostsMeasurementRunners.add(measurementRunner);
					}
				}
			}
		}
		return (HostsMeasurementRunner[]) hostsMeasurementRunners.toArray(new HostsMeasurementRunner[hostsMeasurementRunners.size()]);
	}
	
	/**
	 * Keeps the largest modification time seen so far in lastMemberModified.
	 */
	protected void updateLastModified(File[] files) {
		for(int i=0; i < files.length; i++) {
			long modified = files[i].lastModified();
			if(modified > lastMemberModified) {
				lastMemberModified = modified;
			}
		}
	}

	/**
	 * Serialized on the instance. The first call (lastMemberModified is -1) always rebuilds; after
	 * that, a non-cluster node returns at once, and a cluster node rebuilds only when
	 * ModuleMemberChecker reports a newer modification. For example, with 1000 stored, a reported
	 * 1000 returns and 1200 rebuilds. The new maps are fully built before the swap, so readers see
	 * either the old maps or the new ones.
	 */
	public synchronized void updateHosts() {
		if(lastMemberModified != -1) {
			if(!Configuration.getInstance().isCluster()) {
				return;
			} 
		}
		ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
		moduleMemberChecker.update();
		long lastModified = moduleMemberChecker.getLastMemberModified();
		if(!Configuration.getInstance().isCluster() || lastModified > lastMemberModified) {
			//refresh
		} else {
			return;
		}
		
		try {
			String dir = ModuleMemberManager.MODULES_CONF_DIR;
			File mdir = new ZalmeRioFileWrapper(new File(dir));

			File[] files = mdir.listFiles(new ModuleMemberManager.LogModuleFileFilter());
			// Starts from clones made by HostInfo.clone so that attaching logs works on these
			// copies and not on the entries kept in hostsInfos.
			HashMap hosts = getClonedHostsInfos();
			HashMap logToHost = new HashMap();
			
			// The stored time comes from the listed files, while the check above compares it
			// against the checker's value.
			updateLastModified(files);
			ModuleMember[] logs = SiteManagment.getInstance().getAllLogBrowsersIds();
			updateHosts(logs, hosts, logToHost);
			// The init flag and both maps change together under hostsSynch, so getHostInfo never
			// sees a new hosts map with the old logToHost.
			synchronized(hostsSynch) {
				
				isHostsInit = true;
				this.hosts = hosts;
				this.logToHost = logToHost;
			}
		} catch (Exception e) {
			log.error("Failed to update hosts list", e);
		}
	}
	
	/**
	 * New map keyed by host name, holding a clone of each configured entry.
	 */
	protected HashMap getClonedHostsInfos() {
		HashMap map = new HashMap();
		Iterator it = hostsInfos.values().iterator();
		while(it.hasNext()) {
			HostInfo info = (HostInfo)it.next();
			info = (HostInfo) info.clone();
			map.put(info.getHost(), info);
		}
		return map;
	}

	protected HashMap updateHosts(ModuleMember[] logs, HashMap hosts, HashMap logToHost) {
		return updateHosts(logs, hosts, logToHost, true);
	}
	
	/**
	 * The host is resolved in this order, each source tried only while no host is known yet: the
	 * member's own host (when allowed), its Account, the DataSource "machine" attribute, the
	 * RemoteZalmerio "host" attribute, and NameExpression directories. A log left without a host is
	 * attached to localhost.
	 */
	protected HashMap updateHosts(ModuleMember[] logs, HashMap hosts, HashMap logToHost, boolean useModuleMemberHost) {
		// Members that carry their own host are not attached in the loop; they are kept in
		// logsToUpdate and attached afterwards through updateFromHostInfo, which attaches only
		// when that host already has an entry. Any exception stops the walk and the maps are
		// returned as far as they were filled.
		try {
			ModuleMember currentLog = null;
			String id = null;
			HashMap logsToUpdate = new HashMap();
			boolean updatedHost = false;
			if (logs != null) {
				for (int i = 0; i < logs.length; i++) {
					updatedHost = false;
					currentLog = logs[i];
					id = currentLog.getId();
					if(useModuleMemberHost && currentLog.getHost() != null) {
						String host = currentLog.getHost();     
						// Passing false stops getHostInfo from starting another rebuild inside
						// this one; the entry is taken from the current hosts map and copied into
						// the map being built.
						HostInfo hostInfo = getHostInfo(host, false);
						if(hostInfo != null) {
							hosts.put(host, hostInfo);
						}
						logsToUpdate.put(id, host);
					} else {
						Element browserElement = SiteManagment.getInstance().getBrowserElem(id, false);
						if (browserElement != null) {
							String host = null;
							String name = null;
							String type = null;
							String accountId = null;
							Element accountElement = XMLUtil.getElementByTagName(browserElement, "Account");
							if (accountElement != null) {
								accountId = accountElement.getAttribute("id");
								Account account = AddressBook.getInstance().getAccountById(accountId);
								// Telnet accounts give a unix host, while FTP, HTTP (the host of
								// the URL) and database accounts give type "na"; an account of any
								// other type leaves host, name and type null.
								if (account instanceof TelnetAccount) {
									host = ((TelnetAccount) account).getHost();
									name = ((TelnetAccount) account).getHost();
									type = "unix";
								} else if (account instanceof FTPAccount) {
									host = ((FTPAccount) account).getHost();
									name = ((FTPAccount) account).getHost();
									type = "na";
								} else if (account instanceof HttpAccount) {
									host = ((HttpAccount) account).getUrl().getHost();
									name = ((HttpAccount) account).getUrl().getHost();
									type = "na";
								} else if (account instanceof DBAccount) {
									XpoDriversManager driverMgr = XpoDriversManager.getInstance();
									// If the driver type is unknown, host stays null but type is
									// already "na", so the later sources can still supply a host.
									XpoDriverInfo driverInfo = driverMgr.getDriverById(((DBAccount) account).getDriverType());
									if (driverInfo != null) {
										DBAccountBuilder builder = DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);
	
										builder.updateFromAccount(((DBAccount) account));
										
										host = builder.getHost();
										name = builder.getHost();
									}
									type = "na";
								}
	
							}
	
							// Windows data sources name their machine in the "machine" attribute;
							// an empty attribute counts as absent.
							if (host == null) {
								Element dataSourceElement = XMLUtil.getElementByTagName(browserElement, "DataSource");
								if (dataSourceElement != null) {
									String machine = dataSourceElement.getAttribute("machine");
									if (machine != null && machine.length() > 0) {
										host = machine;
										name = machine;
										type = "windows";
									}
								}
							}
	
							if (host == null) {
								Element remoteZalmerioElement = XMLUtil.getElementByTagName(browserElement, "RemoteZalmerio");
								if (remoteZalmerioElement != null) {
									String remoteHost = remoteZalmerioElement.getAttribute("host");
									if (remoteHost != null && remoteHost.length() > 0) {
										host = remoteHost;
										name = remoteHost;
										type = "na";
									}
								}
							}
	
							// Follows the first DataBuilder, RecordsBuilder, RecordBuilder and
							// DataSource in turn; if that DataSource has no NameExpression
							// children, the first DataSource nested inside it is tried instead.
							if (host == null) {
								Element dataBuilderElement = XMLUtil.getFirstElementByTagName(browserElement, "DataBuilder");
								if (dataBuilderElement != null) {
									Element recordsBuilderElement = XMLUtil.getFirstElementByTagName(dataBuilderElement, "RecordsBuilder");
									
									if(recordsBuilderElement != null) {
										Element recordBuilderElement = XMLUtil.getFirstElementByTagName(recordsBuilderElement, "RecordBuilder");
										
										if(recordBuilderElement != null) {
											Element dataSourceElement = XMLUtil.getFirstElementByTagName(recordBuilderElement, "DataSource");
											if(dataSourceElement != null) {
												List nameExpressionElements = XMLUtil.getChildsElementsByTagName(dataSourceElement, "NameExpression");
												if(nameExpressionElements != null) {
													if(nameExpressionElements.size() > 0) {
														// A true result means handlePath has already
														// attached the log, even to localhost, so the final
														// updateHost below is skipped.
														updatedHost = handleNameExpressionElements(hosts, logToHost, id, nameExpressionElements);
													}else {
														//try inner dataSource
														Element innerDataSourceElement = XMLUtil.getFirstElementByTagName(dataSourceElement, "DataSource");
														if(innerDataSourceElement != null) {
															nameExpressionElements = XMLUtil.getChildsElementsByTagName(innerDataSourceElement, "NameExpression");
															if(nameExpressionElements != null) {
																
																updatedHost = handleNameExpressionElements(hosts, logToHost, id, nameExpressionElements);
															}
														}
													}
												}
											}
										}
									}
								}
							}
							
							// A log that no source resolved reaches updateHost with a null host
							// and is attached to localhost, keeping any account id found.
							if (!updatedHost) {
								updateHost(hosts, logToHost, host, name, type, id, accountId);
							}
						}
					}
				}
				// Attaches the deferred members now that the new map holds the entries copied in
				// the loop above.
				Iterator it = logsToUpdate.entrySet().iterator();
				Map.Entry entry = null;
				String logId = null;
				String hostId = null;
				while(it.hasNext()) {
					entry = (Map.Entry)it.next();
					logId = (String)entry.getKey();
					hostId = (String)entry.getValue();
					updateFromHostInfo(hosts, logToHost, hostId, logId);
				}
				
				return hosts;
			}
		} catch (Exception e) {
			log.error("Failed to update hosts list", e);
		}
		return hosts;
	}

	
	/**
	 * Copies the name, type and default account of the existing entry, so the log is attached
	 * without changing them; an unknown host attaches nothing.
	 */
	protected void updateFromHostInfo(HashMap hosts, HashMap logToHost, String host, String lbmId) throws Exception {
		HostInfo hostInfo = (HostInfo)hosts.get(host);
		if(hostInfo != null) {
			String name = hostInfo.getName();
			String type = hostInfo.getType();
			String accountId = hostInfo.getDefaultAccountId();
			updateHost(hosts, logToHost, host, name, type, lbmId, accountId);
		}
	}


	public HostInfo getHostInfo(String host) {
		return getHostInfo(host, true);
	}

	/**
	 * doUpdate true starts the first rebuild if none has run; the lookup itself is made under
	 * hostsSynch.
	 */
	public HostInfo getHostInfo(String host, boolean doUpdate) {
		if (!isHostsInit && doUpdate) {
			updateHosts();
		}
		HostInfo info;
		synchronized (hostsSynch) {
			info = (HostInfo) hosts.get(host);
		}
		return info;
	}

	/**
	 * Returns a new set built from the host's log ids, or null when the host is unknown or has no
	 * list.
	 */
	public Set getHostLogs(String host) {
		HostInfo hostInfo = getHostInfo(host);
		if (hostInfo != null) {
			ArrayList list = hostInfo.getLogIds();
			if (list != null) {
				return new HashSet(list);
			}
		}
		return null;
	}

	/**
	 * Handles every non-null NameExpression and reports true if any was handled, whatever host
	 * each one resolved to.
	 */
	private boolean handleNameExpressionElements(HashMap hosts, HashMap logToHost, String id, List nameExpressionElements) throws Exception {
		Element nameExpressionElement = null;
		boolean updatedHost = false;
		for(int j=0; j< nameExpressionElements.size(); j++) {
			nameExpressionElement = (Element)nameExpressionElements.get(j);	
	
			if(nameExpressionElement != null) {
				String dir = nameExpressionElement.getAttribute("dir");
				handlePath(hosts, logToHost, id, dir);
				updatedHost = true;
			}
		}
		return updatedHost;
	}

	/**
	 * Placeholders of the form ${...} are first replaced by environment values. For a UNC path the
	 * host is the text between the two leading separators and the next separator of either kind:
	 * \\srv01\share\logs and //srv01/logs both give srv01. A local path, or //srv01 with no
	 * further separator, leaves host null, and the log goes to localhost.
	 */
	private void handlePath(HashMap hosts, HashMap logToHost, String id, String dir) throws Exception {
		String host = null;
		String name = null;
		String type = null;
		if(dir.indexOf("${") > -1){
			dir = ZalmerioUtil.replaceWithEnvVariables(dir);
		}
		// UNC path: the host is the part between the leading separators and the next one
		if (dir.startsWith("//") || dir.startsWith("\\\\")) {
			int index1 = dir.indexOf("/", 2);
			int index2 = dir.indexOf("\\", 2);
			int index = -1;
			if (index1 != -1 && index2 != -1) {
				index = Math.min(index1, index2);
			} else if (index1 != -1) {
				index = index1;
			} else {
				index = index2;
			}
			if (index != -1) {
				host = dir.substring(2, index);
				name = host;
				type = "windows";
			}
		}
		updateHost(hosts, logToHost, host, name, type, id);
	}

	/**
	 * Attaches the log without an account id.
	 */
	private void updateHost(HashMap hosts, HashMap logToHost, String host, String name, String type, String id) throws Exception {
		updateHost(hosts, logToHost, host, name, type, id, null);
	}

	/**
	 * A null host becomes localhost, typed from the running OS. A new entry gets the account as
	 * its default and an empty log list. For an existing entry, the account fills an empty
	 * default, or else is added once to accountsIds: with default A, a call with B adds B, and a
	 * second call with B adds nothing. The log id is added only once, and logToHost changes only
	 * when it is added.
	 */
	private void updateHost(HashMap hosts, HashMap logToHost, String host, String name, String type, String id, String accountId) throws Exception {
		if (host == null) {
			host = "localhost";
			name = "localhost";
			type = ZalmerioSystemInfo.isWindows() ? "windows" : "unix";
		}
		if (host != null) {
			HostInfo hostInfo = (HostInfo) hosts.get(host);
			ArrayList logIds;
			if (hostInfo == null) {
				hostInfo = new HostInfo(host, name, type);
				hostInfo.setDefaultAccountId(accountId);
				logIds = new ArrayList();
				hostInfo.setLogIds(logIds);
				
			} else {
				logIds = hostInfo.getLogIds();
				if (logIds == null) {
					logIds = new ArrayList();
					hostInfo.setLogIds(logIds);
				}
				if (accountId != null) {
					String accId = hostInfo.getDefaultAccountId();
					if (accId == null || accId.length() == 0) {
						hostInfo.setDefaultAccountId(accountId);
					} else {
						List accountsIds = hostInfo.getAccountsIds();
						if (accountsIds == null) {
							accountsIds = new ArrayList();
							hostInfo.setAccountsIds(accountsIds);
						}
						String tmp = null;
						boolean found = false;
						for (int i = 0; i < accountsIds.size(); i++) {
							tmp = (String) accountsIds.get(i);
							if (tmp.equals(accountId)) {
								found = true;
								break;
							}
						}
						if (!found) {
							hostInfo.addAccountId(accountId);
						}
					}
				}
			}
			
			if (!logIds.contains(id)) {
				logIds.add(id);
				logToHost.put(id, host);
			}
			hosts.put(host, hostInfo);
		}
	}
	
	/**
	 * Includes hosts that have no logs.
	 */
	public HostInfo[] getAllHostInfos() {
		return getAllHostInfos(false);
	}

	/**
	 * Starts the first rebuild if needed, then returns a new array of the current hosts, keeping
	 * only those isUseInDashboard accepts when the flag is set.
	 */
	public HostInfo[] getAllHostInfos(boolean useInDashboardOnly) {
		if (!isHostsInit) {
			updateHosts();
		}
		
		if(useInDashboardOnly) {
			Iterator it = hosts.values().iterator();
			HostInfo hostInfo = null;
			List result = new ArrayList();
			while(it.hasNext()) {
				hostInfo = (HostInfo)it.next();
				if(isUseInDashboard(hostInfo)) {
					result.add(hostInfo);
				}
			}
			return (HostInfo[]) result.toArray(new HostInfo[result.size()]);
		} else {
			return (HostInfo[]) hosts.values().toArray(new HostInfo[hosts.size()]);
		}
	}

	/**
	 * Returns hosts without their own configuration of this type, meaning those that fall back to
	 * the default; a null type gives null.
	 */
	public String[] getAllDefaultMeasurementInfoHosts(String measurementType) {
		if (measurementType == null) {
			return null;
		}
		List hostsList = new LinkedList();

		HostInfo[] hostInfos = getAllHostInfos();
		HostInfo hostInfo = null;

		HostMeasurementConfiguration measurementConfiguration = null;

		for (int i = 0; i < hostInfos.length; i++) {
			hostInfo = hostInfos[i];
			measurementConfiguration = hostInfo.getHostMeasurementConfiguration(measurementType);
			if (measurementConfiguration == null) {
				hostsList.add(hostInfos[i].getHost());
			}
		}
		return (String[]) hostsList.toArray(new String[hostsList.size()]);
	}

	/**
	 * Linear search over all hosts; the first host whose log list contains the id is returned.
	 */
	public HostInfo getLogsHostFromCache(String lbmId) {
		HostInfo[] hostInfos = getAllHostInfos();
		if (hostInfos != null) {
			for (int i = 0; i < hostInfos.length; i++) {
				if (hostInfos[i].containsLog(lbmId)) {
					return hostInfos[i];
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Resolves the log's host again into throwaway maps. If that host is already known, the known
	 * entry is used, and account ids found by the fresh resolution are added to it; otherwise the
	 * fresh entry itself is inserted by setLogsHost.
	 */
	public void updateLogsHost(ModuleMember log) {
		HostInfo hostInfo = getLogsHost(log);
		if (hostInfo != null) {
			if(hosts.containsKey(hostInfo.getHost())){
				List accountIds = hostInfo.getAccountsIds();
				hostInfo = (HostInfo) hosts.get(hostInfo.getHost());
				if(accountIds != null){
					for(int i=0; i<accountIds.size() ; i++){
						hostInfo.addAccountId((String)accountIds.get(i));
					}
				}				
			}
			setLogsHost(log.getId(), hostInfo);
		}
	}

	/**
	 * Moving a log to the host it already has does nothing. Otherwise the log leaves its previous
	 * host, and, when a host is given, it joins that host, which is added to hosts if its key is
	 * missing; a null host only detaches.
	 */
	protected void setLogsHost(String lbmId, HostInfo host) {
		HostInfo previousHost = getLogsHostFromCache(lbmId);
		if (previousHost != null) {
			if (host != null && previousHost.getHost().equals(host.getHost())) {
				return;
			}
			previousHost.removeLog(lbmId);
			logToHost.remove(lbmId);
		}
		if (host != null) {
			if (!hosts.containsKey(host.getHost())) {
				hosts.put(host.getHost(), host);
			}
			host.addLog(lbmId);
			logToHost.put(lbmId, host.getHost());
		}
	}

	public void removeLog(String lbmId) {
		setLogsHost(lbmId, null);
	}

	/**
	 * Uses logToHost rather than scanning, so it reflects the last attach or detach recorded
	 * there.
	 */
	protected HostInfo getCachedLogsHost(ModuleMember log) {
		String host = (String) logToHost.get(log.getId());
		if (host != null) {
			return (HostInfo) hosts.get(host);
		}
		return null;
	}

	/**
	 * An empty host string is reported as null.
	 */
	public String getCachedHostForLog(String logId) {
		String host = (String) logToHost.get(logId);
		return (host != null && host.length() == 0) ? null : host;
	}
	
	protected HostInfo getLogsHost(ModuleMember log) {
		return getLogsHost(log, true);
	}
	
	/**
	 * Runs the resolution for one member into new maps and returns one of their values. If several
	 * NameExpression paths resolve to different hosts, the result is whichever entry HashMap
	 * iteration gives first; if the member's own host has no entry, the maps stay empty and null
	 * is returned.
	 */
	protected HostInfo getLogsHost(ModuleMember log, boolean useModuleMemberHost) {
		HashMap hostMap = new HashMap();
		HashMap logToHostMap = new HashMap();

		updateHosts(new ModuleMember[] { log }, hostMap, logToHostMap, useModuleMemberHost);
		
		if (hostMap != null && hostMap.size() > 0) {
			return (HostInfo) (hostMap.values().iterator().next());
		}
		return null;
	}

	public HashMap getHosts() {
		return getHosts(false);
	}

	/**
	 * includeEmpty returns a new map holding every entry; otherwise only hosts with at least one
	 * log are returned.
	 */
	public HashMap getHosts(boolean includeEmpty) {
		if(includeEmpty) {
			return new HashMap(hosts);
		}
		HashMap result = new HashMap();
		Iterator it = hosts.entrySet().iterator();
		Map.Entry entry = null;
		Object key = null;
		HostInfo hostInfo = null;
		while(it.hasNext()) {
			entry = (Map.Entry)it.next();
			key = entry.getKey();
			hostInfo = (HostInfo)entry.getValue();
			if(hostInfo.getLogIds() != null && hostInfo.getLogIds().size() > 0) {
				result.put(key, hostInfo);
			}
		}
		return result;
	}

	/**
	 * A null array means all non-empty hosts; ids that fail to resolve are logged and skipped.
	 */
	public HashMap getLogsByHosts(String[] logIds) {
		if (logIds == null) {
			return getHosts();
		}
		List list = new LinkedList();
		ModuleMember l = null;
		SiteManagment mgmt = SiteManagment.getInstance();
		for (int i = 0; i < logIds.length; i++) {
			try {
				l = mgmt.getModuleMember(logIds[i]);
				if (l != null) {
					list.add(l);
				}
			} catch (Exception e) {
				log.error("Failed to get module member from id " + logIds[i], e);
			}
		}
		return getHosts((ModuleMember[]) list.toArray(new ModuleMember[list.size()]));
	}

	public HashMap getHosts(ModuleMember[] logs) {
		return getHosts(logs, false);
	}
	
	/**
	 * Builds new HostInfo objects that hold only the requested logs, with name, type and
	 * useInDashboardSet copied from the cached host. With logs L1 on srvA and L2 on srvB, asking
	 * for [L1] gives {srvA: [L1]}. includeEmpty also adds clones of hosts that have no logs at
	 * all, but not hosts whose logs were simply not asked for.
	 */
	public HashMap getHosts(ModuleMember[] logs, boolean includeEmpty) {
		if (logs == null) {
			return getHosts(includeEmpty);
		}
		HashMap logsByHosts = new HashMap();
		HostInfo cachedHostInfo = null;
		HostInfo hostInfo = null;
		HostInfo[] hostsInfos = getAllHostInfos();
		for(int i=0; i<hostsInfos.length; i++) {
			hostInfo = (HostInfo)hostsInfos[i].clone();
			if(includeEmpty && (hostInfo.getLogIds() == null || hostInfo.getLogIds().size() == 0)) {
				hostInfo.setLogIds(new ArrayList());			
				logsByHosts.put(hostInfo.getHost(), hostInfo);
			}
		}
		for (int i = 0; i < logs.length; i++) {
			if(logs[i] != null) {
				cachedHostInfo = getCachedLogsHost(logs[i]);
				// Logs with no host recorded in logToHost are left out of the result.
				if (cachedHostInfo != null) {
					String host = cachedHostInfo.getHost();
					if (host != null) {
						hostInfo = (HostInfo) logsByHosts.get(host);
						if (hostInfo == null) {
							hostInfo = new HostInfo(host, cachedHostInfo.getName(), cachedHostInfo.getType());
							hostInfo.setUseInDashboardSet(cachedHostInfo.isUseInDashboardSet());
							logsByHosts.put(host, hostInfo);
						}
						hostInfo.addLog(logs[i].getId());
					}
				}
			}
		}
		return logsByHosts;
	}

	public Set getHostsByLogs() {
		return getHostsByLogs(false);
	}
	
	/**
	 * Same filtering as getHosts(boolean), returned as a set of entries.
	 */
	public Set getHostsByLogs(boolean includeEmpty) {
		if (includeEmpty) {
			return new HashSet(hosts.values());
		}
		HashSet result = new HashSet();
		Iterator it = hosts.values().iterator();
		HostInfo hostInfo = null;
		while(it.hasNext()) {
			hostInfo = (HostInfo)it.next();
			if(hostInfo.getLogIds() != null && hostInfo.getLogIds().size() > 0) {
				result.add(hostInfo);
			}
		}
		return result;
	}

	public Set getHostsByLogs(String[] logIds, boolean includeEmpty) {
		if (logIds == null) {
			return getHostsByLogs(includeEmpty);
		}
		List list = new LinkedList();
		ModuleMember l = null;
		SiteManagment mgmt = SiteManagment.getInstance();
		for (int i = 0; i < logIds.length; i++) {
			try {
				l = mgmt.getModuleMember(logIds[i]);
				if (l != null) {
					list.add(l);
				}
			} catch (Exception e) {
				log.error("Failed to get module member from id " + logIds[i], e);
			}
		}
		return getHostsByLogs((ModuleMember[]) list.toArray(new ModuleMember[list.size()]), includeEmpty);
	}

	/**
	 * Collects the values of getHosts(logs, includeEmpty) into a set.
	 */
	public Set getHostsByLogs(ModuleMember[] logs, boolean includeEmpty) {
		HashMap logsByHosts = getHosts(logs, includeEmpty);
		Collection hosts = logsByHosts.values();
		Set hostsSet = new HashSet();
		hostsSet.addAll(hosts);
		return hostsSet;
	}

	/**
	 * Uses the default configuration of the type only, never a per-host one.
	 */
	public HostMeasurementLogLocationInfo getHostMeasurementLogLocationInfo(String measurementType) {
		HostMeasurementConfiguration measurementConfiguration = getDefaultHostMeasurementConfiguration(measurementType);
		if (measurementConfiguration != null) {
			return measurementConfiguration.getMeasurementLocationInfo();
		}
		return null;
	}
	
	/**
	 * Stores the request's settings on the host's entry, creating one with id and host set to the
	 * host name if missing. The log lists are then brought into line with the request: requested
	 * logs are moved here and dropped logs are resolved again elsewhere. Measurement
	 * configurations and their schedules are replaced, the result is saved when asked, and the
	 * dashboard cache for this host is refreshed. Any Throwable is logged, and whatever ran before
	 * it stays applied.
	 */
	public void updateHostInfo(UpdateHostInfoRequest updateHostInfoRequest) {
		if(!updateHostInfoRequest.isRequestValid()) {
			return;
		}
		try {
			String host = updateHostInfoRequest.getHost();
			String name = updateHostInfoRequest.getName();
			boolean useInDashboard = updateHostInfoRequest.isUseInDashboard();
			boolean useInDashboardSet = updateHostInfoRequest.isUseInDashboardSet();
			Set logIds = updateHostInfoRequest.getLogIds();
			String defaultAccountId = updateHostInfoRequest.getDefaultAccountId();
			UserContext userContext = updateHostInfoRequest.getUserContext();
			
			HostInfo hostInfo = (HostInfo) hosts.get(host);
			if (hostInfo == null) {
				hostInfo = new HostInfo();
				hostInfo.setId(host);
				hostInfo.setHost(host);
			}
			hostInfo.setName(name);
			hostInfo.setUseInDashboardSet(useInDashboardSet);
			// The dashboard flag itself changes only when the request marks it as set.
			if(useInDashboardSet) {
				hostInfo.setUseInDashboard(useInDashboard);
			}
			hostInfo.setDefaultAccountId(defaultAccountId);	
			String type = hostInfo.getType();
			// A default account decides the type: an ssh account gives unix and any other account
			// gives windows; with no account found, the stored type stays.
			if(defaultAccountId != null) {
				Account account = AddressBook.getInstance().getAccountById(defaultAccountId);
				if(account != null) {
					if(account.getType().equals("ssh")) {
						type = "unix";
					}else {
						type = "windows";
					}
				}
			}
			// localhost with an unknown or "na" type takes the running OS type.
			if((type == null || type.equals("na")) && host.equals("localhost")) {
				type = ZalmerioSystemInfo.isWindows() ? "windows" : "unix";
			}
			hostInfo.setType(type);
			
			// The same object goes into both maps, so later log changes on it show in hosts and in
			// what save writes.
			synchronized(hostsSynch) {
				hosts.put(host, hostInfo);
			}
			synchronized(hostsInfosSynch) {
				hostsInfos.put(host, hostInfo);
			}
			
			// Read after the entry is stored, so these are the logs of the entry now in hosts; a
			// newly created entry has none.
			Set previousHostLogs = getHostLogs(host);
			List removedLogs = new ArrayList();
			Iterator it = null;
			// With no log list in the request, every current log counts as removed.
			if(previousHostLogs != null) { 
				if(logIds != null) {
					it = previousHostLogs.iterator();
					String previousHostLog = null;
					while(it.hasNext()) {
						previousHostLog = (String)it.next();
						if(!logIds.contains(previousHostLog)) {
							removedLogs.add(previousHostLog);
						}
					}
				}else {
					removedLogs.addAll(previousHostLogs);
				}
			}			
			
			String logId = null;
			HostInfo previousHostInfo = null;
			String previousHost = null;
			
			// Only requested logs already cached on another host are moved; a requested log with
			// no cached host is not attached here.
			if(logIds != null) {
				it = logIds.iterator();
				while(it.hasNext()) {
					logId = (String)it.next();
					previousHostInfo = getLogsHostFromCache(logId);
					if(previousHostInfo != null) {
						previousHost = previousHostInfo.getHost();
						if(previousHost != null && !previousHost.equals(host)) {
							previousHostInfo.removeLog(logId);
							hostInfo.addLog(logId);
							logToHost.put(logId, hostInfo.getHost());
							// Records the new host for the log through the admin SiteManagment
							// instance.
							SiteManagment.getAdminInstance().updateLogHost(logId, host, userContext, false);
						}
					}
				}
			}
			
			for(int i=0; i<removedLogs.size(); i++) {
				logId = (String)removedLogs.get(i);
				previousHostInfo = getLogsHostFromCache(logId);
				if(previousHostInfo != null) {
					previousHost = previousHostInfo.getHost();
					previousHostInfo.removeLog(logId);
									
					ModuleMember mm = SiteManagment.getInstance().getModuleMember(logId);
					if(mm != null) {
						// False makes the resolution ignore the host stored on the member, so the
						// log falls back to whatever its account or data source paths give.
						HostInfo logHostInfo = getLogsHost(mm, false);
						
						if(logHostInfo != null) {
							String hostTmp = logHostInfo.getHost();
							// The resolved host is attached in both hosts and hostsInfos when
							// present in them; if no host resolves, the log is dropped from
							// logToHost.
							logHostInfo = (HostInfo)hosts.get(hostTmp);
							if(logHostInfo != null) {
								logHostInfo.addLog(logId);
							}
							logHostInfo = (HostInfo)hostsInfos.get(hostTmp);
							if(logHostInfo != null) {
								logHostInfo.addLog(logId);
							}
							logToHost.put(mm.getId(), hostTmp);
						}else {
							logToHost.remove(mm.getId());
						}
					}
					// Records an empty host for the removed log, which getCachedHostForLog would
					// also report as null.
					SiteManagment.getAdminInstance().updateLogHost(logId, "", userContext, false);
				}
			}
			
			// A configuration map replaces the host's settings type by type: a missing type is
			// cleared and its per-host schedule removed, a present one is stored and rescheduled,
			// or its schedule is removed when it has no runner.
			HashMap measurementConfigurations = updateHostInfoRequest.getMeasurementConfigurations();
			if(measurementConfigurations != null) {
				String[] measurementTypes = HostMeasurement.getMeasurementTypes();
				HostMeasurementConfiguration measurementConfiguration = null;
				for(int i=0; i<measurementTypes.length; i++) {
					measurementConfiguration = (HostMeasurementConfiguration)measurementConfigurations.get(measurementTypes[i]);
					if(measurementConfiguration == null) {
						hostInfo.clearHostMeasurementConfiguration(measurementTypes[i]);
						removeMeasurementRunnerScheduler(measurementTypes[i], host);
					}else {
						hostInfo.addHostMeasurementConfiguration(measurementConfiguration);
						if(measurementConfiguration.getMeasurementRunner() != null) {
							updateMeasurementRunnerScheduler(measurementConfiguration.getMeasurementRunner());
						}else {
							removeMeasurementRunnerScheduler(measurementTypes[i], host);
						}
					}
				}
			}else {
				// Without a map, every per-host configuration and schedule of this host is
				// removed.
				hostInfo.clearHostMeasurementConfigurations();
				String[] measurementTypes = HostMeasurement.getMeasurementTypes();
				for(int i=0; i<measurementTypes.length; i++) {
					removeMeasurementRunnerScheduler(measurementTypes[i], host);
				}
			}
			// Runner host lists are recomputed and the file written only when the request asks for
			// it.
			if(updateHostInfoRequest.isDoSave()) {
				updateHostsMeasurementRunnersHosts();
				save();
			}
			// Refreshes only this host's dashboard cache.
			if(useInDashboard) {
				DashboardUpdateCacheQuery query = new DashboardUpdateCacheQuery();
				HashSet hostIdsSet = new HashSet();
				hostIdsSet.add(host);
				query.setHostsIds(hostIdsSet);
				DashboardDataManager.getInstance().updateCache(query);
			}
		}catch(Throwable e) {
			log.error("Failed to update host info of host " + updateHostInfoRequest.getHost(), e);
		}
	}
	
	/**
	 * Builds a computation query for this host, grouped by measurement type only when one is
	 * given; a null or empty type sends the query without a group.
	 */
	public void removeHostComputation(String host, String measurementType) {
		ComputationExecutionQuery query =  new ComputationExecutionQuery(-1, "Host", host, null);
		if(measurementType != null && measurementType.length() != 0) {
			query.setGroup(measurementType);
		}
		ComputationExecutionManager.getInstance().removeComputatationDirectory(query);
	}
	
	public void removeAllHostsComputation(String measurementType) {
		removeAllHostsComputation(measurementType, false);
	}
	
	/**
	 * With onlyIfUseDefault, only hosts that have no measurement configurations of their own are
	 * cleared.
	 */
	public void removeAllHostsComputation(String measurementType, boolean onlyIfUseDefault) {
		HostInfo[] hostInfos = getAllHostInfos();
		for(int i=0; i<hostInfos.length; i++) {
			if(!onlyIfUseDefault || hostInfos[i].getHostMeasurementConfigurations().size() == 0) {
				removeHostComputation(hostInfos[i].getHost(), measurementType);
			}
		}
	}
	
	/**
	 * Entries from the user instance are put over the base ones with the same key, so a user
	 * HostInfo replaces the base entry as a whole rather than field by field.
	 */
	protected void merge(HostsManager userHostsManager) {
		if(userHostsManager != null) {
			HashMap userMgrMeasurementConfigurations = userHostsManager.measurementConfigurations;
			if(userMgrMeasurementConfigurations != null) {
				Iterator it = userMgrMeasurementConfigurations.values().iterator();
				HostMeasurementConfiguration measurementConfiguration = null;
				while(it.hasNext()) {
					measurementConfiguration = (HostMeasurementConfiguration)it.next();
					if(measurementConfiguration != null) {
						addHostMeasurementConfiguration(measurementConfiguration);
					}
				}
			}
			HashMap userMgrHostsInfos = userHostsManager.hostsInfos;
			if(userMgrHostsInfos != null) {
				Iterator it = userMgrHostsInfos.values().iterator();
				HostInfo hostInfo = null;
				while(it.hasNext()) {
					hostInfo = (HostInfo)it.next();
					if(hostInfo != null) {
						addHostInfo(hostInfo);
					}
				}
			}
		}
	}
	
	/**
	 * Can start the first rebuild through getHostInfo; an unknown host gives false.
	 */
	public boolean isUseInDashboard(String host) {
		HostInfo hostInfo = getHostInfo(host);
		if(hostInfo != null) {
			return isUseInDashboard(hostInfo);
		}	
		return false;
	}
	
	/**
	 * True only when dashboard use is not turned off and at least one effective configuration, own
	 * or default, has a data type other than null or "none". For example, useInDashboardSet true
	 * with useInDashboard false gives false, and an unset flag with a default cpu configuration of
	 * type "internal" gives true.
	 */
	public boolean isUseInDashboard(HostInfo hostInfo) {
		if(hostInfo != null) {
			boolean result = false;
			if(!hostInfo.isUseInDashboardSet() || (hostInfo.isUseInDashboard())) {
				HashMap map = getHostMeasurementConfigurations(hostInfo.getHost());
				if(map != null) {
					Iterator iterator = map.values().iterator();
					HostMeasurementConfiguration measurementConfiguration;
					while(iterator.hasNext()) {
						measurementConfiguration = (HostMeasurementConfiguration)iterator.next();
						if(measurementConfiguration.getMeasurementDataType() != null && !measurementConfiguration.getMeasurementDataType().equals("none")) {
							result = true; 
							break;
						}
					}
				}
			}
			return result;	
		}
		return false;
	}
	
	public HashSet getHostIdsByLogs(Set logIdsSet) {
		return getHostIdsByLogs(logIdsSet, false);
	}
	
	/**
	 * logIdsSet must not be null, since it is turned into an array; the result is null rather than
	 * empty when no host matches.
	 */
	public HashSet getHostIdsByLogs(Set logIdsSet, boolean includeEmpty) {
		HashSet hostIdsSet = null;
		Set hosts = getHostsByLogs((String[])logIdsSet.toArray(new String[logIdsSet.size()]), includeEmpty);
		if(hosts != null) {
			Iterator it = hosts.iterator();
			HostInfo hostInfo = null;
			while(it.hasNext()) {
				hostInfo = (HostInfo)it.next();
				if(hostIdsSet == null) {
					hostIdsSet = new HashSet();
				}
				hostIdsSet.add(hostInfo.getHost());
			}
			return hostIdsSet;
		}
		return hostIdsSet;
	}
	
	/**
	 * For each measurement type, a missing configuration removes the default runner's schedule and
	 * a present one becomes the default and is rescheduled; after that, runner hosts are
	 * recomputed and the file is written.
	 */
	public void updateMeasurementConfigurations(HashMap measurementConfigurations) {
		String[] measurementTypes = HostMeasurement.getMeasurementTypes();
		HostMeasurementConfiguration measurementConfiguration = null;
		for(int i=0; i<measurementTypes.length; i++) {
			measurementConfiguration = (HostMeasurementConfiguration)measurementConfigurations.get(measurementTypes[i]);
			if(measurementConfiguration == null) {
				removeMeasurementRunnerScheduler(measurementTypes[i], null);
			}else {
				addHostMeasurementConfiguration(measurementConfiguration);
				handleMeasurementConfigurationRunner(measurementConfiguration);
			}
		}
		updateHostsMeasurementRunnersHosts();
		save();
	}
	
	/**
	 * Schedules under the runner's own id and does not split a MultiScheduledOperation, unlike
	 * updateMeasurementRunnerScheduler; the cast requires the scheduling manager to be an
	 * XpoQuartzSchedMgr.
	 */
	protected void handleMeasurementConfigurationRunner(HostMeasurementConfiguration measurementConfiguration) {
		XpoQuartzSchedMgr mgr = (XpoQuartzSchedMgr)ZalmeRioScheduleFactory.getSchdulingManager();
		XpoScheduledOperation scheduledOp = null;
		HostsMeasurementRunner measurementRunner = measurementConfiguration.getMeasurementRunner();
		if(measurementRunner != null) {
			scheduledOp = measurementRunner.getSchedOp();	
			List scheduledOpsList = new ArrayList();
			if(scheduledOp != null) {
				scheduledOpsList.add(scheduledOp);
			}
			mgr.setScheduledOps(measurementRunner.getId(), scheduledOpsList);
		}else {
			removeMeasurementRunnerScheduler(measurementConfiguration.getMeasurementType(), null);
		}
	}
	
	/**
	 * A null host gives the schedule id of the type's default runner.
	 */
	protected void removeMeasurementRunnerScheduler(String measurementType, String host) {
		String id = DashboardAdminHelper.getHostsMeasurementRunnerId(host, measurementType);
		XpoQuartzSchedMgr mgr = (XpoQuartzSchedMgr)ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.removeScheduleOp(id);
	}
	
	/**
	 * Runs under the hostsExecutions lock. The status is saved in reports/hosts/<host>/<type>/, or
	 * in the host folder when the type is null, creating the folders first; errors there are
	 * logged and the status is still cached. The status is then marked as having no data when this
	 * run failed, no earlier cached status showed data, and the folder now holds at most one file.
	 * A first failing run whose folder holds only the file save wrote is an example.
	 */
	public void updateHostExecutionStatus(String host, int status, long executionTime, String errorMessage, String measurmentType) {
		synchronized(hostsExecutions) {
			MeasurementExecutionStatus oldMeasureStatus = (MeasurementExecutionStatus) hostsExecutions.get(host + "_" + measurmentType);
			MeasurementExecutionStatus measureStatus = new MeasurementExecutionStatus(status, executionTime, errorMessage);
			File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "reports/" + "hosts/" + host + "/" + (measurmentType == null ? "" : measurmentType + "/"));
			
			if (!dir.exists()) {
				if(!dir.mkdirs()) {
					log.error("Failed to save MeasurementExecutionStatus in directory " + dir);
				}
			}
			
			try {
				measureStatus.save(dir);
			} catch (Exception e) {
				log.error("Failed to save MeasurementExecutionStatus in directory " + dir, e);
			}
			
			if ((oldMeasureStatus == null || !oldMeasureStatus.isDataExists()) && measureStatus.measurementExecutionFailed()) {
				File[] files = dir.listFiles();
				if (files == null || files.length <= 1) {
					measureStatus.setDataExists(false);
				}
			}
			hostsExecutions.put(host + "_" + measurmentType, measureStatus);
		}
	}
	
	/**
	 * A missing status file clears the cache entry and gives null. Otherwise the cached status is
	 * returned, or one is loaded from the folder with the same no-data rule as
	 * updateHostExecutionStatus; a loaded status is returned but not put into hostsExecutions.
	 */
	public MeasurementExecutionStatus getLastHostExecution(String host, String measurmentType) {
		File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "reports/" + "hosts/" + host + "/" + (measurmentType == null ? "" : measurmentType + "/"));
		File f = MeasurementExecutionStatus.getStatusFile(dir);
		if (!f.exists()) {
			synchronized(hostsExecutions) {
				hostsExecutions.remove(host + "_" + measurmentType);			
			}
			return null;
		}
		MeasurementExecutionStatus lastExecution = (MeasurementExecutionStatus) hostsExecutions.get(host + "_" + measurmentType);
		if (lastExecution == null) {
			synchronized(hostsExecutions) {
				lastExecution = MeasurementExecutionStatus.createMeasurementExecutionStatus(dir);
				if (lastExecution != null && lastExecution.measurementExecutionFailed()) {
					File[] files = dir.listFiles();
					if (files == null || files.length <= 1) {
						lastExecution.setDataExists(false);
					}
				}
			}
		}
		
		return lastExecution;
	}

	/**
	 * Only a known host with no logs is deleted: it leaves both maps and the cached cpu, memory
	 * and diskSpace statuses, runner hosts are recomputed and the file is saved, and its
	 * computation data is removed only when asked.
	 */
	public void deleteHost(String host, boolean deleteMetricsData) {
		HostInfo hostInfo = getHostInfo(host);
		if (hostInfo != null && (hostInfo.getLogIds() == null || hostInfo.getLogIds().isEmpty() )) {
			synchronized(hostsSynch) {
				hosts.remove(host);
			}
			synchronized(hostsInfosSynch) {
				hostsInfos.remove(host);
			}
			
			synchronized(hostsExecutions) {
				hostsExecutions.remove(host + "_" + "cpu");
				hostsExecutions.remove(host + "_" + "memory");
				hostsExecutions.remove(host + "_" + "diskSpace");
			}
			updateHostsMeasurementRunnersHosts();
			save();
			if(deleteMetricsData) {
				removeHostComputation(host, null);
			}
		}
	}
	
	public void removeHostExecutionStatusFromCache(String host, String measurmentType) {
		synchronized(hostsExecutions) {
			hostsExecutions.remove(host + "_" + measurmentType);
		}
	}
	
	/**
	 * Reads the cache without taking the hostsExecutions lock.
	 */
	public boolean isHostExecutionStatusCacheExists(String host, String measurmentType) {
		return hostsExecutions.containsKey(host + "_" + measurmentType);
	}
	
	/**
	 * Each lookup below returns its argument unchanged when no errors repository exists.
	 */
	public String getErrorMessageKey(String message) {
		return (errorsRepository == null ?  message : errorsRepository.getErrorMessageKey(message));
	}
	
	public String getErrorDescription(String errorKey) {
		return (errorsRepository == null ?  errorKey : errorsRepository.getErrorDescription(errorKey));
	}
	
	public String getErrorDisplayName(String errorKey) {
		return (errorsRepository == null ?  errorKey : errorsRepository.getErrorDisplayName(errorKey));
	}

	/**
	 * Checks each effective configuration, own or default, whose data type is "internal". It
	 * clears the cached status, runs a measurement runner once that writes to file, and reads the
	 * status back from disk through getLastHostExecution. Other data types are not checked and add
	 * no result element. A failure is mapped from message to key to description; a type that
	 * throws is logged and left out, and the runner is disposed either way.
	 */
	public VerifyHostResult verifyHost(String host) {
		VerifyHostResult verifyHostResult = new VerifyHostResult();
		HostInfo hostInfo = getHostInfo(host);
		if(hostInfo != null) {
			HashMap hostMeasurementConfigurations = getHostMeasurementConfigurations(host);
			if(hostMeasurementConfigurations != null) {
				Iterator it = hostMeasurementConfigurations.entrySet().iterator();
				Map.Entry entry = null;			
				String measurementType = null;
				HostMeasurementConfiguration measurementConfiguration = null;
				String measurementDataType = null;
				HostMeasurementRunner runner = null;
				VerifyHostResult.VerifyHostResultElement resultElement = null;
				MeasurementExecutionStatus status = null;
				while(it.hasNext()) {
					entry = (Map.Entry)it.next();
					measurementType = (String)entry.getKey();
					measurementConfiguration = (HostMeasurementConfiguration)entry.getValue();
					measurementDataType = measurementConfiguration.getMeasurementDataType();
					if("internal".equals(measurementDataType)) {
						removeHostExecutionStatusFromCache(host, measurementType);
						runner = new HostMeasurementRunner();
						runner.setHostInfo(hostInfo);
						runner.setMeasurementType(measurementType);
						runner.setWriterType("file");
						try {
							runner.run(null);
							resultElement = verifyHostResult.new VerifyHostResultElement();
							resultElement.setMeasurementType(measurementType);
							resultElement.setDisplayName(HostMeasurement.getMeasurementDisplayName(measurementType));
							status = getLastHostExecution(host, measurementType);
							String message = "";
							if(status != null) {
								resultElement.setVerified(status.measurementExecutionOk());
								message = status.getErrorMessage();
							}else {
								resultElement.setVerified(false);
								// With no status at all, an "na" host gets a message naming the
								// unknown server type before it is mapped to a description.
								if(hostInfo.getType().equals("na")) {
									message = "Server type is unknown";									
								}
							}
							if(!resultElement.isVerified()) {
								String messageKey = getErrorMessageKey(message);
								String description = getErrorDescription(messageKey);
								resultElement.setErrorMessage(description);
							}
							verifyHostResult.addVerifyHostResultElement(resultElement);
						}catch(Exception e) {
							log.error("Failed to verify " + measurementType + " of host " + host, e);
						}finally {
							runner.dispose();							
						}
					}
				}
			}
		}
		return verifyHostResult;
	}
}
