/*
 * Computes, for one transaction paradigm, a ComputationResults holding the number of its
 * transactions created in the query's time range, how many of those have a problem status, and
 * their ratio as the weight. It finds the session data repository through the given runtime or the
 * data session's first runtime. It then takes the paradigm's transactions, written and in-memory,
 * from that repository's transaction handler and filters and counts them.
 */
package zalmerio.logic.computation.impl;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.transaction.status.DataStatusLogic;
import zalmerio.logic.transaction.status.TopologyStatusLogic;
import zalmerio.logic.transaction.status.TransactionStatusLogic;
import zalmerio.logic.transaction.status.TransactionTimeStatusLogic;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * The health of one transaction paradigm in a data session: how many of its transactions were
 * created in the query's time range, and how many of them have a problem (failed time, data
 * error or closed partly).
 */
public class TransactionComputationUnit implements ComputationUnit {

	public static final String TRANSACTION_TYPE = "transaction";

	protected static Logger log = Logger.getLogger(TransactionComputationUnit.class);

	protected DataSession project;

	protected DataSessionRuntime dsr;

	protected TransactionParadigm paradigm;

	public void setProject(DataSession project) {
		this.project = project;
	}

	public void setDsr(DataSessionRuntime dsr) {
		this.dsr = dsr;
	}

	public void setParadigm(TransactionParadigm paradigm) {
		this.paradigm = paradigm;
	}

	public ComputationResults compute(ComputationQuery query) {
		return compute(query, null, null);
	}

	public ComputationResults compute(ComputationQuery query, JobStatus status, ExecutionInfo info) {
		// Null without a paradigm or a query, before anything is looked up.
		if (paradigm == null || query == null) {
			return null;
		}
		ComputationResults result = new ComputationResults();
		result.setType(TRANSACTION_TYPE);
		result.setId(paradigm.getId());
		result.setName(paradigm.getName());
		result.setStartTime(query.getStartTime());
		result.setEndTime(query.getEndTime());
		result.setSteps(query.getSteps());

		DataSessionRuntime runtime = getRuntime();
		BrainSessionDataRepository rep = runtime == null ? null : BrainDataRepository.getRepository(runtime, true, null);
		// Without a repository the result carries type, name, id and range but no totals.
		if (rep == null) {
			return result;
		}
		// The status is optional and only reports progress.
		if (status != null) {
			status.setCurrentStatus("Computing transactions of " + paradigm.getName());
		}
		Transaction[] trans = rep.getTransactionHandler().getTransactionFromRepositoryByParadigmId(paradigm.getId());
		long total = 0;
		long problems = 0;
		for (int i = 0; trans != null && i < trans.length; i++) {
			long time = trans[i].getCreatedTimeStamp();
			// A bound of 0 or less is open, and both bounds are inclusive: with range 1000 to
			// 2000, a transaction created at 999 is left out and those at 1000 and 2000 are
			// counted.
			if ((query.getStartTime() > 0 && time < query.getStartTime()) || (query.getEndTime() > 0 && time > query.getEndTime())) {
				continue;
			}
			total++;
			// A transaction counts once as a problem however many problem statuses it has.
			if (isProblem(trans[i])) {
				problems++;
			}
		}
		result.setTotal(total);
		result.setTotalProblems(problems);
		// Weight is set only for a non-empty range, avoiding a division by zero; 3 problems out of
		// 12 give 0.25.
		if (total > 0) {
			result.setWeight((double) problems / total);
		}
		return result;
	}

	/**
	 * @return the runtime given, else the newest one of the data session
	 */
	protected DataSessionRuntime getRuntime() {
		if (dsr != null || project == null) {
			return dsr;
		}
		DataSessionRuntime[] runtimes = ConfigMgr.getInstance().getCtrlMgr().getDataSessionRuntimeForSessionPgm(project.getId());
		// With no runtime for the session this gives null, and compute then returns the bare
		// result.
		return runtimes == null || runtimes.length == 0 ? null : runtimes[0];
	}

	protected boolean isProblem(Transaction tran) {
		return hasStatus(tran, TransactionStatusLogic.TIME_STATUS_TYPE, TransactionTimeStatusLogic.FAILED_STATUS)
				|| hasStatus(tran, TransactionStatusLogic.DATA_STATUS_TYPE, DataStatusLogic.ERROR_DATA_STATUS)
				|| hasStatus(tran, TransactionStatusLogic.TOPOLOGY_STATUS_TYPE, TopologyStatusLogic.PARTIAL_CLOSE_STATUS);
	}

	protected boolean hasStatus(Transaction tran, String type, TransactionStatus status) {
		TransactionStatus s = tran.getStatusByType(type);
		// Only the numeric status values are compared, so any TransactionStatus object with the
		// same value matches; a missing status never does.
		return s != null && s.getStatus() == status.getStatus();
	}
}
