/*
 * Aggregates a paradigm's transactions and then the numeric data of each of its routines, reading
 * both from the same source. init completes the shared TransactionAggregationConf in this order:
 * it adds the paradigm's transaction filters, builds the transactions log unless a log id or an
 * outside log is already given, and initialises the inherited aggregation. It then makes one
 * AggregationManager for each RoutineAggregationConf, on that same log, log id and time rule.
 * aggregate runs the transaction aggregation and then every routine aggregation in the calling
 * thread. getRoutineDataResult afterwards gathers the routines' numbers for one frame of the
 * transaction results, so init must run before routines are aggregated or read.
 */
package zalmerio.logic.ui.aggregators;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.ui.aggregators.admin.RoutineAggregationConf;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.admin.TransactionLogBuilder;

/**
 * Aggregates the transactions of a paradigm in a session runtime as the records of the
 * transactions log, and the data of its routines by one numbers aggregation each.
 */
public class TransactionAggregationManager extends AggregationManager {

	/**
	 * Key under which each routine's numbers are stored in the AggregationResultData built by
	 * getRoutineDataResult.
	 */
	public static final String NUMBER_AGGREGATOR = "NUMBER_AGGREGATOR";

	/**
	 * One manager per routine data configuration, in the same order, so index i here becomes key
	 * "i" in getRoutineDataResult; the array stays empty until init runs.
	 */
	protected AggregationManager[] routineManagers = new AggregationManager[0];

	public TransactionAggregationManager(AggregationConf conf) {
		super(conf);
	}

	/**
	 * Points the configuration at the transactions log of the paradigm and at its transaction
	 * filters before the aggregators are built. A configuration naming a log (logId) reads the
	 * transactions, and its routines' data, from that log.
	 */
	public void init() {
		// aggConf must be a TransactionAggregationConf, which is what
		// TransactionAggregationConfBuilder creates; any other type fails this cast.
		TransactionAggregationConf conf = (TransactionAggregationConf) aggConf;
		// Filters that are already set, for instance by the builder, are kept and only a missing
		// manager is made here. This also covers a deserialized conf whose transient filters were
		// lost.
		if (conf.getFman() == null && conf.getTransactionParaigmId() != null) {
			conf.setFman(new SessionFilterManager(conf.getTransactionParaigmId(), true));
		}
		// A log id or an outside log takes precedence; otherwise the log is built here, and it is
		// null when building failed.
		if (conf.getExternalLbm() == null && conf.getLogId() == null) {
			conf.setExternalLbm(createTransactionLog(conf));
		}
		// Runs only after the log and the filters are in place, so the inherited aggregators are
		// built over them.
		super.init();
		RoutineAggregationConf[] routineConfs = conf.getRoutinesDataConf();
		routineManagers = new AggregationManager[routineConfs.length];
		for (int i = 0; i < routineConfs.length; i++) {
			// Each routine reads the same log as the transactions and groups by the same time
			// rule, so its time frames can be matched to the transaction frames by findFrame.
			routineConfs[i].setExternalLbm(conf.getExternalLbm());
			routineConfs[i].setLogId(conf.getLogId());
			routineConfs[i].setTimeRule(conf.getTimeRule());
			routineManagers[i] = new AggregationManager(routineConfs[i]);
		}
	}

	/**
	 * @return the transactions log of the paradigm in the configuration's session runtime, whose
	 *         filters are the configuration's transaction filters
	 */
	protected LogBrowsingManager createTransactionLog(TransactionAggregationConf conf) {
		try {
			TransactionLogBuilder builder = new TransactionLogBuilder();
			DataSessionRuntime dsr = CtrlMgr.getInstance().getDataSessionRuntimeById(conf.getDataSessionRuntimeId());
			if (dsr != null) {
				builder.setDataSessionRuntime(dsr);
			}
			builder.setTransactionParadigmId(conf.getTransactionParaigmId());
			builder.updateBuilder();
			LogBrowsingManager lbm = builder.getLogBrowserManager();
			if (conf.getFman() != null) {
				lbm.setFilterManager(conf.getFman());
			}
			return lbm;
		} catch (Exception e) {
			log.error("Failed to build the transactions log of " + conf.getTransactionParaigmId(), e);
			return null;
		}
	}

	/**
	 * The routines' data are aggregated after the transactions, in the same thread.
	 */
	public void aggregate(boolean onBackground, boolean doInit) {
		if (doInit) {
			init();
		}
		// Initialisation was already done above, so the inherited call skips it and runs in this
		// thread whatever onBackground asks.
		super.aggregate(false, false);
		for (int i = 0; i < routineManagers.length; i++) {
			// With doInit true, each routine manager initialises again on every call, after the
			// transaction log has been read.
			routineManagers[i].aggregate(false, true);
		}
	}

	/**
	 * Stops the transaction aggregation first, then only the routine managers made by the last
	 * init.
	 */
	public void stop() {
		super.stop();
		for (int i = 0; i < routineManagers.length; i++) {
			routineManagers[i].stop();
		}
	}

	/**
	 * @return for the time frame, the numbers aggregation (NUMBER_AGGREGATOR) of each routine data
	 *         configuration, under its index ("0", "1", ...)
	 */
	public FilterAggregationResult getRoutineDataResult(TimeFrameAggregatorResult frame) {
		if (frame == null) {
			return null;
		}
		FilterAggregationResult result = new FilterAggregationResult();
		result.setStartTime(frame.getStartTime());
		result.setEndTime(frame.getEndTime());
		// Routines without numbers for the frame get no entry, so the keys can have gaps: with
		// three routines where only the second has no numbers, the keys are "0" and "2".
		for (int i = 0; i < routineManagers.length; i++) {
			// The routine's own results are searched for the frame with the same start and end as
			// the transaction frame.
			TimeFrameAggregatorResult routineFrame = findFrame(routineManagers[i].getTaresult(), frame);
			Object numbers = routineManagers[i].getNaresult(routineFrame);
			if (numbers != null) {
				AggregationResultData data = new AggregationResultData();
				data.addResultParameter(NUMBER_AGGREGATOR, numbers);
				result.put(String.valueOf(i), data);
			}
		}
		return result;
	}

	/**
	 * @return the frame of the results covering the same time as the given one; for an all-time
	 *         frame, the all-time one
	 */
	protected TimeFrameAggregatorResult findFrame(TimeFramesAggregatorResults results, TimeFrameAggregatorResult frame) {
		if (results == null) {
			return null;
		}
		// Units are tried in this order, and the first frame whose start and end times both equal
		// the given ones wins, whatever its own unit.
		String[] units = new String[] { "all", "minute", "hour", "day" };
		for (int u = 0; u < units.length; u++) {
			TimeFrameAggregatorResult[] frames = results.getTimeFrameResults(units[u]);
			for (int i = 0; frames != null && i < frames.length; i++) {
				if (frames[i].getStartTime() == frame.getStartTime() && frames[i].getEndTime() == frame.getEndTime()) {
					return frames[i];
				}
			}
		}
		// When no frame has equal times, an all-time frame falls back to the all-time result; any
		// other unmatched frame gives null.
		return "all".equals(frame.getTimeUnit()) ? results.getAllTimeFrameResult() : null;
	}
}
