/*
 * Runs up to three jobs for each log id: search indexing, dashboard statistics and a quick
 * aggregation report. A LogsDataGeneratorQuery chooses the jobs, and the user's permissions gate
 * them. init() creates the shared JobStatus and, when enabled, the CPU limiter that later steps
 * read. run() calls generateData either on a new thread or inline, then marks the status finished.
 * Each log is first loaded to check for a date column and disposed before each step reloads it.
 * The per-log step bits are OR-ed so the readiness messages go out once per batch, and the cancel
 * flag is checked between steps.
 */
package zalmerio.eye.site.startup;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsIndexerRunner;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataHelper;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.run.LogActionsConfiguration;
import zalmerio.eye.site.statistics.admin.StatisticsGenerationQuery;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.hosts.HostsManager;

public class LogsDataGenerator {

	/**
	 * The configured day count is negated so Calendar.add moves back in time. The default 1
	 * becomes -1, so the report window is the last day.
	 */
	protected final int DEFAULT_REPORT_DAYS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("wizard.logsDataGeneratorReportDays", 1) * -1;
	/**
	 * Negated the same way. The default 7 becomes -7, a seven-day window for the dashboard
	 * collection.
	 */
	protected final int DEFAULT_DASHBOARD_DAYS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("wizard.logsDataGeneratorDashboardDays",7) * -1;
	/**
	 * Read once for each instance. A value above 0.0 turns useCpuLimit on.
	 */
	protected final double CPU_LIMIT = LogActionsConfiguration.getInstance().getCpuLimit();

	protected static final Logger log = Logger.getLogger(LogsDataGenerator.class);

	/**
	 * Bit flags returned by generateData(String), one for each step that ran, so they can be OR-ed
	 * across logs.
	 */
	protected static final int EXECUTION_MASK_INDEXING = 1;
	protected static final int EXECUTION_MASK_DASHBOARD = 2;
	protected static final int EXECUTION_MASK_REPORTS = 4;
	
	protected String[] lbmIds;
	protected CPULimitation cpuLimit;
	protected boolean useCpuLimit = CPU_LIMIT > 0.0;	
	protected UserContext userContext;
	
	protected LogsDataGeneratorQuery query = null;
	
	protected Thread thread;
	/**
	 * Guards the changes to isRunning and isCancel.
	 */
	protected Object lock = new Object();
	protected boolean synchronic = false;
	protected JobStatus status;
	/**
	 * Set by run() and cleared only by reset(), so run() does nothing while it stays true.
	 */
	protected boolean isRunning = false;
	protected boolean isCancel = false;

	public LogsDataGenerator(LogsDataGeneratorQuery query) {
		this.query = query;
	}

	public void init(){
		// The limiter is created only when none is set, so a limiter given through setCpuLimit is
		// kept.
		if (isUseCpuLimit() && cpuLimit == null){
			cpuLimit = new CPULimitation(CPU_LIMIT);
		}
		// Each call replaces the status with a fresh JobStatus.
		status = new JobStatus();
	}
	
	
	public void run(){
		// Check and set under the lock, so two concurrent callers cannot both start.
		synchronized(lock) {
			if (isRunning) {
				return;
			} else {
				isRunning = true;
				// A new run clears any cancel left over from the previous one.
				isCancel = false;
			}
		}

		// In the asynchronous case run() returns at once; the status's finish flag tells when the
		// work is done.
		if (!isSynchronic()){
			thread = new Thread() {
				public void run() {
					generateData();
					// Null when init() was never called.
					if (status != null)
						status.setFinish(true);
				}
			};
			thread.start();
		} else {
			generateData();
			if (status != null)
				status.setFinish(true);
		}
	}
	
	/**
	 * Uses the ids given to setLbmIds; null posts nothing.
	 */
	public void generateData() {
		generateData(getLbmIds());
	}
	
	/**
	 * This combines the masks of all logs with |=, then tests each step's bit. For example, a
	 * combined mask of 5 has bits 1 and 4, so only the reports message is posted. A null array
	 * posts nothing.
	 */
	public void generateData(String[] lbmIds) {
		int executionMask = 0;
		if (lbmIds != null){
			for (int i = 0; i < lbmIds.length; i++){
				int mask = generateData(lbmIds[i]);
				executionMask |= mask;
			}
			// Posted at most once per batch, however many logs produced dashboard data.
			if ((executionMask & EXECUTION_MASK_DASHBOARD) != 0){
				ZalmeRioSystemMnager.getInstance().getSystemMessages().addSystemMessage(
						ZalmeRioSystemMnager.getInstance().getConfig().getSystemMessage("dashboardReady" , null , null , userContext));
			}
			if ((executionMask & EXECUTION_MASK_REPORTS) != 0){
				ZalmeRioSystemMnager.getInstance().getSystemMessages().addSystemMessage(
						ZalmeRioSystemMnager.getInstance().getConfig().getSystemMessage("reportsAvailable" , null , null , userContext));
			}
		}
	}

	/**
	 * Returns the step bits for one log: 0 when cancelled, when there is no query, or when the log
	 * fails to load. For example, with indexing and reports allowed but no dashboard component,
	 * the result is 1 | 4 = 5.
	 */
	public int generateData(String lbmId) {
		if (isCancel() || query == null) return 0;
		
		boolean shouldRunReports = false;
		boolean shouldRunDashboard = false;

		LinearBrowsingManager lbm = null;
		
		// The log is probed only when reports or the dashboard are requested; indexing does not
		// need the probe.
		if ((query.isRunReports() || query.isRunDashboard()) && lbmId != null && lbmId.length() > 0) {
			try {
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, false, false, true);
				if (lbm != null){
					RecordMask mask = lbm.getRecordMask();
					if (mask != null){
						int dateColumnIndex = mask.getDateColumnIndex();
						// Both reports and the dashboard need a date column, and -1 means there is
						// none, so both stay false.
						if (dateColumnIndex != -1){
							shouldRunReports = true;
							// The dashboard also needs the dashboard to be valid and its component
							// present.
							shouldRunDashboard = SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists();
						}
					}
				}
			} catch (Exception e) {
				log.error(new StringBuilder("Failed to load log with id ").append(lbmId).toString(), e);
				// A load failure skips every step, indexing included.
				return 0;
			} finally {
				if (lbm != null){
					// Disposed here because each step loads its own instance.
					lbm.dispose();
				}
			}

		}		

		if (isCancel()) return 0;
		
		int mask = 0;
		if (query.isRunIndexing()){
			// A null user context skips all permission checks.
			boolean canExecuteIndexing = (userContext == null || userContext.isHavePermission("SearchEngineIndexing"));
			if (canExecuteIndexing){
				runIndexing(lbmId);
				// The bit records that indexing was started; runIndexing may still skip the log.
				mask = EXECUTION_MASK_INDEXING;
			}
		}
		
		// Cancel is checked between steps; the bits of the steps already done are returned.
		if (isCancel()) return mask;
		
		if (shouldRunDashboard && query.isRunDashboard()){
			boolean canExecuteHealth = (userContext == null || userContext.isHavePermission("systemHealthGenData"));
			if (canExecuteHealth){
				generateSystemHealth(lbmId , userContext);
				mask |= EXECUTION_MASK_DASHBOARD;
			}
		}

		if (isCancel()) return mask;
		
		if (shouldRunReports && query.isRunReports()){
			// Reports need both the execute and the edit permission.
			boolean canExecuteReports = (userContext == null || (userContext.isHavePermission("executeReports")
                    && userContext.isHavePermission("editReports")));
			if (canExecuteReports){
				generateReport(lbmId);
				mask |= EXECUTION_MASK_REPORTS;
			}
		}
		
		return mask;
	}


	/**
	 * Builds or updates the quick report, then generates it with the shared status as progress.
	 * The process info is removed in the finally block even if generation throws.
	 */
	public void generateReport(String lbmId){
		Report report = createQuickReport(lbmId);
		if (report != null) {
			report.setCpuLimitation(cpuLimit);
			ReportGenerator gen = report.getGenerator();
			ReportRuntime reportRuntime = null;
			try {
				gen.addProcessInfo(userContext , getStatus() , "Log data generator");
				reportRuntime = gen.generateReport(null, getStatus());
			} finally {	
				gen.removeProcessInfo();
			}
			// Data is saved only when generation returned a runtime.
			if (reportRuntime != null){
				reportRuntime.saveData();
			}
		}
	}
	
	public Report createQuickReport(String lbmId) {
		// Defaults are no column (-1), filters, totals and knowledge on, similarity off, and no
		// explicit filter collection, so the query supplies the time rule.
		return createQuickReport(lbmId, -1, true, true, true, false , null);
	}


	
	/**
	 * Builds the aggregation report for the log, stores it, then reads it back by id. It attaches
	 * the log's metadata ids to the report and sets its time rule. Returns null when the log or
	 * the builder fails.
	 */
	public Report createQuickReport(String lbmId, int colIndex, boolean addFilters, boolean addTotal, boolean addKnowledge, boolean addSimilarity, FilterCollection fc) {
		Report rep = null;

		LinearBrowsingManager lbm = null;
		if (lbmId != null && lbmId.length() > 0){
			try {
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
			} catch (Exception e) {
				log.error(new StringBuilder("Failed to load log with id ").append(lbmId).toString(), e);
				return null;
			} 
		}
		
		if (lbm != null) {
			if (status != null){
				status.setCurrentStatus(new StringBuilder("Generating quick report for log ").append(lbm.getName()).toString());
			}
			try {
				ReportsManager reportMgr = ReportsManager.getInstance();
				AggReportBuilder builder = AggBuilderHelper.createAggReportForLog("Aggregation", lbm, addTotal, addFilters, colIndex, addKnowledge , addSimilarity);
				if (builder == null) {
					log.error(new StringBuilder("Failed to create aggregation report for log ").append(lbm.getName()).toString());
					return null;
				}
				rep = builder.buildReport();
				if (rep != null) {
					// New reports are added under their template; existing ones are saved in
					// place.
					if (builder.isNew()) {
						reportMgr.addNewReport(rep.getTemplateId(), rep , userContext);
					} else {
						reportMgr.saveReport(rep);
					}
					// The metadata and the time rule below are applied to the instance returned by
					// the manager.
					rep = ReportsManager.getInstance().getReportById(rep.getId());
					
					String[] appIds = (String[])null;
					String logId = lbmId;
					if (logId != null && logId.length() > 0){
						// Collects the ids of the metadata linked to this log, skipping null
						// entries, so the report is attached to the same metadata.
						HashSet apps = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObject("Log", logId , true);
						if (apps != null){
							List list = new LinkedList();
							Iterator it = apps.iterator();
							MetaData md = null;
							while(it.hasNext()){
								md = (MetaData)it.next();
								if (md != null && md.getId() != null){
									list.add(md.getId());
								}
							}
							appIds = (String[])list.toArray(new String[list.size()]);
						}
					}
					if (appIds != null){  
						MetaDataHelper.addMetaData(appIds, "Report", rep.getId() , userContext);
					}
					// The time rule is chosen in this order: an explicit fc, the query's shared
					// collection, the query's per-log entry, then the default window if it is
					// enabled. Otherwise the rule stays null. A non-empty per-log map with no
					// entry for this log also gives null.
					if (fc == null){
						if (query.getReportsFilterCollection() == null && query.getReportsFitlerCollectionsByLbmId().size() == 0){
							if (query.isUseDefaultReportsFilterCollection()){
								fc = createReportFilterCollection();							
							}
						} else {
							if (query.getReportsFilterCollection() != null){
								fc = query.getReportsFilterCollection();
							} else {
								fc = query.getReportsFilterCollectionByLbmId(lbmId);
							}
						}
					}
					rep.setTimeRule(fc);
				}
			} finally {
				// Always disposed, even when building or saving throws.
				if (lbm != null) {
					lbm.dispose();
				}
			}
		} else {
			log.error(new StringBuilder("Cannot generate quick report for log ").append(lbmId).toString());
		}
		return rep;
	}

	
	public void generateSystemHealth(String lbmId, UserContext userContext) {
		PropertyManager propertyMgr = Configuration.getInstance().getPropertiesManager();
		
		LinearBrowsingManager lbm = null;
		if (lbmId != null && lbmId.length() > 0){
			try {
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId , true);
			} catch (Exception e) {
				log.error(new StringBuilder("Failed to load log with id ").append(lbmId).toString(), e);
				return;
			} 
		}
		
		if (lbm != null) {
			try {
				// Logs not marked for dashboard use are skipped without a message.
				if (lbm.isUseInDashboard()) {
					if (status != null){
						status.setCurrentStatus(new StringBuilder("Generating dashboard data for log ").append(lbm.getName()).toString());
					}
					StatisticsManager statisticsManager = StatisticsManager.getInstance();
	
					HashSet statisticsMembers = new HashSet();
					// The statistics are scoped to one member, "Log-" followed by the id.
					statisticsMembers.add(new StringBuilder("Log-").append(lbmId).toString());
					
					// hosts stays null when no host is cached for the log.
					String host = HostsManager.getInstance().getCachedHostForLog(lbmId);
					HashSet hosts = null;
					if (host != null){
						hosts = new HashSet();
						hosts.add(host);
					}
	
					// The dashboard window comes from the computation configuration's default
					// rule, not from the query.
					FilterCollection fc = createDefaultDashboardFilterCollection();
	
					String runnerId = statisticsManager.createRunner();
	
					StatisticsGenerationQuery q = new StatisticsGenerationQuery();
					q.setUseResourceManager(true);
					q.setCpuLimitation(cpuLimit);
					// Each part can be switched off by a property; each defaults to true.
					q.setRunComputation(propertyMgr.getPropertyAsBoolean("computation.runComputation", true));
					q.setRunStatistics(propertyMgr.getPropertyAsBoolean("computation.runStatistics", true));
					q.setRunKnowledge(propertyMgr.getPropertyAsBoolean("computation.runKnowledge", true));
					q.setRunAnalytics(propertyMgr.getPropertyAsBoolean("computation.runAnalytics", true));
					// The numeric limit is copied only when a limiter exists.
					if (cpuLimit != null){
						q.setCpuLimit(cpuLimit.getCpuLimit());
					}
					statisticsManager.generateData(runnerId, fc, statisticsMembers, hosts, getStatus(), q);
				}
			} finally {
				if (lbm != null) {
					lbm.dispose();
				}
			}
		} else {
			log.error(new StringBuilder("Cannot generate dashboard data for log ").append(lbmId).toString());
		}
	}

	/**
	 * Indexes just this log, in the calling thread and on one thread, using the CPU_LIMIT number
	 * rather than the cpuLimit object.
	 */
	public void runIndexing(String lbmId) {
		LinearBrowsingManager lbm = null;
		if (lbmId != null && lbmId.length() > 0){
			try {
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId , true);
			} catch (Exception e) {
				log.error(new StringBuilder("Failed to load log with id ").append(lbmId).toString(), e);
				return;
			} 
		}
		if (lbm != null) {
			try {
				if (lbm.isUseIndexing()) {
					if (status != null){
						status.setCurrentStatus(new StringBuilder("Indexing log ").append(lbm.getName()).toString());
					}
					LogsIndexerRunner indexRunner = new LogsIndexerRunner();
					indexRunner.setCpuLimit(CPU_LIMIT);
					indexRunner.setMultiThreaded(false);
					// Runs synchronously, so indexing finishes before the dashboard and report
					// steps begin.
					indexRunner.setSynchronic(true);
					indexRunner.executeIndexing(new String[]{lbmId}, userContext, "Log data generator");
				}
			} finally {
				if (lbm != null) {
					lbm.dispose();
				}
			}
		} else {
			log.error(new StringBuilder("Cannot index log ").append(lbmId).toString());
		}
	}

	/**
	 * Spans from now back DEFAULT_REPORT_DAYS days in the default time zone. With the default of
	 * -1, that is from 24 hours ago to now.
	 */
	protected FilterCollection createReportFilterCollection() {
		FilterCollection col = new FilterCollection();
		col.setId("reportsTimeFilterFc");
		col.setName("Date Filter");
		DateFilter dateFilter = new DateFilter();
		Calendar calendar = Calendar.getInstance();
		dateFilter.setMaxDate(calendar.getTime());
		calendar.add(Calendar.DATE, DEFAULT_REPORT_DAYS);
		dateFilter.setMinDate(calendar.getTime());
		col.addFilter(dateFilter);
		return col;
	}

	/**
	 * Same as the report window, but back DEFAULT_DASHBOARD_DAYS days, seven by default.
	 */
	protected FilterCollection createDashboardFilterCollection() {
		FilterCollection col = new FilterCollection();
		col.setId("dashboardTimeFilterFc");
		col.setName("Date Filter");
		DateFilter dateFilter = new DateFilter();
		Calendar calendar = Calendar.getInstance();
		dateFilter.setMaxDate(calendar.getTime());
		calendar.add(Calendar.DATE, DEFAULT_DASHBOARD_DAYS);
		dateFilter.setMinDate(calendar.getTime());
		col.addFilter(dateFilter);
		return col;
	}

	/**
	 * Clones the configured default rule so the shared configuration is not changed. On the first
	 * DateFilter it sets rounding and updates the min time. Returns null when no default rule is
	 * configured.
	 */
	protected FilterCollection createDefaultDashboardFilterCollection() {
		ComputationConfiguration computationConf = ComputationConfiguration.getInstance();
		FilterCollection col = null;
		col = computationConf.getDefaultExecutionTimeRule();

		DateFilter ddf = null;
		List list = null;
		if (col != null){
			col = (FilterCollection)col.clone();
			list = col.getByName("DateFilter");
			if (list != null){
				ddf = (DateFilter)list.get(0);
				if (ddf != null){
					// 5 × 60 × 1000 = 300000 ms, which is five minutes.
					ddf.setRoundMilliseconds(5 * 60 * 1000L);
					ddf.updateMinTime();
				}
			}
		}

		return col;
	}

	
	
	public String[] getLbmIds() {
		return lbmIds;
	}

	public void setLbmIds(String[] lbmIds) {
		this.lbmIds = lbmIds;
	}

	public CPULimitation getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(CPULimitation cpuLimit) {
		this.cpuLimit = cpuLimit;
	}
	
	public boolean isUseCpuLimit() {
		return useCpuLimit;
	}

	public void setUseCpuLimit(boolean useCpuLimit) {
		this.useCpuLimit = useCpuLimit;
	}

	/**
	 * After this, init() builds a new limiter if useCpuLimit is still true.
	 */
	public void clearCpuLimit(){
		if (this.cpuLimit != null){
			this.cpuLimit = null;
		}
	}
	
	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public JobStatus getStatus() {
		return status;
	}

	public boolean isSynchronic() {
		return synchronic;
	}

	public void setSynchronic(boolean synchronic) {
		this.synchronic = synchronic;
	}


	/**
	 * Only this clears isRunning; run() never does, so without a call to reset() later run() calls
	 * return at once.
	 */
	protected void reset() {
		synchronized(lock) {
			isRunning = false;
		}
	}

	/**
	 * The flag is seen only at the checkpoints in generateData(String); a step already running
	 * goes on to its end.
	 */
	public void cancel() {
		synchronized(lock) {
			isCancel = true;
		}
	}

	/**
	 * Read without the lock.
	 */
	public boolean isCancel() {
		return isCancel;
	}
}
