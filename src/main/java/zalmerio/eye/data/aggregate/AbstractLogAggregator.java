/*
 * Drives the aggregation of one log. aggregate obtains the log browsing manager, then builds the
 * result and the inner aggregators. It reads records in pages of LEAP through getFirstEntries and
 * getNextEntries, passes each accepted record to aggregateResult, and ends with doFinal. During
 * the read it replaces the log's active filter with the aggregation filter, turns off the proxy
 * and may put a CPU limit on the linear data source; a finally block restores all three.
 * execStatus holds the status of the last page read, or an error status, and is copied onto the
 * result.
 */
package zalmerio.eye.data.aggregate;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.CPULimitation;

/**
 * Base of the aggregators of a log. The main aggregator (aggregate) reads the records of the log
 * page by page, keeps those that pass the aggregation filter (the data filters and the time rule
 * of the configuration) and hands each one to aggregateResult; the inner aggregators only
 * implement aggregateResult.
 */
public abstract class AbstractLogAggregator extends AbstractAggregator {

	/**
	 * The log types (LogBrowsingManager.getType) that are read under the CPU limit of the
	 * aggregation (property aggregation.cpuLimit); "ALL" means every log. Read from the
	 * comma separated property aggregation.cpuLogsTypes.
	 */
	public static final Set cpuLogsTypes = new HashSet();

	static {
		// The property is read once, at class load, and spaces around the commas are dropped: " a
		// , b " gives the types a and b.
		String types = Configuration.getInstance().getPropertiesManager().getProperty("aggregation.cpuLogsTypes", "");
		if (types != null && types.trim().length() > 0) {
			cpuLogsTypes.addAll(Arrays.asList(types.trim().split("\\s*,\\s*")));
		}
	}

	/** the number of records read at a time */
	protected static final int LEAP = 500;

	protected LogAggregationConf conf;

	/** the log aggregated */
	protected LogBrowsingManager lbm;

	protected String logId;

	/** true when the records have no time (the log has no date column) */
	protected boolean noTime = false;

	/** the date column of the log */
	protected int dateIndex = -1;

	/** the customized problem severities of the log, for dashboard aggregations */
	protected DashboardProblemsRepository problemsRepository;

	public void init(AggregationConf conf) {
		// A configuration that is not a LogAggregationConf fails here with a ClassCastException.
		init((LogAggregationConf) conf);
	}

	public void init(LogAggregationConf conf) {
		super.init(conf);
		this.conf = conf;
		this.logId = conf.getLogId();
		// The problems repository is only looked up for dashboard aggregations that have a log id.
		if (conf.isDashboard() && logId != null) {
			DashboardProblemsRepositoryRequest request = new DashboardProblemsRepositoryRequest();
			request.setType("Log");
			request.setId(logId);
			problemsRepository = DashboardProblemsRepositoryManager.getInstance().getDashboardProblemsRepository(request);
		}
	}

	public String getLogId() {
		return logId;
	}

	/**
	 * aggregates one record (of the aggregation filter) into the result
	 */
	public abstract void aggregateResult(Record record, AggregationInfo info);

	/**
	 * @return the time of the record (its date column), -1 when it has none
	 */
	protected long getTimeFromRecord(Record record) {
		// Returns -1 before aggregate has set dateIndex, when the log has no date column, or when
		// the field is not a Date.
		if (record == null || dateIndex < 0)
			return -1;
		Object obj = record.getFieldAt(dateIndex);
		if (obj instanceof Date)
			return ((Date) obj).getTime();
		return -1;
	}

	/**
	 * @return the log aggregated: the one of the configuration, or a log browsing manager of its
	 *         own for the log id
	 */
	protected LogBrowsingManager getLogBrowsingManager() throws Exception {
		// An external manager in the configuration takes precedence over looking up the log by its
		// id.
		if (conf.getExternalLbm() != null)
			return conf.getExternalLbm();
		return SiteManagment.getInstance().getLogBrowserManager(getLogId(), false, false, true);
	}

	/**
	 * Reads the whole log and aggregates every record passing the aggregation filter.
	 * 
	 * @param onBackground unused: the caller decides the thread
	 * @return the result, with the status of the data source
	 */
	public AggregationResult aggregate(boolean onBackground) {
		// Clears a cancel left over from an earlier run.
		isCancel = false;
		try {
			lbm = getLogBrowsingManager();
		} catch (Exception e) {
			log.error("Failed to get the log " + getLogId() + " for aggregation", e);
		}
		if (lbm == null) {
			// When the log cannot be obtained, an empty result carrying a not-found DataStatus is
			// returned and nothing is read.
			execStatus = new DataStatus(2, "Log " + getLogId() + " not found");
			createResult();
			if (result != null)
				result.setExecStatus(execStatus);
			return result;
		}
		// The result must exist before initInnerAggregators runs, because the inner time-frame
		// aggregators are initialized against it.
		init();
		createResult();
		initInnerAggregators();

		// No record mask or a negative column index means the records have no time.
		dateIndex = lbm.getRecordMask() == null ? -1 : lbm.getRecordMask().getDateColumnIndex();
		noTime = dateIndex < 0;

		FilterManager fman = lbm.getFilterManager();
		// The active filter and the proxy setting are saved here so that the finally block can
		// restore them.
		String activeFilterId = fman == null ? null : fman.getActiveFilterId();
		boolean usingProxy = lbm.isUsingProxy();
		LinearDataSource lds = null;
		try {
			// If the linear data source cannot be obtained, lds stays null and the log is read
			// without a CPU limit.
			lds = lbm.getLinearDataBuilder().getLinearDataSource();
		} catch (Exception e) {
			// read without a CPU limit
		}
		try {
			// The aggregation filter becomes the log's active filter for the read, or no filter
			// when buildAggregationFilter returns null; isRecordAccepted also checks each record
			// against it.
			filterRule = fman == null ? null : buildAggregationFilter(fman);
			if (fman != null)
				fman.setActiveFilterId(filterRule == null ? null : filterRule.getId());
			lbm.setUsingProxy(false);
			CPULimitation cpuLimit = createCpuLimitation();
			// A limit is only applied when both a limit and a linear data source exist.
			if (cpuLimit != null && lds != null)
				lds.setCpuLimit(cpuLimit);

			status.addStatus("Aggregating log " + getLogId());
			AggregationInfo info = new AggregationInfo();
			long count = 0;
			RecordsMaskTableModel model = lbm.getFirstEntries(LEAP);
			// Reading stops at a null or empty page, or on cancel, which is also checked between
			// records.
			while (!isCancel && model != null && model.getRowCount() > 0) {
				for (int i = 0; i < model.getRowCount() && !isCancel; i++) {
					Record rec = model.getRecordAt(i);
					if (rec == null || !isRecordAccepted(rec))
						continue;
					// The same info object is cleared before each record, so nothing carries over
					// from the previous record.
					info.clear();
					aggregateResult(rec, info);
					// count includes only accepted records; for example, 500 rows of which 120
					// pass leave the position at 120 after the first page.
					count++;
				}
				status.setPosition(count);
				// Holds the status of the last page read; an exception later replaces it with an
				// error status.
				execStatus = model.getDsStatus();
				model = lbm.getNextEntries(LEAP);
			}
			// doFinal runs whenever the loop ends without an exception, including after a cancel.
			doFinal();
			status.addStatus("Aggregated " + count + " records of log " + getLogId());
		} catch (Exception e) {
			log.error("Failed to aggregate log " + getLogId(), e);
			execStatus = new DataStatus(2, "Failed to aggregate: " + e.getMessage());
		} finally {
			if (lds != null)
				lds.clearCpuLimit();
			lbm.setUsingProxy(usingProxy);
			if (fman != null)
				fman.setActiveFilterId(activeFilterId);
			status.setFinish(true);
		}
		if (result != null)
			result.setExecStatus(execStatus);
		return result;
	}

	/**
	 * @return whether the record passes the aggregation filter
	 */
	protected boolean isRecordAccepted(Record rec) {
		// filterRule is read once into a local; a null rule accepts every record.
		FilterCollection rule = filterRule;
		return rule == null || rule.isRecordAccepted(rec);
	}

	/**
	 * the inner aggregators of a time frame aggregation are initialized once their results exist
	 */
	protected void initInnerAggregators() {
		// Only a time-frame aggregator has inner aggregators; its TimeFrameAggragator is
		// initialized before each of the aggregators it holds.
		if (this instanceof LogTimeFrameAggregator) {
			TimeFrameAggragator tfa = ((LogTimeFrameAggregator) this).getTimeFrameAgg();
			if (tfa == null)
				return;
			tfa.init();
			List aggregators = tfa.getAggregators();
			for (int i = 0; aggregators != null && i < aggregators.size(); i++) {
				((AbstractAggregator) aggregators.get(i)).init();
			}
		}
	}

	/**
	 * @return the CPU limit to read the log with (the configuration's, or the global one for the
	 *         log types of cpuLogsTypes), or null
	 */
	protected CPULimitation createCpuLimitation() {
		// A positive limit in the configuration wins. Otherwise aggregation.cpuLimit applies only
		// to a log type listed in cpuLogsTypes, or to any type when the list holds ALL. For
		// example, a configured 0 with a listed type and the property at 0.5 gives 0.5, while a
		// missing property gives -1 and no limitation.
		double limit = conf.getCpuLimit();
		if (limit <= 0) {
			String type = lbm.getType();
			if (type != null && (cpuLogsTypes.contains(type) || cpuLogsTypes.contains("ALL")))
				limit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("aggregation.cpuLimit", -1.0);
		}
		return limit > 0 ? new CPULimitation(limit, 1L) : null;
	}

	public void dispose() {
		// After dispose, conf is null, so init must be called again before aggregate can run.
		super.dispose();
		lbm = null;
		conf = null;
	}
}
