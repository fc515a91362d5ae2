/*
 * Holds what a transaction aggregation needs beyond a plain log aggregation: the paradigm, the
 * runtime and project ids, the paradigm's transaction filters and the routines' configurations.
 * The builder fills it from XML, and TransactionAggregationManager.init completes it before
 * aggregating.
 */
package zalmerio.logic.ui.aggregators.admin;

import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.logic.filters.SessionFilterManager;

/**
 * The aggregation of the transactions of a paradigm in a data session (project) runtime, read as
 * the transactions log, with the transaction filters of the paradigm and the aggregations of its
 * routines' data.
 */
public class TransactionAggregationConf extends LogAggregationConf {

	private static final long serialVersionUID = -5215744516407733121L;

	protected String transactionParaigmId;

	protected String dataSessionRuntimeId;

	protected String projectId;

	/**
	 * Transient, so it is null after deserialization; the manager's init and the builder both
	 * rebuild it from the paradigm id.
	 */
	protected transient SessionFilterManager fman;

	protected RoutineAggregationConf[] routinesDataConf = new RoutineAggregationConf[0];

	public TransactionAggregationConf() {
		// Makes TransactionAggregationConfBuilder the class that reads and writes this
		// configuration.
		setBuilderClass(TransactionAggregationConfBuilder.class.getName());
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

	/**
	 * @return the transaction filters the aggregation's filter ids name
	 */
	public SessionFilterManager getFman() {
		return fman;
	}

	public void setFman(SessionFilterManager fman) {
		this.fman = fman;
		// The same manager also becomes the inherited external filter manager, so the two always
		// stay one object.
		setExternalFilterMgr(fman);
	}

	public RoutineAggregationConf[] getRoutinesDataConf() {
		return routinesDataConf;
	}

	public void setRoutinesDataConf(RoutineAggregationConf[] routinesDataConf) {
		// A null argument becomes an empty array, so callers can loop over the result without a
		// null check.
		this.routinesDataConf = routinesDataConf == null ? new RoutineAggregationConf[0] : routinesDataConf;
	}
}
