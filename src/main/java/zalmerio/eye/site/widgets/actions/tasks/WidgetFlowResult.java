/*
 * Result of a flow step. It holds a status code, an error message, named data objects such as
 * snapshots shared between tasks, and nested results for sub-steps.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetFlowResult {

	public static final int NO_STATUS = 0;
	public static final int OK_STATUS = 1;
	public static final int FAIL_STATUS = 2;
	public static final int BREAK_STATUS = 3;
	protected int actionStatus = NO_STATUS;  // 0 - no set, 1 - ok, 2 - fail, 3 - break, 
	protected String errorMessage = "";
	protected String data = "";
	protected HashMap resultsData = new HashMap();
	protected ArrayList innerResults = new ArrayList();
	
	public HashMap getResultsData() {
		return resultsData;
	}

	public void setResultsData(HashMap resultsData) {
		this.resultsData = resultsData;
	}

	public ArrayList getInnerResults() {
		return innerResults;
	}

	public void setInnerResults(ArrayList innerResults) {
		this.innerResults = innerResults;
	}

	public void addResult(WidgetFlowResult result){
		innerResults.add(result);
	}

	/**
	 * Recording an error always also sets the status to FAIL_STATUS, so isFailure() then returns
	 * true.
	 */
	public void setError(String errorMessage) {
		setActionStatus(WidgetFlowResult.FAIL_STATUS);
		setErrorMessage(errorMessage);
	}

	public int getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(int actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isFailure() {
		if(actionStatus==FAIL_STATUS){
			return true;
		}
		return false;
	}

	public boolean isBreak() {
		if(actionStatus==BREAK_STATUS){
			return true;
		}
		return false;
	}
	
}
