/*
 * Builds aggregation case tasks that count transactions rather than log entries. initFromConf
 * reads the transaction paradigm, project runtime and project ids from the task's conf when it is
 * a TransactionAggregationConf, and createAggCaseTask writes them, with the chosen filters, back
 * into the builder's conf before the base class builds the task.
 */
package zalmerio.logic.reports.agg.admin;

import zalmerio.eye.reports.agg.admin.AggCaseTask;
import zalmerio.eye.reports.agg.admin.DefaultLogAggCaseBuilder;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;

/**
 * Builder of a case over the transactions of a paradigm (in a project runtime): counts the
 * transactions matching the case's transaction filters.
 */
public class TranAggCaseBuilder extends DefaultLogAggCaseBuilder {

	protected String transactionParaigmId;

	protected String dataSessionRuntimeId;

	protected String projectId;

	public void initFromConf() {
		super.initFromConf();
		if (task != null && task.getConf() instanceof TransactionAggregationConf) {
			TransactionAggregationConf conf = (TransactionAggregationConf) task.getConf();
			transactionParaigmId = conf.getTransactionParaigmId();
			dataSessionRuntimeId = conf.getDataSessionRuntimeId();
			projectId = conf.getProjectId();
		}
	}

	/**
	 * The task's conf is the builder's, as a transaction aggregation over its paradigm.
	 */
	public AggCaseTask createAggCaseTask() {
		// Any conf of another kind is replaced by a new transaction conf, so the fields set below
		// always have a place.
		if (!(aggConf instanceof TransactionAggregationConf)) {
			aggConf = new TransactionAggregationConf();
		}
		TransactionAggregationConf conf = (TransactionAggregationConf) aggConf;
		conf.setTransactionParaigmId(transactionParaigmId);
		conf.setDataSessionRuntimeId(dataSessionRuntimeId);
		conf.setProjectId(projectId);
		// Null filters leave the conf's filters as they were; only a chosen array, even an empty
		// one, turns filtering on.
		if (dataFilters != null) {
			// no filter chosen: one empty id, as the log cases have, which counts all transactions
			conf.setFilters(dataFilters.length > 0 ? dataFilters : new String[] { "" });
			conf.setFilters(true);
		}
		return super.createAggCaseTask();
	}

	protected AggCaseTask createTask() {
		return new TranAggCaseTask();
	}

	public String getTransactionParaigmId() {
		return transactionParaigmId;
	}

	public void setTransactionParaigmId(String transactionParaigmId) {
		this.transactionParaigmId = transactionParaigmId;
	}

	public String getDataSessionRuntimeId() {
		return dataSessionRuntimeId;
	}

	public void setDataSessionRuntimeId(String dataSessionRuntimeId) {
		this.dataSessionRuntimeId = dataSessionRuntimeId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
}
