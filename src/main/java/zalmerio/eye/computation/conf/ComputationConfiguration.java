/*
 * Holds the computation and health settings read from a base XML file, with an optional user XML
 * file layered on top, and shares them through one instance. Loading parses the base file into
 * this object's fields, then parses the user file into a separate empty instance and copies over
 * only the values it actually set. checkForUpdate repeats that whole load whenever either watched
 * file changes, and save writes a subset back to the user file only. Verifier and monitoring calls
 * are passed on to the DashboardAlertsManager singleton. Whether data generation runs is taken
 * from the scheduler job named by the health report job id.
 */
package zalmerio.eye.computation.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.health.ui.HealthViewContext;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class ComputationConfiguration {

	public static final String COMPUTATION_CONFIG_TAG = "ComputationConfig";

	public static final String HEALTH_REPORT_JOB_ID_ATT = "healthReportJobId";
	public static final String DATA_GENERATION_INTERVAL_ATT = "dataGenerationInterval";
	public static final String MISSING_DATA_USER_POLICY_ATT = "missingDataUserPolicy";
	public static final String DATA_DELETION_INTERVAL_ATT = "dataDeletionInterval";
	public static final String DATA_DELETION_INTERVAL_UNIT_ATT = "dataDeletionIntervalUnit";
	public static final String DATA_DELETION_GRACE_PERIOD_ATT = "dataDeletionGracePeriod";
	public static final String ALERTS_DELETION_INTERVAL_ATT = "alertsDeletionInterval";
	public static final String ALERTS_DELETION_INTERVAL_UNIT_ATT = "alertsDeletionIntervalUnit";
	public static final String MERGE_HOUR_RESULTS_ATT = "mergeHourResults";
	public static final String MERGE_DAY_RESULTS_ATT = "mergeDayResults";

	public static final String DEBUG_ATT = "debug";

	public static final String STATISTICS_CONTENT_COLUMNS_TAG = "StatisticsContentColumns";

	protected long lastFileUpdate;

	/**
	 * Base settings file; the user file below is read after it and overrides only the values it
	 * sets.
	 */
	public static final String COMPUTE_CONFIG_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/computationConfig.xml";
	public static final String USER_COMPUTE_CONFIG_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/computationConfig.user.xml";
	
	/**
	 * Matched exactly, with equals, against the names of the FilterCollection elements in a file
	 * to pick the two default rules; any other name is ignored.
	 */
	public static final String DEFAULT_EXECUTION_TIME_RULE_NAME = "default execution time rule";
	public static final String DEFAULT_DISPLAY_TIME_RULE_NAME = "default dispaly time rule";

	/**
	 * HealthConfig objects in file order; the first entry serves as the default health type.
	 */
	protected ArrayList healthTypes = new ArrayList();
	/**
	 * HealthThreshold objects keyed by name, so a later element or addThreshold call with the same
	 * name replaces the earlier one.
	 */
	protected HashMap healthThresholds = new HashMap();
	protected String healthReportJobId;
	protected String dataGenerationInterval;
	protected String missingDataUserPolicy = MISSING_DATA_USER_POLICY_ASK;
	protected long dataDeletionInterval;
	protected int dataDeletionIntervalUnit;
	protected long dataDeletionGracePeriod;
	protected long alertsDeletionInterval;
	protected int alertsDeletionIntervalUnit;
	protected boolean debug = false;
	protected ArrayList defaultStatisticsColumns = new ArrayList();
	/**
	 * -1 marks "not set". setConfiguration never assigns it, so only the overlay step can change
	 * it, and only to a positive value.
	 */
	protected int dataBucketSize = -1;
	protected boolean mergeHourResults = false;
	protected boolean mergeDayResults = false;
	/**
	 * Never set to null in this class, so during the overlay step the user instance's context
	 * always replaces this one.
	 */
	protected HealthViewContext defaultHealthViewContext = new HealthViewContext();
	protected FilterCollection defaultDisplayTimeRule = null;
	protected FilterCollection defaultExecutionTimeRule = null;
	/**
	 * Read at the end of setConfiguration. The user overlay instance turns it off, so a user file
	 * without an execution rule leaves the base rule in place.
	 */
	protected boolean loadDefaultExecutionTimeRuleIfNull = true;
	protected long lastMessageFileUpdate;
	/**
	 * Both watchers are polled by checkForUpdate; a change in either file triggers a full reload.
	 */
	protected FileWatcher fileWatcher = new FileWatcher(COMPUTE_CONFIG_FILE_PATH);
	protected FileWatcher userFileWatcher = new FileWatcher(USER_COMPUTE_CONFIG_FILE_PATH);

	protected final static Logger log = Logger.getLogger(ComputationConfiguration.class);

	/**
	 * Unit codes 3 to 8 for the deletion intervals; getDataDeletingIntervalMs returns -1 for any
	 * other code.
	 */
	public static final int INTERVAL_UNIT_MINUTE = 3;
	public static final int INTERVAL_UNIT_HOUR = 4;
	public static final int INTERVAL_UNIT_DAY = 5;
	public static final int INTERVAL_UNIT_WEEK = 6;
	public static final int INTERVAL_UNIT_MONTH = 7;
	public static final int INTERVAL_UNIT_YEAR = 8;

	public static final String DEFAULT_DATA_GENERATION_INTERVAL = "15_minute";

	public static final long DEFAULT_DATA_DELETION_INTERVAL = 12;
	public static final int DEFAULT_DATA_DELETION_INTERVAL_UNIT = INTERVAL_UNIT_MONTH;
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is seven days; the product fits in an int
	 * before it is widened to long.
	 */
	public static final long DEFAULT_DATA_DELETION_GRACE_PERIOD = 7 * 24 * 60 * 60 * 1000;

	public static final long DEFAULT_ALERTS_DELETION_INTERVAL = 1;
	public static final int DEFAULT_ALERTS_DELETION_INTERVAL_UNIT = INTERVAL_UNIT_DAY;

	public static final String MISSING_DATA_USER_POLICY_ASK = "ask";
	public static final String MISSING_DATA_USER_POLICY_COMPLETE = "complete";
	public static final String MISSING_DATA_USER_POLICY_IGNORE = "ignore";

	/**
	 * Built when the class loads, so both files are read at that point through the public
	 * constructor.
	 */
	private static ComputationConfiguration current = new ComputationConfiguration();

	public ComputationConfiguration() {
		this(true);
	}

	/**
	 * Passing false leaves every field at its declared default. The user overlay instance needs
	 * this so it holds only what the user file sets; if it loaded the base file too, the overlay
	 * would copy base values back over this object.
	 */
	protected ComputationConfiguration(boolean init) {
		if (init) {
			init();
		}
	}

	/**
	 * Hands out the instance created at class load. Reloads through checkForUpdate change that
	 * same object in place, so callers holding it see new values.
	 */
	public static synchronized ComputationConfiguration getInstance() {
		if (current == null) {
			current = new ComputationConfiguration();
		}

		return current;
	}

	protected void update() {

	}

	protected void init() {
		loadConfiguration();
	}

	/**
	 * Order matters: the base file is applied first and the user file second. If the base file is
	 * missing, nothing is read, including the user file, and the fields keep their declared
	 * defaults.
	 */
	public void loadConfiguration() {
		File f = new File(COMPUTE_CONFIG_FILE_PATH);
		if (!f.exists()) {
			return;
		}
		loadConfiguration(f);

		f = new File(USER_COMPUTE_CONFIG_FILE_PATH);
		if (!f.exists()) {
			return;
		}

		ComputationConfiguration userComputationConfiguration = new ComputationConfiguration(false);
		// Must be set before loadConfiguration(f), because setConfiguration checks this flag at
		// its end to decide whether to build a fallback execution rule.
		userComputationConfiguration.setLoadDefaultExecutionTimeRuleIfNull(false);
		userComputationConfiguration.loadConfiguration(f);
		updateFromComputationConfiguration(userComputationConfiguration);
	}

	/**
	 * Parse or read errors are logged, not thrown. Fields keep whatever setConfiguration had
	 * assigned before the failure.
	 */
	public void loadConfiguration(File f) {
		if (!f.exists()) {
			return;
		}

		try {
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			Element e = (doc == null) ? null : doc.getDocumentElement();

			if (e != null) {
				setConfiguration(e);
			}
		} catch (Exception e) {
			log.error("Failed to load configuration", e);
		}
	}

	public void save() {

		// Same path as USER_COMPUTE_CONFIG_FILE_PATH; the base file is never written here.
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/computationConfig.user.xml");
		if (f.getParentFile() != null && !f.getParentFile().exists()) {
			if (!f.getParentFile().mkdirs()) {
				log.error("Failed to save health config");
			}
		}

		try {
			Document doc = XMLUtil.buildXml();
			// Only what getConfiguration emits is saved. Health types, thresholds and statistics
			// columns are absent, so on reload their user lists are empty and the overlay keeps
			// the base lists.
			Element e = getConfiguration(doc);
			doc.appendChild(e);

			XMLUtil.saveXml(doc, f);
			
			//update special verifiers:
			DashboardAlertsManager.getInstance().saveGlobalVerifier();

		} catch (Exception e) {
			log.error("Failed to save health config", e);
		}
	}

	public HealthConfig[] getHealthConfigs() {
		// Array in file order, or in the order of the user file's list if the overlay replaced it.
		return (HealthConfig[]) healthTypes.toArray(new HealthConfig[healthTypes.size()]);
	}

	/**
	 * When no type matches, this returns null.
	 */
	public HealthConfig getHealthConfig(String type) {
		// Linear scan in list order: the first config whose type equals the argument wins, and
		// null entries are skipped.
		HealthConfig healthConfig = null;
		for (int i = 0; i < healthTypes.size(); i++) {
			healthConfig = (HealthConfig) healthTypes.get(i);
			if (healthTypes.get(i) != null && ((HealthConfig) healthTypes.get(i)).getType().equals(type)) {
				return (HealthConfig) healthTypes.get(i);
			}
		}
		return null;
	}

	public String[] getHealthTypes() {
		HealthConfig[] configs = getHealthConfigs();
		String[] result = new String[configs.length];

		for (int i = 0; i < result.length; i++) {
			result[i] = configs[i].getType();
		}

		return result;
	}

	public HealthThreshold[] getHealthThresholds() {
		return (HealthThreshold[]) healthThresholds.values().toArray(new HealthThreshold[healthThresholds.size()]);
	}

	/**
	 * Copies the map values into a new list, so sorting does not touch the stored map. The order
	 * is ascending by threshold value, with nulls placed first.
	 */
	public HealthThreshold[] getOrderedHealthThresholds() {
		List list = new LinkedList(healthThresholds.values());

		// sorting the list
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				if (o1 == null) {
					return -1;
				}

				if (o2 == null) {
					return 1;
				}

				HealthThreshold ht1 = (HealthThreshold) o1;
				HealthThreshold ht2 = (HealthThreshold) o2;

				if (ht1.getThreshold() > ht2.getThreshold()) {
					return 1;
				} else if (ht2.getThreshold() > ht1.getThreshold()) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		return (HealthThreshold[]) list.toArray(new HealthThreshold[list.size()]);

	}

	public HealthThreshold getHealthThreshold(String name) {
		return (HealthThreshold) healthThresholds.get(name);
	}

	/**
	 * A null threshold or a null name is ignored; an existing entry with the same name is
	 * replaced.
	 */
	public void addThreshold(HealthThreshold threshold) {
		if (threshold == null || threshold.getName() == null) {
			return;
		}

		healthThresholds.put(threshold.getName(), threshold);
	}

	/**
	 * Walks the ascending list from the top and returns the highest threshold that is not above
	 * the score. Example with 0.5 and 0.8: a score of 0.7 skips 0.8 and returns 0.5, a score of
	 * 0.9 returns 0.8, and a score of 0.2 returns null.
	 */
	public HealthThreshold getHealthThresholdByThreshold(double threshold) {
		HealthThreshold[] thresholds = getOrderedHealthThresholds();

		for (int i = thresholds.length - 1; i >= 0; i--) {
			if (threshold >= thresholds[i].getThreshold()) {
				return thresholds[i];
			}
		}

		return null;
	}

	/**
	 * Scalar fields are assigned on every call, while lists and maps are cleared and refilled, so
	 * a reload replaces rather than appends. A null element leaves everything unchanged.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}

		healthReportJobId = elem.getAttribute(HEALTH_REPORT_JOB_ID_ATT);
		// Each read passes the matching DEFAULT_ constant, or the "ask" policy, as its fallback
		// value.
		dataGenerationInterval = XMLUtil.getAttribute(elem, DATA_GENERATION_INTERVAL_ATT, DEFAULT_DATA_GENERATION_INTERVAL);
		missingDataUserPolicy = XMLUtil.getAttribute(elem, MISSING_DATA_USER_POLICY_ATT, MISSING_DATA_USER_POLICY_ASK);
		dataDeletionInterval = XMLUtil.getAttribute(elem, DATA_DELETION_INTERVAL_ATT, DEFAULT_DATA_DELETION_INTERVAL);
		dataDeletionIntervalUnit = XMLUtil.getAttribute(elem, DATA_DELETION_INTERVAL_UNIT_ATT, DEFAULT_DATA_DELETION_INTERVAL_UNIT);
		dataDeletionGracePeriod = XMLUtil.getAttribute(elem, DATA_DELETION_GRACE_PERIOD_ATT, DEFAULT_DATA_DELETION_GRACE_PERIOD);
		alertsDeletionInterval = XMLUtil.getAttribute(elem, ALERTS_DELETION_INTERVAL_ATT, DEFAULT_ALERTS_DELETION_INTERVAL);
		alertsDeletionIntervalUnit = XMLUtil.getAttribute(elem, ALERTS_DELETION_INTERVAL_UNIT_ATT, DEFAULT_ALERTS_DELETION_INTERVAL_UNIT);

		// These three reads pass true as the fallback, while the fields themselves start out false
		// before any file is read.
		setDebug(XMLUtil.getAttribute(elem, DEBUG_ATT, true));
		setMergeHourResults(XMLUtil.getAttribute(elem, MERGE_HOUR_RESULTS_ATT, true));
		setMergeDayResults(XMLUtil.getAttribute(elem, MERGE_DAY_RESULTS_ATT, true));

		defaultStatisticsColumns.clear();
		Element colsElement = XMLUtil.getElementByTagName(elem, STATISTICS_CONTENT_COLUMNS_TAG);
		if (colsElement != null) {
			List list = XMLUtil.getChildsElementsByTagName(colsElement, "Column");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);

				MaskColumn column = MaskColumn.createMaskColumn(e);
				defaultStatisticsColumns.add(column);
			}
		}

		healthTypes.clear();

		// Only direct HealthConfig children of the root element are read, each parsed into its own
		// new object.
		List list = XMLUtil.getChildsElementsByTagName(elem, "HealthConfig");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);

			HealthConfig config = new HealthConfig();
			config.setConfiguration(e);

			healthTypes.add(config);
		}

		healthThresholds.clear();

		list = XMLUtil.getChildsElementsByTagName(elem, "HealthThreshold");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);

			HealthThreshold threshold = new HealthThreshold();
			threshold.setConfiguration(e);
			// Thresholds without a name are dropped, because the map is keyed by name.
			if (threshold.getName() != null) {
				healthThresholds.put(threshold.getName(), threshold);
			}
		}

		Element healthViewContextElem = XMLUtil.getElementByTagName(elem, "HealthViewContext");
		defaultHealthViewContext.setConfiguration(healthViewContextElem);

		// The two rule fields are not reset first, so a rule from an earlier load stays when the
		// file no longer holds a collection with that name.
		list = XMLUtil.getChildsElementsByTagName(elem, "FilterCollection");

		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Element filterElem = (Element) list.get(i);

				if (filterElem != null) {
					FilterCollection fc = new FilterCollection();
					// Identity mapping: the virtual index is used as the record index unchanged.
					// Each collection gets its own FilterManager.
					Indexing indexing = new Indexing() {
						public int getRecordIndex(Record rec, int virtualIndex) {
							return virtualIndex;
						}
					};

					FilterManager fman = new FilterManager();
					fc.setConfiguration(filterElem, indexing, fman);

					// if this is the default time rule:
					if (fc.getName().equals(DEFAULT_EXECUTION_TIME_RULE_NAME)) {
						defaultExecutionTimeRule = fc;
					} else if (fc.getName().equals(DEFAULT_DISPLAY_TIME_RULE_NAME)) {
						defaultDisplayTimeRule = fc;
					}
				}
			}
		}

		// Reached for the base file when no collection named DEFAULT_EXECUTION_TIME_RULE_NAME was
		// found. It builds a one-filter rule whose id comes from the current time in milliseconds
		// plus "_fc".
		if (defaultExecutionTimeRule == null && isLoadDefaultExecutionTimeRuleIfNull()) {
			defaultExecutionTimeRule = new FilterCollection();
			defaultExecutionTimeRule.setId(System.currentTimeMillis() + "_fc");
			defaultExecutionTimeRule.setName(DEFAULT_EXECUTION_TIME_RULE_NAME);
			DateFilter dateFilter = new DateFilter();
			dateFilter.setTimeOpType(1);
			dateFilter.setTimeType(0);
			dateFilter.setTimeGap(30);

			defaultExecutionTimeRule.addFilter(dateFilter);
		}
	}

	/**
	 * Writes the scalar attributes, the view context and the display rule. The grace period,
	 * execution rule, statistics columns, health types and thresholds are not written.
	 */
	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(COMPUTATION_CONFIG_TAG);
		e.setAttribute(HEALTH_REPORT_JOB_ID_ATT, healthReportJobId);
		e.setAttribute(DATA_GENERATION_INTERVAL_ATT, dataGenerationInterval);
		e.setAttribute(MISSING_DATA_USER_POLICY_ATT, missingDataUserPolicy);

		e.setAttribute(DATA_DELETION_INTERVAL_ATT, String.valueOf(dataDeletionInterval));
		e.setAttribute(DATA_DELETION_INTERVAL_UNIT_ATT, String.valueOf(dataDeletionIntervalUnit));
		e.setAttribute(ALERTS_DELETION_INTERVAL_ATT, String.valueOf(alertsDeletionInterval));
		e.setAttribute(ALERTS_DELETION_INTERVAL_UNIT_ATT, String.valueOf(alertsDeletionIntervalUnit));
		e.setAttribute(DEBUG_ATT, String.valueOf(isDebug()));
		e.setAttribute(MERGE_HOUR_RESULTS_ATT, String.valueOf(isMergeHourResults()));
		e.setAttribute(MERGE_DAY_RESULTS_ATT, String.valueOf(isMergeDayResults()));

		e.appendChild(defaultHealthViewContext.getConfiguration(doc));

		// The display rule is appended only when set and when it yields an element.
		if (defaultDisplayTimeRule != null) {
			Element elem = defaultDisplayTimeRule.getConfiguration(doc);
			if (elem != null) {
				e.appendChild(elem);
			}
		}

		return e;
	}

	/**
	 * Converts the deletion interval to milliseconds by its unit code. Example: 12 with unit 7
	 * (INTERVAL_UNIT_MONTH) gives 12 * DateUtil.MONTH_UNIT. A non-positive interval or an unknown
	 * unit such as 0 gives -1.
	 */
	public long getDataDeletingIntervalMs() {
		long interval = getDataDeletionInterval();
		int timeUnit = getDataDeletionIntervalUnit();

		if (interval > 0) {
			if (timeUnit == INTERVAL_UNIT_MINUTE) {
				return interval * DateUtil.MIN_UNIT;
			} else if (timeUnit == INTERVAL_UNIT_HOUR) {
				return interval * DateUtil.HOUR_UNIT;
			} else if (timeUnit == INTERVAL_UNIT_DAY) {
				return interval * DateUtil.DAY_UNIT;
			} else if (timeUnit == INTERVAL_UNIT_WEEK) {
				return interval * DateUtil.WEEK_UNIT;
			} else if (timeUnit == INTERVAL_UNIT_MONTH) {
				return interval * DateUtil.MONTH_UNIT;
			} else if (timeUnit == INTERVAL_UNIT_YEAR) {
				return interval * DateUtil.YEAR_UNIT;
			}
		}
		return -1;

	}

	/**
	 * Overlay rule: a user value wins only when it is non-null and non-empty or positive; the flags
	 * are always taken from the user file. So the user file cannot clear a list or set a unit to 0. The grace
	 * period is not taken from the overlay. Lists and rule objects are shared by reference, not
	 * copied.
	 */
	protected void updateFromComputationConfiguration(ComputationConfiguration compConf) {

		if (compConf == null) {
			return;
		}

		if (compConf.healthTypes != null && compConf.healthTypes.size() > 0) {
			healthTypes = compConf.healthTypes;
		}

		if (compConf.healthThresholds != null && compConf.healthThresholds.size() > 0) {
			healthThresholds = compConf.healthThresholds;
		}

		if (compConf.healthReportJobId != null && compConf.healthReportJobId.length() > 0) {
			healthReportJobId = compConf.healthReportJobId;
		}

		if (compConf.dataGenerationInterval != null && compConf.dataGenerationInterval.length() > 0) {
			dataGenerationInterval = compConf.dataGenerationInterval;
		}

		if (compConf.missingDataUserPolicy != null && compConf.missingDataUserPolicy.length() > 0) {
			missingDataUserPolicy = compConf.missingDataUserPolicy;
		}

		if (compConf.dataDeletionInterval > 0) {
			dataDeletionInterval = compConf.dataDeletionInterval;
		}

		if (compConf.dataDeletionIntervalUnit > 0) {
			dataDeletionIntervalUnit = compConf.dataDeletionIntervalUnit;
		}

		if (compConf.alertsDeletionInterval > 0) {
			alertsDeletionInterval = compConf.alertsDeletionInterval;
		}

		if (compConf.alertsDeletionIntervalUnit > 0) {
			alertsDeletionIntervalUnit = compConf.alertsDeletionIntervalUnit;
		}

		// Copied even when the user file left the attribute out, so the user instance's parsed
		// value always decides.
		debug = compConf.debug;

		if (compConf.defaultStatisticsColumns != null && compConf.defaultStatisticsColumns.size() > 0) {
			defaultStatisticsColumns = compConf.defaultStatisticsColumns;
		}

		// The user instance never parses a bucket size, so it stays -1 there and this branch does
		// not fire after a file load.
		if (compConf.dataBucketSize > 0) {
			dataBucketSize = compConf.dataBucketSize;
		}

		mergeHourResults = compConf.mergeHourResults;

		mergeDayResults = compConf.mergeDayResults;

		// Always true for an instance built here, so the base view context is replaced by the user
		// file's context, and the view getters and setters below then act on that object.
		if (compConf.defaultHealthViewContext != null) {
			defaultHealthViewContext = compConf.defaultHealthViewContext;
		}

		if (compConf.defaultDisplayTimeRule != null) {
			defaultDisplayTimeRule = compConf.defaultDisplayTimeRule;
		}

		// Null unless the user file holds a collection with the default execution rule name, since
		// the user instance does not build a fallback rule.
		if (compConf.defaultExecutionTimeRule != null) {
			defaultExecutionTimeRule = compConf.defaultExecutionTimeRule;
		}
	}

	/**
	 * The first health config in list order, or null when none were loaded.
	 */
	public HealthConfig getDefaultHealthConfig() {
		if (healthTypes != null && healthTypes.size() > 0) {
			return (HealthConfig) healthTypes.get(0);
		}

		return null;
	}

	public String getDefaultHealthType() {
		if (healthTypes != null && healthTypes.size() > 0) {
			HealthConfig healthConfig = (HealthConfig) healthTypes.get(0);
			return healthConfig.getType();
		}
		return null;
	}

	public String getHealthReportJobId() {
		return healthReportJobId;
	}

	public void setHealthReportJobId(String healthReportJobId) {
		this.healthReportJobId = healthReportJobId;
	}

	public String getDataGenerationInterval() {
		return dataGenerationInterval;
	}

	public void setDataGenerationInterval(String dataGenerationInterval) {
		this.dataGenerationInterval = dataGenerationInterval;
	}

	public String getMissingDataUserPolicy() {
		return missingDataUserPolicy;
	}

	public void setMissingDataUserPolicy(String missingDataUserPolicy) {
		this.missingDataUserPolicy = missingDataUserPolicy;
	}

	public long getDataDeletionInterval() {
		return dataDeletionInterval;
	}

	public void setDataDeletionInterval(long dataDeletionInterval) {
		this.dataDeletionInterval = dataDeletionInterval;
	}

	public int getDataDeletionIntervalUnit() {
		return dataDeletionIntervalUnit;
	}

	public void setDataDeletionIntervalUnit(int dataDeletionIntervalUnit) {
		this.dataDeletionIntervalUnit = dataDeletionIntervalUnit;
	}

	public long getDataDeletionGracePeriod() {
		return dataDeletionGracePeriod;
	}

	public void setDataDeletionGracePeriod(long dataDeletionGracePeriod) {
		this.dataDeletionGracePeriod = dataDeletionGracePeriod;
	}

	public long getAlertsDeletionInterval() {
		return alertsDeletionInterval;
	}

	public void setAlertsDeletionInterval(long alertsDeletionInterval) {
		this.alertsDeletionInterval = alertsDeletionInterval;
	}

	public int getAlertsDeletionIntervalUnit() {
		return alertsDeletionIntervalUnit;
	}

	public void setAlertsDeletionIntervalUnit(int alertsDeletionIntervalUnit) {
		this.alertsDeletionIntervalUnit = alertsDeletionIntervalUnit;
	}

	public ArrayList getDefaultStatisticsColumns() {
		return defaultStatisticsColumns;
	}

	public void setDefaultStatisticsColumns(ArrayList defaultStatisticsColumns) {
		this.defaultStatisticsColumns = defaultStatisticsColumns;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isMergeDayResults() {
		return mergeDayResults;
	}

	public void setMergeDayResults(boolean mergeDayResults) {
		this.mergeDayResults = mergeDayResults;
	}

	public boolean isMergeHourResults() {
		return mergeHourResults;
	}

	public void setMergeHourResults(boolean mergeHourResults) {
		this.mergeHourResults = mergeHourResults;
	}

	/**
	 * The view accessors from here on read and write the shared defaultHealthViewContext, so they
	 * change the object that getConfiguration and save serialize.
	 */
	public String getViewBy() {
		return defaultHealthViewContext.getViewBy();
	}

	public void setViewBy(String viewBy) {
		defaultHealthViewContext.setViewBy(viewBy);
	}

	public String getViewType() {
		return defaultHealthViewContext.getViewType();
	}

	public void setViewType(String viewType) {
		defaultHealthViewContext.setViewType(viewType);
	}

	public String getViewGroupType() {
		return defaultHealthViewContext.getViewGroupType();
	}

	public void setViewGroupType(String viewGroupType) {
		defaultHealthViewContext.setViewGroupType(viewGroupType);
	}

	public String getViewHierarchyType() {
		return defaultHealthViewContext.getViewHierarchyType();
	}

	public void setViewHierarchyType(String viewHierarchyType) {
		defaultHealthViewContext.setViewHierarchyType(viewHierarchyType);
	}

	public boolean isShowMetrics() {
		return defaultHealthViewContext.isShowMetrics();
	}

	public void setShowMetrics(boolean showMetrics) {
		defaultHealthViewContext.setShowMetrics(showMetrics);
	}

	public String getTimeInterval() {
		return defaultHealthViewContext.getFixedInterval();
	}

	public void setTimeInterval(String timeInterval) {
		defaultHealthViewContext.setFixedInterval(timeInterval, true);
	}

	public String[] getFixedIntervals() {
		return defaultHealthViewContext.getFixedIntervals();
	}

	public String[] getFixedIntervalsNames() {
		return defaultHealthViewContext.getFixedIntervalsNames();
	}

	/**
	 * Returns clone() of the stored rule rather than the rule itself, or null when no rule is set.
	 */
	public FilterCollection getDefaultExecutionTimeRule() {
		if (defaultExecutionTimeRule == null) {
			return null;
		}

		return (FilterCollection) defaultExecutionTimeRule.clone();
	}

	public void setDefaultExecutionTimeRule(FilterCollection defaultExecutionTimeRule) {
		this.defaultExecutionTimeRule = defaultExecutionTimeRule;
	}

	public boolean isLoadDefaultExecutionTimeRuleIfNull() {
		return loadDefaultExecutionTimeRuleIfNull;
	}

	public void setLoadDefaultExecutionTimeRuleIfNull(boolean loadDefaultExecutionTimeRuleIfNull) {
		this.loadDefaultExecutionTimeRuleIfNull = loadDefaultExecutionTimeRuleIfNull;
	}

	public FilterCollection getDefaultDisplayTimeRule() {
		if (defaultDisplayTimeRule == null) {
			return null;
		}

		return (FilterCollection) defaultDisplayTimeRule.clone();
	}

	public void setDefaultDisplayTimeRule(FilterCollection defaultDisplayTimeRule) {
		this.defaultDisplayTimeRule = defaultDisplayTimeRule;
	}

	public MultiComputationVerifier getGlobalVerifier() {
		return DashboardAlertsManager.getInstance().getGlobalVerifier();
	}

	public void setGlobalVerifier(MultiComputationVerifier globalVerifier) {
		DashboardAlertsManager.getInstance().setGlobalVerifier(globalVerifier);
	}

	/**
	 * Copies the manager's verifier keys into a new set, so changing the result does not touch the
	 * key set it came from.
	 */
	public HashSet getMonitoredKeys() {
		HashMap allVerifiers = DashboardAlertsManager.getInstance().getAllVerifiers();
		HashSet result = new HashSet();

		result.addAll(allVerifiers.keySet());
		return result;
	}

	public boolean isMonitored(String key) {

		if (key == null) {
			return false;
		}

		// The global dashboard key counts as monitored only when the global verifier exists and
		// holds at least one internal verifier.
		if (key.equals("Global-dashboardGlobalVerifier")) {
			MultiComputationVerifier globalVerifier = DashboardAlertsManager.getInstance().getGlobalVerifier();

			if (globalVerifier != null && globalVerifier.getInternalVerifiers().size() > 0) {
				return true;
			}

			return false;
		}

		// Any other key counts as monitored when the manager returns a verifier for it; both flags
		// are passed as false.
		MultiComputationVerifier verifier = DashboardAlertsManager.getInstance().getVerifierByKey(key, false, false);

		if (verifier != null) {
			return true;
		}

		return false;
	}

	/**
	 * True only for a non-empty job id whose scheduled operation exists and is active; otherwise
	 * false.
	 */
	public boolean isDataGenerationEnabled() {
		boolean dataGenerationEnabled = false;

		String jobId = getHealthReportJobId();

		if (jobId != null && jobId.length() > 0) {
			SchedulingMgr smgr = ZalmeRioScheduleFactory.getSchdulingManager();
			XpoScheduledOperation op = smgr.getScheduedOp(jobId);

			dataGenerationEnabled = (op != null) && (op.isActive());
		}

		return dataGenerationEnabled;
	}

	public void addVerifier(MultiComputationVerifier objectVerifier) {
		DashboardAlertsManager.getInstance().addVerifier(objectVerifier);
	}

	public void removeVerifier(String key) {
		DashboardAlertsManager.getInstance().removeVerifier(key);
	}

	public void removeVerifier(MultiComputationVerifier objectVerifier) {
		DashboardAlertsManager.getInstance().removeVerifier(objectVerifier);
	}

	public MultiComputationVerifier getVerifierByKey(String key) {
		return DashboardAlertsManager.getInstance().getVerifierByKey(key);
	}

	public MultiComputationVerifier getVerifierByKey(String key, boolean addExternalVerifiersAlerts) {
		return DashboardAlertsManager.getInstance().getVerifierByKey(key, addExternalVerifiersAlerts);
	}

	public MultiComputationVerifier getVerifierByKey(String key, boolean addExternalVerifiersAlerts, boolean createIfNull) {
		return DashboardAlertsManager.getInstance().getVerifierByKey(key, addExternalVerifiersAlerts, createIfNull);
	}

	public void checkForUpdate() {
		// Because || short-circuits, the user watcher is not queried on a call where the base file
		// has changed. init then reloads both files in base-then-user order.
		if (fileWatcher.isFileChanged(true) || userFileWatcher.isFileChanged(true)) {
			init();
		}
	}
}
