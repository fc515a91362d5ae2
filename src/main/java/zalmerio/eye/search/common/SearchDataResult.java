/*
 * Carries a search request through its stages together with what it produced: the index results, a
 * result data model, a text description, a stage (state) and an OK or failure status. Result time
 * range and step are read from the index results when present and otherwise from the request.
 */
package zalmerio.eye.search.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchDataResult {
	/**
	 * Stage constants for state, which starts at NO_STATE; status starts as OK_STATUS.
	 */
	public static final int NO_STATE = 0;
	public static final int INIT_STATE = 1;
	public static final int SEARCH_STATE = 2;
	public static final int COMPUTATION_STATE = 3;
	public static final int UI_STATE = 4;

	public static final int OK_STATUS = 1;
	public static final int FAILURE_STATUS = 2;
	
	protected SearchDataRequest request = null;
	protected IndexSearchResults indexResults = null;
	protected SearchResultDataModel resultModel = null;
	protected String resultDescription = "";
	protected int state = NO_STATE;
	protected int status = OK_STATUS;

	public SearchDataRequest getRequest() {
		return request;
	}

	public void setRequest(SearchDataRequest request) {
		this.request = request;
	}

	public String getResultDescription() {
		return resultDescription;
	}

	public void setResultDescription(String resultDescription) {
		this.resultDescription = resultDescription;
	}
	
	/**
	 * Builds the description from the request; with no request or an empty query it returns
	 * without changing resultDescription.
	 */
	public void generateDescription() {
		if (request == null || request.getQuery() == null || request.getQuery().length() == 0) {
			return;
		}
		
		// Times are milliseconds since the epoch, formatted in the default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("query ");
		buffer.append(request.getQuery());

		// Bounds that are not positive count as unset, and the step is only written when at least
		// one bound is set. Example: query "error", start set, end -1, step 60 gives "query error
		// for time from <start> and step 60".
		if (request.getStartTime() > 0 || request.getEndTime() > 0) {
			buffer.append(" for time");
			
			if (request.getStartTime() > 0) {
				buffer.append(" from ");
				buffer.append(dateFormat.format(new Date(request.getStartTime())));
			}
			
			if (request.getEndTime() > 0) {
				buffer.append(" until ");
				buffer.append(dateFormat.format(new Date(request.getEndTime())));
			}
			
			if (request.getStep() > 0) {
				buffer.append(" and step ");
				buffer.append(request.getStep());
			}
		}
		
		resultDescription = buffer.toString();
	}

	public IndexSearchResults getIndexResults() {
		return indexResults;
	}

	public void setIndexResults(IndexSearchResults indexResults) {
		this.indexResults = indexResults;
	}

	public SearchResultDataModel getResultModel() {
		return resultModel;
	}

	public void setResultModel(SearchResultDataModel resultModel) {
		this.resultModel = resultModel;
	}

	public long getResultStartTime() {
		long resultStartTime = -1;
		
		// Index results win even when their value is still -1; the request is consulted only when
		// indexResults is null, and -1 is returned when both are null.
		if (indexResults != null) {
			resultStartTime = this.indexResults.getResultStartTime();
		}
		else if (request != null) {
			resultStartTime = this.request.getStartTime();
		}

		return resultStartTime;
	}
	
	public long getResultEndTime() {
		long resultEndTime = -1;
		
		// Same precedence as getResultStartTime.
		if (indexResults != null) {
			resultEndTime = this.indexResults.getResultEndTime();
		}
		else if (request != null) {
			resultEndTime = this.request.getEndTime();
		}

		return resultEndTime;
	}
	
	public long getResultStep() {
		long resultStep = -1;
		
		// Same precedence as getResultStartTime.
		if (indexResults != null) {
			resultStep = this.indexResults.getResultStep();
		}
		else if (request != null) {
			resultStep = this.request.getStep();
		}

		return resultStep;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
