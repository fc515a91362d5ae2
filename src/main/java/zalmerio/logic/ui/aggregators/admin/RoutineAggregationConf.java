/*
 * Configures a log aggregation that computes only numeric indexes; content, filter, knowledge,
 * expression and similarity aggregation are switched off.
 */
package zalmerio.logic.ui.aggregators.admin;

import zalmerio.eye.data.aggregate.admin.LogAggregationConf;

/**
 * The aggregation of the data of one routine paradigm of the aggregated transactions: its numeric
 * indexes are the columns of the routine's data in the transactions log.
 */
public class RoutineAggregationConf extends LogAggregationConf {

	private static final long serialVersionUID = 3532290457264917722L;

	/**
	 * The routine paradigm this aggregation belongs to, written as the routineParadigmId attribute
	 * of its RoutineData element.
	 */
	protected String routineParadigmId;

	public RoutineAggregationConf() {
		super();
		setNumeric(true);
		setContent(false);
		setFilters(false);
		setKnowledge(false);
		setExpression(false);
		setSimilarity(false);
	}

	public String getRoutineParadigmId() {
		return routineParadigmId;
	}

	public void setRoutineParadigmId(String routineParadigmId) {
		this.routineParadigmId = routineParadigmId;
	}
}
