/*
 * Holds the settings of an execution request. ExecutionManager reads the session id;
 * OnlineLogicEngine passes the alert flag to its cortex and the range rule to its atomic engine.
 */
package zalmerio.logic.exe;

import zalmerio.eye.data.filters.FilterCollection;

/**
 * How a data session is executed: the session paradigm it runs, whether status changes raise
 * alerts, and the rule (time range) combining the start and end of the data read.
 */
public class LogicExecutionPolicy {

	/**
	 * ExecutionManager resolves this id through CtrlMgr; an unknown id ends the run.
	 */
	protected String dataSessionParadigmId;

	/**
	 * Off by default; OnlineLogicEngine copies it into the cortex only when a policy is given.
	 */
	protected boolean generateAlerts = false;

	/**
	 * Handed to the atomic engine as its data rule; when this is null, or there is no policy, the
	 * engine gets null.
	 */
	protected FilterCollection combineStartEndRule;

	public String getDataSessionParadigmId() {
		return dataSessionParadigmId;
	}

	public void setDataSessionParadigmId(String dataSessionParadigmId) {
		this.dataSessionParadigmId = dataSessionParadigmId;
	}

	public boolean isGenerateAlerts() {
		return generateAlerts;
	}

	public void setGenerateAlerts(boolean generateAlerts) {
		this.generateAlerts = generateAlerts;
	}

	public FilterCollection getCombineStartEndRule() {
		return combineStartEndRule;
	}

	public void setCombineStartEndRule(FilterCollection combineStartEndRule) {
		this.combineStartEndRule = combineStartEndRule;
	}
}
